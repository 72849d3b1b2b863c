/*
 * Marks whether a row fell out of range, listing offending columns, empty by default.
 */
package com.zalralio.predictor

case class OutOfRange(isOutOfRange: Boolean, outOfRangeColumns: List[ColName] = List.empty)
