/*
 * Tallies, for one contributor rank, each column's occurrence count and summed weight.
 */
package com.zalralio.predictor

case class ContributorRankSummary(rank: Int, contributors: Map[ColName, (Count, Sum[Double])])
