/*
 * Predictor kinds; ids follow declaration order from zero, and Type aliases Value.
 */
package com.zalralio.predictor

object PredictorTypeEnum extends Enumeration {
  type Type = Value
  val Basic, Boosted, Piecewise, Master = Value
}
