/*
 * Defines three composite model kinds, an unordered pair of distinct columns with
 * order-insensitive list lookup, and two results that tie a column pair and a new column name to a
 * list of polygons, with or without holes.
 */
package com.zalralio.predictor.looping

import com.zalralio.predictor.{ColHead, DataTypeEnum}
import com.zalralio.predictor.math.Geometry.{Polygon, PolygonWithHoles}

object CompositeModelTypeEnum extends Enumeration {
  type Type = Value
  val Positive, Negative, Combined = Value
}

/**
 * Construction throws IllegalArgumentException when both columns are equal.
 */
final case class NumericColumnPair(col1: ColHead, col2: ColHead) {
  require(col1 != col2,
    col1.dataType == DataTypeEnum.Numeric && col2.dataType == DataTypeEnum.Numeric
  )

  // Pairs are equal regardless of the order of their columns
  def equals(columnPair: NumericColumnPair): Boolean =
    (columnPair.col1 == col1 && columnPair.col2 == col2) ||
      (columnPair.col1 == col2 && columnPair.col2 == col1)

  /**
   * This relies on the order-insensitive equals, so (a, b) is found in a list holding only (b, a);
   * an empty list gives false.
   */
  def isContainedBy(list: List[NumericColumnPair]): Boolean =
    list exists (_ equals this)
}

sealed trait ImprovementResult

/**
 * Both results carry the same columns and name and differ only in whether their polygons have
 * holes.
 */
object ImprovementResult {
  case class TwoDMerge
  (
    col1: ColHead, col2: ColHead, shape: List[Polygon], name: ColHead
  ) extends ImprovementResult

  case class TwoDMergeWithHoles
  (
    col1: ColHead, col2: ColHead, shape: List[PolygonWithHoles], name: ColHead
  ) extends ImprovementResult
}
