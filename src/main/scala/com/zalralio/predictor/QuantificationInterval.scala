/*
 * Pairs a Datum code with a Numeric-based Interval.
 */
package com.zalralio.predictor

case class QuantificationInterval(code: Datum, interval: Interval)
