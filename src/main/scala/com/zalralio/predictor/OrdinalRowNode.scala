/*
 * Returns a row's ordinal value at typeIndex, while reporting index as its used column.
 */
package com.zalralio.predictor

class OrdinalRowNode(typeIndex: Int, index: Int) extends RowValueNode[Ordinality](typeIndex, index) {
  override def apply(v1: TypedRow) = v1.ordinal(typeIndex)
}
