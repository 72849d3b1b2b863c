/*
 * Grades a driver's strength, discounted by its confidence, as Strong, Medium or Weak, and holds
 * one column's contribution with that grade.
 */
package com.zalralio.predictor.model

import com.zalralio.predictor.{ColName, Confidence, Datum, Probability, SValue}

import scala.math.abs

object ModelVectorStrength extends Enumeration {
  val strong = Value("Strong")
  val medium = Value("Medium")
  val weak = Value("Weak")

  // Absolute strength reduced by a third of the confidence, bucketed into thirds
  def apply(normalizedStrength: Double, normalizedConf: Double): Value = {
    // For example, strength -0.9 with confidence 0.3 gives 0.9 - 0.1 = 0.8, which is above 2/3, so
    // strong; exactly 2/3 falls to medium.
    val e = abs(normalizedStrength) - normalizedConf * 1.0 / 3.0
    if (e > 2.0 / 3) strong
    else if (e > 1.0 / 3) medium
    else weak
  }
}

case class Driver(column: ColName,
                  probability: Probability,
                  confidence: Confidence,
                  frequency: Probability,
                  value: SValue,
                  strengthCategory: ModelVectorStrength.Value,
                  intervalCode: Option[Datum])
