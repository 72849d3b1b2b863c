/*
 * Pairs a code with a typed interval. combine merges two intervals through Interval2.combine, so
 * it throws on NaN, none or anything intervals, and the lens replaces only the interval.
 */
package com.zalralio.predictor

import monocle.Lens

case class QuantificationInterval2[A](code: Datum, interval: Interval2[A]) {
  def combine(code: Int, interval2: QuantificationInterval2[A]): QuantificationInterval2[A] =
    QuantificationInterval2[A](code, interval.combine(interval2.interval))

  override def toString: String = s"($code -> $interval)"
}
object QuantificationInterval2 {
  def _interval[A]: Lens[QuantificationInterval2[A], Interval2[A]] =
    Lens[QuantificationInterval2[A], Interval2[A]](_.interval)(i => q => q.copy(interval = i))
}
