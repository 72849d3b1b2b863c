/*
 * Stand-in for the maker's library com.zalralio.rddlike, which no registry serves: a small
 * in-memory replacement holding only what the predictor calls. Rows are kept in order in one
 * partition.
 */
package com.zalralio.rddlike

import scala.reflect.ClassTag

class Data[T](private[rddlike] val rows: Vector[T]) extends Serializable {

  def map[U](f: T => U): Data[U] = new Data(rows.map(f))

  def flatMap[U](f: T => TraversableOnce[U]): Data[U] = new Data(rows.flatMap(f))

  def filter(f: T => Boolean): Data[T] = new Data(rows.filter(f))

  def mapPartitions[U](f: Iterator[T] => Iterator[U]): Data[U] = new Data(f(rows.iterator).toVector)

  def zip[U](other: Data[U]): Data[(T, U)] = new Data(rows.zip(other.rows))

  def zipWithIndex(): Data[(T, Long)] = new Data(rows.zipWithIndex.map { case (t, i) => (t, i.toLong) })

  def count(): Long = rows.size.toLong

  def cache(): Data[T] = this

  def toArray(implicit tag: ClassTag[T]): Array[T] = rows.toArray

  def distinct: Data[T] = new Data(rows.distinct)

  def fold(zero: T)(op: (T, T) => T): T = rows.fold(zero)(op)

  def reduce(op: (T, T) => T): T = rows.reduce(op)

  def foreach(f: T => Unit): Unit = rows.foreach(f)

  def aggregate[U](zero: U)(seqOp: (U, T) => U, combOp: (U, U) => U): U = combOp(zero, rows.foldLeft(zero)(seqOp))

  def sortBy[K](f: T => K, ascending: Boolean = true)(implicit ordering: Ordering[K]): Data[T] =
    new Data(rows.sortBy(f)(if (ascending) ordering else ordering.reverse))

  def unzip[A, B](implicit pair: T <:< (A, B)): (Data[A], Data[B]) = {
    val (as, bs) = rows.map(pair).unzip
    (new Data(as), new Data(bs))
  }

  def toDoubles(implicit double: T <:< Double): DoubleData = new DoubleData(rows.map(double))
}

class ListData[T](list: List[T]) extends Data[T](list.toVector)

class ArrayData[T](array: Array[T]) extends Data[T](array.toVector)

case class Stats(count: Long, mean: Double, sum: Double, max: Double, min: Double)

class DoubleData(values: Vector[Double]) extends Data[Double](values) {

  def stats(): Stats =
    Stats(values.size.toLong, mean(), values.sum, values.foldLeft(Double.NegativeInfinity)(_ max _), values.foldLeft(Double.PositiveInfinity)(_ min _))

  def mean(): Double = if (values.isEmpty) Double.NaN else values.sum / values.size
}
