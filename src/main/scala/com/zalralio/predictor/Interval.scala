package com.zalralio.predictor

import Consts._

case class Interval(lowerBound: Bound, upperBound: Bound) extends Ordered[Interval] {
  /**
   * A none interval never reports NaN, even if its other bound is NaN.
   */
  def NaN: Boolean =
    if (none) {
      false
    } else java.lang.Double.isNaN(lowerBound.value) || java.lang.Double.isNaN(upperBound.value)

  def none: Boolean = lowerBound.value == blankNumeric || upperBound.value == blankNumeric

  /**
   * The none and NaN checks run first, so those intervals compare equal before any bound values
   * are compared. Otherwise intervals order by lower bound, an inclusive one first, then by upper
   * bound, an exclusive one first.
   */
  override def compare(that: Interval): Int = {
    if (this.none && that.none) 0
    else if (this.NaN && that.NaN) 0
    else if (this.lowerBound.sameAs(that.lowerBound) && this.upperBound.sameAs(that.upperBound)) 0
    else if (that.NaN || Ordering[(Numeric, Boolean, Numeric, Boolean)].lt((lowerBound.value, !lowerBound.inclusive, upperBound.value, upperBound.inclusive),
      (that.lowerBound.value, !that.lowerBound.inclusive, that.upperBound.value, that.upperBound.inclusive))) -1
    else 1
  }
}
