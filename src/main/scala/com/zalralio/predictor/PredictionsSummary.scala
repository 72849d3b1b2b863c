/*
 * Builds batch summaries from lists of binary predictions: response counts, range totals,
 * per-response confidence histograms and per-rank contributor tallies. Each builder is
 * independent, so none needs another to run first.
 */
package com.zalralio.predictor

sealed trait PredictionsSummary

case class ResponseSummary(counts: Map[PredictionValue, Count]) extends PredictionsSummary

case class OutOfRangeSummary(numInRange: Int, numOutOfRange: Int, byColumn: Map[ColName, Count]) extends PredictionsSummary

case class ConfidenceDistributions(distributions: Map[PredictionValue, ConfidenceDistributionSummary]) extends PredictionsSummary

case class ConfidenceDistributionSummary(bins: List[DistributionBin[Double]]) extends PredictionsSummary

case class ContributorRankSummaries(rankSummaries: List[ContributorRankSummary]) extends PredictionsSummary

object PredictionsSummary {

  def responses(predictions: List[BinaryPrediction]): ResponseSummary =
    // Example: responses A, B, A give A -> Count(2) and B -> Count(1).
    ResponseSummary(predictions.groupBy(_.response).mapValues(ps => Count(ps.size)))

  def outOfRange(predictions: List[BinaryPrediction], quantificationInfo: List[Datum.Info]): OutOfRangeSummary = {
    val (out, in) = predictions.partition(_.outOfRange)
    // Column counts come from the quantification info, not the predictions, so they need not match
    // the out-of-range total.
    val byColumn = quantificationInfo
      .collect { case o: Datum.Info.OutOfRange => o }
      .groupBy(_.column)
      .mapValues(cs => Count(cs.size))
    OutOfRangeSummary(in.size, out.size, byColumn)
  }

  def confidenceDistributions(predictions: List[BinaryPrediction], numBins: Int = 10): ConfidenceDistributions =
    // Predictions without a confidence are dropped by the flatMap, but their response still gets a
    // histogram.
    ConfidenceDistributions(predictions
      .groupBy(_.response)
      .mapValues { ps =>
        // bin index: the confidence times numBins, rounded down
        val countsByBin = ps
          .flatMap(_.confidence)
          .groupBy { c => (c * numBins).toInt }
          .mapValues(_.size)

        // Every bin from 0 to numBins - 1 is listed, with 0 where nothing fell; with 10 bins, 0.37
        // lands in bin 3, interval (0.3, 0.4).
        ConfidenceDistributionSummary((0 until numBins).toList
          .map(i => i -> countsByBin.getOrElse(i, 0))
          .map { case (index, count) =>
            DistributionBin(
              index = index,
              interval = (index.toDouble / numBins, (index + 1).toDouble / numBins),
              count = count)
          })
      })

  def contributorRanks(predictions: List[BinaryPrediction]): ContributorRankSummaries =
    // The rank count comes from the first prediction's contributor list; an empty batch gives no
    // ranks.
    ContributorRankSummaries((0 until predictions.headOption.map(_.contributors.size).getOrElse(0)).toList.map(contributorCounts(predictions)))

  def contributorCounts(predictions: List[BinaryPrediction])(rank: Int): ContributorRankSummary =
    // Every prediction needs a contributor at this rank, or the indexed lookup throws.
    ContributorRankSummary(rank, predictions
      .groupBy(_.contributors(rank).contributor)
      .mapValues { ps =>
        (Count(ps.size), Sum(ps.map(_.contributors(rank).weight).sum))
      })
}
