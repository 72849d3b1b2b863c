/*
 * Holds one end of an interval. sameAs treats two blank values as equal, and two NaN values as
 * equal, whatever their inclusiveness.
 */
package com.zalralio.predictor

import Consts._

case class Bound(value: Numeric, inclusive: Boolean) {
  def sameAs(that: Bound): Boolean = {
    if (value == blankNumeric) {
      if (that.value == blankNumeric) true else false
    } else if (that.value == blankNumeric) false
    else if (java.lang.Double.isNaN(value) && java.lang.Double.isNaN(that.value)) true
    else value == that.value && inclusive == that.inclusive
  }
}
