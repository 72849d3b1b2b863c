/*
 * Stand-in for the maker's library com.zalralio.rddlike: an accumulator that adds in memory.
 */
package com.zalralio.rddlike

class Accumulator[T](initial: T)(implicit numeric: Numeric[T]) extends Serializable {
  private var total: T = initial

  def +=(term: T): Unit = synchronized { total = numeric.plus(total, term) }

  def value: T = total
}

trait AccumulatorProvider {
  def accumulator[T: Numeric](initial: T): Accumulator[T]
}

object AccumulatorProvider {
  implicit val inMemory: AccumulatorProvider = new AccumulatorProvider {
    def accumulator[T: Numeric](initial: T): Accumulator[T] = new Accumulator(initial)
  }
}
