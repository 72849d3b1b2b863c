package com.zalralio.predictor

//some binary interface with the collected data so far
abstract class CalcNode[T] extends (TypedRow => T) with Serializable {
  protected[zalralio] def getMyUsedColumns: Array[Int]
  /**
   * Duplicate column indices collapse here.
   */
  def getUsedColumns : Set[Int] = getMyUsedColumns.toSet
}

object CalcNode extends Serializable {
  /**
   * Wrapped functions report no used columns, so their getUsedColumns is always empty.
   */
  def apply[A](f : TypedRow => A): CalcNode[A] = new CalcNode[A] {
    override def getMyUsedColumns: Array[Int] = Array[Int]() // no used columns
    override def apply(row: TypedRow): A = f(row)
  }
}
