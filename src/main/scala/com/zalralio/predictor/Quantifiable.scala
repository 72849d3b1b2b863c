/*
 * Defines a type class that orders values of a type and builds intervals over them, each tagged
 * with a Datum code. It has instances for Numeric, Ordinality and Long. Callers get an instance
 * with Quantifiable[A]. The builders then cover a value range in pieces: negativeCover reaches up
 * to a cut point, interval covers a middle piece, and positiveCover covers what lies above a cut.
 * Separate single-point intervals hold the NaN and none sentinels. The Numeric instance uses open
 * infinite ends and a shared flag so neighbouring pieces split a cut point between them, while the
 * Ordinality instance keeps every bound inclusive.
 */
package com.zalralio.predictor

/**
 * Extends Ordering, so any instance can be passed wherever an Ordering[A] is expected; each
 * instance supplies compare by delegating to a standard ordering held in O.
 */
trait Quantifiable[A] extends Ordering[A]{
  val none: A
  val NaN: A
  val minValue: A
  val maxValue: A
  def isQuantifiable(a: A): Boolean
  def isInReservedRange(a: A): Boolean
  def isNaN(a: A): Boolean
  def interval(code: Datum, lowerBound: A, upperBound: A, maxObserved: A, minInclusiveInMiddle: Boolean = false, useUpperBound: Option[A] = None): QuantificationInterval2[A]
  def negativeCover(code: Datum, upperBound: A, minInclusiveInMiddle: Boolean = false, useEndpoint: Option[A] = None): Option[QuantificationInterval2[A]]
  def positiveCover(code: Datum, lowerBound: A, upperBound: A, useLocalEndpoint: Boolean = false): Option[QuantificationInterval2[A]]
  def totalCover(code: Datum): Option[QuantificationInterval2[A]]
  def nanInterval(code: Datum): QuantificationInterval2[A]
  def noneInterval(code: Datum): QuantificationInterval2[A]
  def everythingInterval(code: Datum): QuantificationInterval2[A]
  def singlePointInterval(code: Datum, value: A): QuantificationInterval2[A]
}

object Quantifiable {

  /**
   * Summons the implicit instance, so Quantifiable[Numeric] resolves to NumericQuantifiable from
   * this companion's implicit scope.
   */
  def apply[A](implicit Q: Quantifiable[A]): Quantifiable[A] = Q

  implicit object NumericQuantifiable extends Quantifiable[Numeric] {
    implicit val O: Ordering[Numeric] = Ordering.Double
    def compare(a1: Numeric, a2: Numeric) = O.compare(a1, a2)
    /**
     * A closed interval [value, value], inclusive at both ends.
     */
    def singlePointInterval(code: Datum, value: Numeric) = new QuantificationInterval2[Numeric](code, new Interval2(new Bound2(value, true), new Bound2(value, true)))
    val none = Consts.blankNumeric
    val NaN = Double.NaN
    val minValue = Double.NegativeInfinity
    val maxValue = Double.PositiveInfinity
    /**
     * Rejects the blank sentinel and NaN, but infinities pass: 3.5 gives true, Double.NaN gives
     * false.
     */
    def isQuantifiable(a: Numeric) = a != none && !a.isNaN
    def isInReservedRange(a: Numeric) = false
    override def isNaN(a: Numeric) = a.isNaN
    /**
     * Example with lowerBound 2, upperBound 5 and maxObserved 9 gives (2, 5], or [2, 5] when
     * minInclusiveInMiddle is set. With upperBound 9, the top is opened to (2, +inf), or closed at
     * 12 as (2, 12] when useUpperBound is Some(12).
     */
    def interval(code: Datum, lowerBound: Numeric, upperBound: Numeric, maxObserved: Numeric, minInclusiveInMiddle: Boolean = false,
                         useUpperBound: Option[Numeric] = None) = QuantificationInterval2(code, Interval2(Bound2(lowerBound, minInclusiveInMiddle), if (upperBound == maxObserved) useUpperBound.map(ub => Bound2(ub, true)).getOrElse(Bound2(maxValue, false)) else Bound2(upperBound, true)))
    def negativeCover(code: Datum, upperBound: Numeric, minInclusiveInMiddle: Boolean = false,
                              useEndpoint: Option[Numeric] = None) =
      // The low end is -inf exclusive unless useEndpoint is given, in which case that value is
      // included. The upper end is inclusive only when minInclusiveInMiddle is false, the opposite
      // of interval's lower bound for the same flag, so exactly one piece holds the cut point. For
      // example, upperBound 2 gives (-inf, 2], or (-inf, 2) when the flag is set.
      Some(QuantificationInterval2(code,
        Interval2[Numeric](Bound2(useEndpoint.getOrElse(minValue), useEndpoint.isDefined), Bound2(upperBound, !minInclusiveInMiddle))))
    def positiveCover(code: Datum, lowerBound: Numeric, upperBound: Numeric, useLocalEndpoint: Boolean = false) =
      // Equal bounds give None unless useLocalEndpoint is set. Lower 5 and upper 9 give (5, +inf),
      // or (5, 9] with useLocalEndpoint.
      if (lowerBound == upperBound && !useLocalEndpoint) None
      else Some(QuantificationInterval2(code,
        Interval2[Numeric](Bound2(lowerBound, false), if (useLocalEndpoint) Bound2(upperBound, true) else Bound2(maxValue, false))))
    def totalCover(code: Datum) =
      Some(QuantificationInterval2(code,
        Interval2[Numeric](Bound2(minValue, false), Bound2(maxValue, false))))
    /**
     * The NaN and blank sentinels each get their own degenerate interval, apart from the ordinary
     * value range.
     */
    def nanInterval(code: Datum) = QuantificationInterval2[Numeric](code, Interval2(Bound2(NaN, true), Bound2(NaN, true)))
    def noneInterval(code: Datum) = QuantificationInterval2[Numeric](code, Interval2(Bound2(none, true), Bound2(none, true)))
    override def everythingInterval(code: Datum) = QuantificationInterval2[Numeric](code, Interval2(Bound2(minValue, false), Bound2(maxValue, false)))
    override def toString = s"Quantifiable[Numeric]"
  }

  implicit object OrdinalityQuantifiable extends Quantifiable[Ordinality] {
    implicit val O: Ordering[Ordinality] = Ordering.Int
    def compare(a1: Ordinality, a2: Ordinality) = O.compare(a1, a2)
    def singlePointInterval(code: Datum, value: Ordinality) = new QuantificationInterval2[Ordinality](code, new Interval2(new Bound2(value, true), new Bound2(value, true)))
    val none = Consts.blankDatum
    val NaN = Consts.ordinalNaN
    val minValue = 0
    /**
     * Quantifiable ordinals run from 0 to one below Consts.unorderedStartValue; values from
     * unorderedStartValue upward form the reserved range.
     */
    val maxValue = Consts.unorderedStartValue - 1
    def isQuantifiable(a: Ordinality) = a >= minValue && a <= maxValue
    def isInReservedRange(a: Ordinality) = a >= Consts.unorderedStartValue && a <= Int.MaxValue
    override def isNaN(a: Ordinality) = a == NaN
    // ordinal bounds are inclusive, so the exclusive lower bound is shifted up by one
    def interval(code: Datum, lowerBound: Ordinality, upperBound: Ordinality,
                         maxObserved: Ordinality, minInclusiveInMiddle: Boolean = false,
                         useUpperBound: Option[Ordinality] = None) =
      // Lower 2 and upper 5 give [3, 5]; equal bounds 4 and 4 stay [4, 4]. maxObserved,
      // minInclusiveInMiddle and useUpperBound are not used here.
      QuantificationInterval2[Ordinality](code, Interval2(Bound2(if (lowerBound == upperBound) lowerBound else lowerBound + 1, true), Bound2(upperBound, true)))
    def negativeCover(code: Datum, upperBound: Ordinality, minInclusiveInMiddle: Boolean = false,
                              useEndpoint: Option[Ordinality]) =
      // Both ends are inclusive: [useEndpoint or 0, upperBound]. minInclusiveInMiddle is ignored.
      Some(QuantificationInterval2(code,
        Interval2[Ordinality](Bound2(useEndpoint.getOrElse(minValue), true), Bound2(upperBound, true))))
    def positiveCover(code: Datum, lowerBound: Ordinality, upperBound: Ordinality, useLocalEndpoint: Boolean = false) =
      // Lower 3 and upper 7 give [4, 7], and equal bounds give None. The upper end is always the
      // given upperBound rather than maxValue, since useLocalEndpoint is ignored.
      if (lowerBound == upperBound) None
      else Some(QuantificationInterval2(code,
        Interval2[Ordinality](Bound2(lowerBound + 1, true), Bound2(upperBound, true))))
    def totalCover(code: Datum) =
      Some(QuantificationInterval2(code,
        Interval2[Ordinality](Bound2(minValue, true), Bound2(maxValue, true))))
    def nanInterval(code: Datum) = QuantificationInterval2(code, Interval2(Bound2(NaN, true), Bound2(NaN, true)))
    def noneInterval(code: Datum) = QuantificationInterval2(code, Interval2(Bound2(none, true), Bound2(none, true)))
    /**
     * Same range as totalCover, [0, maxValue] inclusive, but not wrapped in an Option.
     */
    override def everythingInterval(code: Datum) = QuantificationInterval2(code, Interval2(Bound2(minValue, true), Bound2(maxValue, true)))
    override def toString = s"Quantifiable[Ordinality]"
  }

  /**
   * Orders values with Ordering.Long, spans the full Long range as minValue and maxValue, and
   * reports no value as NaN.
   */
  implicit object DateTimeQuantifiable extends Quantifiable[Long] {
    implicit val O: Ordering[Long] = Ordering.Long
    def compare(a1: Long, a2: Long) = O.compare(a1, a2)
    def singlePointInterval(code: Datum, value: Long) = new QuantificationInterval2[Long](code, new Interval2(new Bound2(value, true), new Bound2(value, true)))
    /**
     * Shares Consts.blankDatum with the Ordinality instance as its none sentinel.
     */
    val none: Long = Consts.blankDatum
    lazy val NaN = ???
    val minValue = Long.MinValue
    val maxValue = Long.MaxValue
    def isQuantifiable(a: Long): Boolean = ???
    def isInReservedRange(a: Long): Boolean = ???
    override def isNaN(a: Long) = false
    def interval(code: Datum, lowerBound: Long, upperBound: Long,
                         maxObserved: Long, minInclusiveInMiddle: Boolean = false,
                         useUpperBound: Option[Long] = None): QuantificationInterval2[Long] = ???
    def negativeCover(code: Datum, upperBound: Long, minInclusiveInMiddle: Boolean = false,
                              useEndpoint: Option[Long]): Option[QuantificationInterval2[Long]] = ???
    def positiveCover(code: Datum, lowerBound: Long, upperBound: Long, useLocalEndpoint: Boolean = false): Option[QuantificationInterval2[Long]] = ???
    def totalCover(code: Datum): Option[QuantificationInterval2[Long]] = ???
    def nanInterval(code: Datum): QuantificationInterval2[Long] = ???
    def noneInterval(code: Datum): QuantificationInterval2[Long] = ???
    override def everythingInterval(code: Datum): QuantificationInterval2[Long] = ???
    override def toString = s"Quantifiable[Long]"}
}
