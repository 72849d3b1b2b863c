/*
 * Holds one end of an interval for any type with a Quantifiable instance. Each test first handles
 * Q.none, which matches only another none, and then compares the value using the bound's
 * inclusiveness. The lenses in the companion read value or inclusive and copy the bound with a new
 * one.
 */
package com.zalralio.predictor

import monocle.Lens

case class Bound2[A](value: A, inclusive: Boolean) {
  def testGreater(other: A)(implicit Q: Quantifiable[A]): Boolean = (value == Q.none) match {
    case true => other == Q.none
    case false => (other == Q.none) match {
      case true => false
      case false => if (inclusive) Q.mkOrderingOps(other) >= value else Q.mkOrderingOps(other) > value
    }
  }

  def testLesser(other: A)(implicit Q: Quantifiable[A]): Boolean = (value == Q.none) match {
    case true => other == Q.none
    case false => (other == Q.none) match {
      case true => false
      case false => if (inclusive) Q.mkOrderingOps(other) <= value else Q.mkOrderingOps(other) < value
    }
  }

  def testEqual(other: A)(implicit Q: Quantifiable[A]): Boolean = (value == Q.none) match {
    case true => other == Q.none
    case false => (other == Q.none) match {
      case true => false
      case false => other == value
    }
  }

  /**
   * A value unequal to itself, such as NaN, always gets a square bracket, so an exclusive NaN
   * bound still prints as "[NaN" while an exclusive 3.0 prints as "(3".
   */
  def lowerBoundString(implicit Q: Quantifiable[A]): String =
    (if (inclusive || value != value) "[" else "(") + toString(value)

  def upperBoundString(implicit Q: Quantifiable[A]): String =
    toString(value) + (if (inclusive || value != value) "]" else ")")

  /**
   * A blank prints as empty, and infinities or Long limits print as ∞ signs. A trailing ".0" is
   * dropped, so 5.0 shows as 5 but 5.5 stays.
   */
  private def toString(value: A)(implicit Q: Quantifiable[A]): String =
    if (value == Q.none) "" // -- blank bound
    else if (value == Double.NegativeInfinity || value == Long.MinValue) "-∞"
    else if (value == Double.PositiveInfinity || value == Long.MaxValue) "∞"
    else {
      val res = value.toString
      if (res.endsWith(".0")) {
        res.dropRight(2)
      } else res
    }

  /**
   * Two values that are each unequal to themselves count as the same whatever their inclusiveness.
   */
  def sameAs(that: Bound2[A])(implicit Q: Quantifiable[A]): Boolean = if (value == Q.none) that.value == Q.none else if (that.value == Q.none) false else {
    (value != value, that.value != that.value) match {
      case (true, true) => true
      case _ => value == that.value && inclusive == that.inclusive
    }
  }

  def map[B](f: A => B): Bound2[B] = Bound2(value = f(value), inclusive = inclusive)
}

object Bound2 {
  def _value[A]: Lens[Bound2[A], A] = Lens[Bound2[A], A](_.value)(a => b => b.copy(value = a))
  def _inclusive[A]: Lens[Bound2[A], Boolean] = Lens[Bound2[A], Boolean](_.inclusive)(i => b => b.copy(inclusive = i))
}
