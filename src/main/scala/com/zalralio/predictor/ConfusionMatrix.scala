/*
 * Derives rates from the four counts of a binary confusion matrix taken at one threshold.
 * ConfusionMatrix_A repeats those formulas and adds coverage, an optional blank-target row count
 * and a text form, and legacy lifts the older class into it. Accuracy wraps the accuracy ratio and
 * orders by it, so matrices can be ranked.
 */
package com.zalralio.predictor

case class ConfusionMatrix(truePositive: Long,
                           falsePositive: Long,
                           falseNegative: Long,
                           trueNegative: Long,
                           optimalThreshold: Double) {
  /**
   * The numerator is converted to Double first, so integer division is avoided. When both counts
   * are zero the result is NaN, not an exception; for example, TP 3 and FP 1 give 0.75.
   */
  def precision: Double = truePositive.toDouble / (truePositive + falsePositive)

  def negativePrecision: Double = trueNegative.toDouble / (trueNegative + falseNegative)

  def positiveErrorRate: Double = falsePositive.toDouble / (truePositive + falsePositive)

  def negativeErrorRate: Double = falseNegative.toDouble / (trueNegative + falseNegative)

  /**
   * Share of rows predicted positive: TP 3, FP 1, FN 2 and TN 4 give 4 / 10 = 0.4.
   */
  def positiveRate: Double = (truePositive.toDouble + falsePositive) / total

  def total: Long = truePositive + falsePositive + trueNegative + falseNegative

  def sensitivity: Double = FromEngine.sensitivity(truePositive, falseNegative)

  def specificity: Double = FromEngine.specificity(falsePositive, trueNegative)

  def accuracy: Accuracy = Accuracy((truePositive.toDouble + trueNegative) / total)
}

case class ConfusionMatrix_A(truePositive: Long,
                             falsePositive: Long,
                             falseNegative: Long,
                             trueNegative: Long,
                             optimalThreshold: Double,
                             blankTargetRowCount: Option[Long]) {
  def precision: Double = truePositive.toDouble / (truePositive + falsePositive)

  /**
   * Share of actual positives predicted positive; for example, TP 8 and FN 2 give 0.8.
   */
  def coverage: Double = truePositive.toDouble / (truePositive + falseNegative)

  def negativePrecision: Double = trueNegative.toDouble / (trueNegative + falseNegative)

  def positiveErrorRate: Double = falsePositive.toDouble / (truePositive + falsePositive)

  def negativeErrorRate: Double = falseNegative.toDouble / (trueNegative + falseNegative)

  def positiveRate: Double = (truePositive.toDouble + falsePositive) / total

  def total: Long = truePositive + falsePositive + trueNegative + falseNegative

  def sensitivity: Double = FromEngine.sensitivity(truePositive, falseNegative)

  def specificity: Double = FromEngine.specificity(falsePositive, trueNegative)

  def accuracy: Accuracy = Accuracy((truePositive.toDouble + trueNegative) / total)

  def strRep: String = s"True Positive : $truePositive, False Positive: $falsePositive, False Negative: $falseNegative, True Negative: $trueNegative"
}

object ConfusionMatrix_A {
  /**
   * The older class has no blank-target count, so it becomes None, and the other fields copy
   * across unchanged.
   */
  def legacy(cm: ConfusionMatrix): ConfusionMatrix_A = {
    ConfusionMatrix_A(
      cm.truePositive,
      cm.falsePositive,
      cm.falseNegative,
      cm.trueNegative,
      cm.optimalThreshold,
      None
    )
  }
}

final case class Accuracy(value: Double) extends AnyVal

object Accuracy {
  /**
   * Lets max or sorted compare Accuracy values by their ratio without unwrapping them.
   */
  implicit val AccuracyOrdering: Ordering[Accuracy] = Ordering.by(a => a.value)
}
