package com.zalralio.predictor

// A functional style typeclass
trait ColumnQuantifier[F[_], A] {
  /**
   * F is abstract, so one quantifier shape serves any container of pairs.
   */
  def quantify(pairs: F[(A, Response.Bool)], ignoreNulls: Boolean): List[QuantificationInterval2[A]]
}
