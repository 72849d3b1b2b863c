/*
 * Applies op to the child's result for each row; used columns are the child's.
 */
package com.zalralio.predictor

class UnaryOpNode[T, U](left: CalcNode[T], op: T => U) extends CalcNode[U] {
  override protected[zalralio] def getMyUsedColumns = left.getMyUsedColumns
  override def apply(v1: TypedRow) = op(left(v1))
}
