/*
 * Returns a row's numeric value at typeIndex, while reporting index as its used column.
 */
package com.zalralio.predictor

class NumericRowNode(typeIndex: Int, index: Int) extends RowValueNode[Numeric](typeIndex, index) {
  override def apply(v1: TypedRow) = v1.numeric(typeIndex)
}
