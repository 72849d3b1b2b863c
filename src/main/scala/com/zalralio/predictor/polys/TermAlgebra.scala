/*
 * Builds a Summation for the difference of two Terms (left minus right), choosing how to build it
 * from the concrete kinds of both sides. A term is negated by flipping the constant of each
 * Multiplication and of the Summation itself. A bare Symbol is wrapped as a Multiplication with
 * constant 1, or -1 when negated. Like terms are never merged, so the result simply holds both
 * operands' pieces.
 */
package com.zalralio.predictor.polys

import com.zalralio.predictor.Term.{Multiplication, Summation, Symbol}
import com.zalralio.predictor.Term

object TermAlgebra {
  /**
   * Matches on the left operand, and each case calls the private overload for that static type,
   * which then matches on the right operand.
   */
  def subtract(left: Term, right: Term): Term = left match {
    case s: Symbol => subtract(s, right)
    case s: Summation => subtract(s, right)
    case m: Multiplication => subtract(m, right)
  }

  private def subtract(left: Symbol, right: Term): Term = {
    val newMax = math.max(left.maxNum, right.maxNum)

    right match {
      case r: Symbol =>
        // Example: x minus y gives Summation(0, [1·x, -1·y]), whose maxNum is the larger of the
        // two operands' maxNum values.
        Summation(
          0,
          Seq(
            Multiplication(1, Seq.empty[Summation], Seq(left), newMax),
            Multiplication(-1, Seq.empty[Summation], Seq(r), newMax)),
          newMax)
      case r: Summation =>
        val multiplication = Multiplication(1, Seq.empty[Summation], Seq(left), newMax)
        // The right sum's constant and each of its terms are negated, and the left symbol goes in
        // front of them.
        Summation(
          -r.constant,
          multiplication +: r.terms.map(mult => mult.copy(constant = -mult.constant)),
          newMax)
      case r: Multiplication =>
        Summation(
          0,
          Seq(
            Multiplication(1, Seq.empty[Summation], Seq(left), newMax),
            Multiplication(-r.constant, r.terms, r.symbols, r.maxNum)),
          newMax)
    }
  }

  private def subtract(left: Summation, right: Term): Term = {
    val newMax = math.max(left.maxNum, right.maxNum)

    right match {
      case r: Symbol =>
        Summation(
          left.constant,
          left.terms :+ Multiplication(-1, Seq.empty[Summation], Seq(r), r.maxNum),
          newMax
        )
      case r: Summation => subtractSummation(left, r)
      case r: Multiplication =>
        Summation(
          left.constant,
          left.terms :+ r.copy(constant = -r.constant),
          newMax)
    }
  }

  /**
   * Constants subtract directly, so 5 minus 2 gives 3, and the right terms are appended after the
   * left ones with their signs flipped.
   */
  def subtractSummation(left: Summation, right: Summation): Summation =
    Summation(
      left.constant - right.constant,
      left.terms ++ right.terms.map(mult => mult.copy(constant = -mult.constant)),
      math.max(left.maxNum, right.maxNum)
    )

  private def subtract(left: Multiplication, right: Term): Term = {
    val newMax = math.max(left.maxNum, right.maxNum)

    right match {
      case s: Symbol =>
        Summation(0, Seq(left, Multiplication(-1, Seq.empty[Summation], Seq(s), s.maxNum)), newMax)
      case s: Summation =>
        Summation(-s.constant, left +: s.terms.map(mult => mult.copy(constant = -mult.constant)), newMax)
      // Negating copies the Multiplication with the opposite constant and keeps its factors
      // unchanged.
      case m: Multiplication => Summation(0, Seq(left, m.copy(constant = -m.constant)), newMax)
    }
  }
}
