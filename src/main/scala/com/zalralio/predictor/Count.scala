/*
 * Wraps a Long tally so counts stay typed apart from other numbers.
 */
package com.zalralio.predictor

case class Count(value: Long)
