package com.zalralio.predictor

/**
 * Pairs a key with a value. The id falls back to -1 when omitted.
 */
case class Partition[A, B](key: A, value: B, id: Int = -1)
