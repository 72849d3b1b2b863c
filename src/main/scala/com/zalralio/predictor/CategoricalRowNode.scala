/*
 * Returns a row's categorical value at typeIndex, while reporting index as its used column.
 */
package com.zalralio.predictor

class CategoricalRowNode(typeIndex: Int, index: Int) extends RowValueNode[Datum](typeIndex, index) {
  override def apply(v1: TypedRow) = v1.categorical(typeIndex)
}
