package com.zalralio.predictor

/**
 * For confidence bins, the interval is index times 0.1 to the next tenth.
 */
case class DistributionBin[A](index: Int, interval: (A, A), count: Long)
