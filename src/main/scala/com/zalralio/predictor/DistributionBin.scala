package com.zalralio.predictor

/**
 * For confidence bins of numBins, the interval is index / numBins to (index + 1) / numBins.
 */
case class DistributionBin[A](index: Int, interval: (A, A), count: Long)
