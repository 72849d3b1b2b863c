/*
 * Defines two prediction shapes: a numeric response with extra outputs, and a binary one carrying
 * confidence, ranked contributors and range flags.
 */
package com.zalralio.predictor

sealed trait Prediction

case class NumericPrediction(response: Response.Numeric, additionalOutputs: Option[Array[Double]], outOfRange: OutOfRange) extends Prediction

case class BinaryPrediction(
  uid: Option[String],
  row: Option[Array[SValue]],
  response: PredictionValue,
  confidence: Option[Double],
  contributors: List[Contribution],
  outOfRange: Boolean,
  newCombination: Boolean) extends Prediction
