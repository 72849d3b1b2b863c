/*
 * Returns a row's date value at typeIndex as Numeric, reporting index as used.
 */
package com.zalralio.predictor

class DateRowNode(typeIndex: Int, index: Int) extends RowValueNode[Numeric](typeIndex, index) {
  override def apply(v1: TypedRow) = v1.date(typeIndex)
}
