/*
 * Closed set of improvement kinds: a composite model type, or column pairs to merge.
 */
package com.zalralio.predictor.looping

sealed trait ImprovementClass

object ImprovementClass {
  case class CompositeModelPair(compositeModelTypeEnum: CompositeModelTypeEnum.Type) extends ImprovementClass
  case class TwoDQuant(merges: List[ColumnPair]) extends ImprovementClass
}
