/*
 * Numeric predictor variants; ids follow declaration order from zero, and Type aliases Value.
 */
package com.zalralio.predictor

object NumericPredictorType extends Enumeration {
  type Type = Value
  val Phase1, Phase1_Updated, Piecewise = Value
}
