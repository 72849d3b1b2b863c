package com.zalralio.predictor

import monocle.Lens

case class Interval2[A](lowerBound: Bound2[A], upperBound: Bound2[A])(implicit Q: Quantifiable[A]) extends Ordered[Interval2[A]] {
  def isNaN: Boolean = Q.isNaN(lowerBound.value) || Q.isNaN(upperBound.value)
  def isNone: Boolean =
    lowerBound.value == Q.none ||
      upperBound.value == Q.none

  def anything: Boolean = lowerBound.value == Q.minValue && upperBound.value == Q.maxValue

  @transient lazy val singlePointInterval: Boolean = lowerBound.value == upperBound.value

  /**
   * NaN or none operands throw EngineException, as does an 'anything' interval; the result runs
   * from the lower of the two lower bounds to the higher of the two upper bounds.
   */
  def combine(interval: Interval2[A]): Interval2[A] = {
    if (isNaN || interval.isNaN || isNone || interval.isNone)
      throw new EngineException("Cannot combine NaN or none with any interval", dataRelated = false)

    val (lowerInterval, upperInterval) =
      (if (Q.mkOrderingOps(lowerBound.value) < interval.lowerBound.value) this else interval,
        if (Q.mkOrderingOps(interval.upperBound.value) > upperBound.value) interval else this)

    if (anything || interval.anything)
      throw new EngineException("Should never be required to merge 'anything'")

    Interval2(lowerInterval.lowerBound, upperInterval.upperBound)
  }

  def contains(value: A): Boolean =
    if (value == Q.none) {
      isNone
    } else if (!Q.isQuantifiable(value) && !Q.isInReservedRange(value)) {
      isNaN
    } else if (singlePointInterval) {
      // For a single point only equality is checked, so both inclusive flags are ignored.
      upperBound.testEqual(value)
    } else {
      lowerBound.testGreater(value) && upperBound.testLesser(value)
    }

  /**
    * The current implementation will result in some empty (i.e. invalid) intervals.
    * TODO: Should we include this "intelligence" here to avoid empty intervals?
    * @param value a value in this quantifiable domain
    * @return a tuple3 of intervals of which only tuple2 contains value; tuple3 is null when value is the upper bound
    */
  def splitOn(value: A): (Interval2[A], Interval2[A], Interval2[A]) =
    // Example: splitting [0, 10] on 5 gives [0, 5), [5] and (5, 10]; splitting on 10 gives [0,
    // 10), [10] and null.
    if (value == upperBound.value) {
      (Interval2(lowerBound, Bound2(value, inclusive = false)),
        Interval2(Bound2(value, inclusive = true), Bound2(value, inclusive = true)),
        null
      )
    } else {
      (Interval2(lowerBound, Bound2(value, inclusive = false)),
        Interval2(Bound2(value, inclusive = true), Bound2(value, inclusive = true)),
        Interval2(Bound2(value, inclusive = false), upperBound)
      )
    }

  /**
   * Single-point and NaN intervals print one bound and a closing bracket, as in "[5]".
   */
  override def toString: String = if (lowerBound.value == upperBound.value || isNaN) {
    s"${lowerBound.lowerBoundString}]"
  } else {
    s"${lowerBound.lowerBoundString}, ${upperBound.upperBoundString}"
  }

  /**
   * Zero means both none, both NaN, or matching bounds by sameAs, so it is looser than case-class
   * equality. Otherwise intervals order as Interval's do.
   */
  override def compare(that: Interval2[A]): Int = {
    if (this.isNone && that.isNone) 0
    else if (this.isNaN && that.isNaN) 0
    else if (this.lowerBound.sameAs(that.lowerBound) && this.upperBound.sameAs(that.upperBound)) 0
    else if (that.isNaN || Ordering.Tuple4(Q, Ordering.Boolean, Q, Ordering.Boolean).lt((lowerBound.value, !lowerBound.inclusive, upperBound.value, upperBound.inclusive),
      (that.lowerBound.value, !that.lowerBound.inclusive, that.upperBound.value, that.upperBound.inclusive))) -1
    else 1
  }

  def map[B: Quantifiable](f: A => B): Interval2[B] =
    Interval2[B](lowerBound.map(f), upperBound.map(f))
}
object Interval2 {
  def _lowerBound[A: Quantifiable]: Lens[Interval2[A], Bound2[A]] =
    Lens[Interval2[A], Bound2[A]](_.lowerBound)(lb => i => i.copy(lowerBound = lb))
  def _upperBound[A: Quantifiable]: Lens[Interval2[A], Bound2[A]] =
    Lens[Interval2[A], Bound2[A]](_.upperBound)(ub => i => i.copy(upperBound = ub))
}
