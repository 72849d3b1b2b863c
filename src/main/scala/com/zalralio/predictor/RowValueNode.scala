/*
 * Base for single-column leaves: the used column is only index, while subclasses read by
 * typeIndex.
 */
package com.zalralio.predictor

abstract class RowValueNode[T](typeIndex: Int, index: Int) extends CalcNode[T] {
  override protected[zalralio] def getMyUsedColumns = Array(index)
}
