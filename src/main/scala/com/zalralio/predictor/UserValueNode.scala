/*
 * Constant leaf: returns value for every row and uses no columns.
 */
package com.zalralio.predictor

class UserValueNode[T](value: T) extends CalcNode[T] {
  override protected[zalralio] def getMyUsedColumns = Array.empty[Int]
  override def apply(v1: TypedRow) = value
}
