/*
 * Holds constants shared across the predictor package: reserved column and prefix names wrapped in
 * double underscores, sentinel Datum codes, and numeric limits and thresholds.
 */
package com.zalralio.predictor

package object Consts {
  val defaultSparkFileSizeThreshold: Int = 20000000
  /**
   * Matching "indow" rather than "Windows" accepts both "Windows" and "windows" in the os.name
   * property.
   */
  val IS_WINDOWS: Boolean = System.getProperty("os.name").contains("indow")
  val predictionColName: String = "__ZALRALIO_PREDICTION__"
  val scoreColName: String = "__ZALRALIO_SCORE__"
  val oldResponseColumn: String = "__ZALRALIO_OLD_RESPONSE__"
  val intensityColName: String = "__ZALRALIO_INTENSITY__"
  val uniqueIdColumn:String = "__ZALRALIO_UID"
  val responseColumn: String = "__ZALRALIO_TARGET__"
  val notMatchColumn: String = "__RESP_NOT_MATCH_PRED__"                  //is there a difference between the prediction and response
  val numericDiffColumn: String = "__ZALRALIO_NUM_DIFF__"
  val initialNumericPredictColumn: String = "__ZALRALIO_INITIAL_PREDICT__"
  val initialDiffColumn: String = "__ZALRALIO_INITIAL_DIFF__"
  val correctiveNumericPredictColumn: String = "__ZALRALIO_CORRECTIVE_PREDICT__"
  val numericErrorColumn: String = "__ZALRALIO_NUMERIC_ERROR__"
  val falsePositivesColumn: String = "__ZALRALIO_FALSE_POSITIVE__"
  val falseNegativesColumn: String = "__ZALRALIO_FALSE_NEGATIVE__"

  val subModelPrefix = "Contributor"

  val outOfRangeText = "__Out_of_Range__"
  val blankText = ""

  /**
   * The merge flags are 1 and 0, while the special markers below take distinct values from -2 to
   * -6, so no two codes collide.
   */
  val mergePositive: Datum = 1
  val mergeNegative: Datum = 0
  val outOfRangeValue: Datum = -2
  val blankDatum: Datum = -3
  val ordinalNaN: Datum = -4
  val alphaMarker: Datum = -5
  val groupSubstitute: Datum = -6

  /**
   * Double.MinValue is the most negative finite double, not negative infinity, so a blank stays a
   * finite value that an equality check can match.
   */
  val blankNumeric: Numeric = Double.MinValue
  val unorderedStartValue = 1000000

  val quantifiedColumnPrefix: String = "__ZALRALIO_QUANTIFIED__:"

  val currentResultsVersionNumber: Int = 3

  val trendGraphNodeCount = 50
  val ecrMinNumericColCount = 40

  val chunkPrefix = "chunk_"

  val NegativeInfinity: Probability = Double.NegativeInfinity
  val PositiveInfinity: Probability = Double.PositiveInfinity
  val NaN: Probability = Double.NaN

  /**
   * This is 1e-11.
   */
  val small = 0.00000000001

  val predictorIdNotPresent = "__NOT_PRESENT__"

}
