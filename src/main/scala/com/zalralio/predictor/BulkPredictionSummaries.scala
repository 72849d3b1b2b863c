/*
 * Groups the four optional summary kinds computed over one batch of predictions.
 */
package com.zalralio.predictor

case class BulkPredictionSummaries(
  responseSummary: Option[ResponseSummary],
  outOfRangeSummary: Option[OutOfRangeSummary],
  confidenceDistributions: Option[ConfidenceDistributions],
  contributorRanks: Option[ContributorRankSummaries])
