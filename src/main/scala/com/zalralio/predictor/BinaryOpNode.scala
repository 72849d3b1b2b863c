/*
 * Evaluates both child nodes on a row and merges the results with op; used columns concatenate
 * both children's.
 */
package com.zalralio.predictor

class BinaryOpNode[T, U, V](left: CalcNode[T], op: (T, U) => V, right: CalcNode[U]) extends CalcNode[V] {
  override protected[zalralio] def getMyUsedColumns = left.getMyUsedColumns ++ right.getMyUsedColumns
  override def apply(v1: TypedRow) = op(left(v1), right(v1))
}
