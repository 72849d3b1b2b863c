/*
 * Represents a predictor's response as either a wrapped numeric value or a three-state boolean,
 * where Bool holds 1, 0 or -1 for positive, negative and unknown. The three companion constants
 * are the only Bool instances made, and apply hands them out, so matches on the raw value cover
 * every case. The companion also applies three-valued logic directly to raw Int values.
 */
package com.zalralio.predictor

sealed trait Response extends Any

object Response {

  case class Numeric(value: com.zalralio.predictor.Numeric) extends Response

  class Bool private (val value: Datum) extends AnyVal with Response with Serializable {
    // Unknown is ignored: it yields the other operand
    @inline def xor(r: Bool): Bool = (value, r.value) match {
      case (Bool.Negative.value, Bool.Negative.value) => Bool.Negative
      case (Bool.Negative.value, Bool.Positive.value) => Bool.Positive
      case (Bool.Negative.value, Bool.Unknown.value) => Bool.Negative
      case (Bool.Positive.value, Bool.Negative.value) => Bool.Positive
      case (Bool.Positive.value, Bool.Positive.value) => Bool.Negative
      case (Bool.Positive.value, Bool.Unknown.value) => Bool.Positive
      case (Bool.Unknown.value, Bool.Negative.value) => Bool.Negative
      case (Bool.Unknown.value, Bool.Positive.value) => Bool.Positive
      case (Bool.Unknown.value, Bool.Unknown.value) => Bool.Unknown
    }

    /**
     * Unknown becomes None, so callers must handle the missing case themselves.
     */
    @inline def toBoolean: Option[Boolean] = value match {
      case Bool.Positive.value => Some(true)
      case Bool.Negative.value => Some(false)
      case Bool.Unknown.value => None
    }

    override def toString(): String = value match {
      case Bool.Positive.value => "Bool.Positive(1)"
      case Bool.Negative.value => "Bool.Negative(0)"
      case Bool.Unknown.value => "Bool.Unknown(-1)"
    }
  }

  object Bool extends Serializable {
    val Positive = new Bool(1)
    val Negative = new Bool(0)
    val Unknown  = new Bool(-1)
    /**
     * Returns one of the shared constants rather than a new instance; any other value, such as 2,
     * fails with a runtime error.
     */
    @inline def apply(value: Datum): Bool = value match {
      case Positive.value => Positive
      case Negative.value => Negative
      case Unknown.value => Unknown
      case _ => sys.error(s"Response.Bool can only accept 1, 0 or -1: $value")
    }

    /**
     * Unknown stays Unknown, and values other than 1, 0 or -1 throw EngineException.
     */
    @inline def not(bool: Int): Int = bool match {
      case Unknown.value  => Unknown.value
      case Positive.value => Negative.value
      case Negative.value => Positive.value
      case _              => throw new EngineException("bad input")
    }

    /**
     * Negative outweighs Unknown, so and(0, -1) gives 0; out-of-range values also fall through to
     * Negative instead of failing.
     */
    @inline def and(arg1: Int, arg2: Int): Int = {
      (arg1, arg2) match {
        case (Positive.value, Positive.value) => Positive.value
        case (Positive.value, Unknown.value)  => Unknown.value
        case (Unknown.value, Positive.value)  => Unknown.value
        case (Unknown.value, Unknown.value)   => Unknown.value
        case _                                => Negative.value
      }
    }

    /**
     * Positive outweighs Unknown, so or(1, -1) gives 1; any unlisted pair, including out-of-range
     * values, yields Positive.
     */
    @inline def or(arg1: Int, arg2: Int): Int = {
      (arg1, arg2) match {
        case (Negative.value, Negative.value) => Negative.value
        case (Unknown.value, Unknown.value)   => Unknown.value
        case (Negative.value, Unknown.value)  => Unknown.value
        case (Unknown.value, Negative.value)  => Unknown.value
        case _                                => Positive.value
      }
    }

    /**
     * Unlike the instance xor, Unknown is not ignored here: xor(1, -1) gives -1.
     */
    @inline def xor(arg1: Int, arg2: Int): Int = {
      (arg1, arg2) match {
        case (Positive.value, Negative.value) => Positive.value
        case (Negative.value, Positive.value) => Positive.value
        case (Positive.value, Positive.value) => Negative.value
        case (Negative.value, Negative.value) => Negative.value
        case _                                => Unknown.value
      }
    }

    /**
     * Sorts by raw value: Unknown (-1), then Negative (0), then Positive (1).
     */
    implicit val OrderingBool = Ordering.by { b: Bool => b.value }
  }
}
