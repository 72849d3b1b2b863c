/*
 * Translates improvement results and their geometry between the in-memory model and the storage
 * structures, in both directions. Point conversions feed polygon conversions, and those feed the
 * two merge variants. Each direction pattern-matches the result subtype and throws EngineException
 * for any other subtype. Holed shapes are stored as an (outer polygon, inner polygons) pair and
 * rebuilt as PolygonWithHoles when read.
 */
package com.zalralio.predictor.model.storage

import com.zalralio.predictor.{EngineException, looping}
import com.zalralio.predictor.looping.ImprovementResult.{TwoDMerge, TwoDMergeWithHoles}
import com.zalralio.predictor.math.Geometry.{Point, Polygon, PolygonWithHoles}

object Convert {

  def fromStorage(twoDPoint: GeneralStructures.TwoDPoint_S): Point.TwoD[Double] =
    Point.TwoD[Double](twoDPoint.x, twoDPoint.y)

  def fromStorage(polygon: GeneralStructures.Polygon_S): Polygon =
    Polygon(polygon.points.map(fromStorage))

  def fromStorage(improvementResult: GeneralStructures.ImprovementResult_S): looping.ImprovementResult = {
    improvementResult match {
      case improvement: GeneralStructures.ImprovementResult_S.TwoDMerge_S =>
        looping.ImprovementResult.TwoDMerge(
          improvement.col1,
          improvement.col2,
          improvement.shape.map(fromStorage),
          improvement.name
        )
      case improvement: GeneralStructures.ImprovementResult_S.TwoDMerge_S_Holes =>
        looping.ImprovementResult.TwoDMergeWithHoles(
          improvement.col1,
          improvement.col2,
          improvement.shape.map { e =>
            // The pair's first element becomes the outer boundary and the second becomes the
            // holes, in the stored order.
            PolygonWithHoles(
              fromStorage(e._1),
              e._2.map(fromStorage)
            )
          },
          improvement.name
        )
      // Any other stored subtype fails with the offending value in the message instead of being
      // dropped.
      case _ => throw new EngineException(s"Unexpected improvement type for conversion: $improvementResult")
    }
  }

  def toStorage(twoDPoint: Point.TwoD[Double]): GeneralStructures.TwoDPoint_S =
    GeneralStructures.TwoDPoint_S(twoDPoint.x, twoDPoint.y)

  def toStorage(polygon: Polygon): GeneralStructures.Polygon_S =
    GeneralStructures.Polygon_S(polygon.vertices.map(toStorage))

  /**
   * Returns the concrete TwoDMerge_S type; the general overload below produces the same fields for
   * a TwoDMerge.
   */
  def toStorage(twoDMerge: TwoDMerge): GeneralStructures.ImprovementResult_S.TwoDMerge_S =
    GeneralStructures.ImprovementResult_S.TwoDMerge_S(
      twoDMerge.col1,
      twoDMerge.col2,
      twoDMerge.shape.map(toStorage),
      twoDMerge.name
    )

  def toStorage(improvement: looping.ImprovementResult): GeneralStructures.ImprovementResult_S = {
    improvement match {
      case improvement: TwoDMerge =>
        GeneralStructures.ImprovementResult_S.TwoDMerge_S(
          improvement.col1,
          improvement.col2,
          improvement.shape.map(toStorage),
          improvement.name
        )
      case improvement: TwoDMergeWithHoles =>
        GeneralStructures.ImprovementResult_S.TwoDMerge_S_Holes(
          improvement.col1,
          improvement.col2,
          improvement.shape.map { t => toStorage(t.outerPolygon) -> t.innerPolygons.map(toStorage) },
          improvement.name
        )
      // Any other improvement subtype has no storage form, so it fails here.
      case _ => throw new EngineException(s"Unexpected improvement type for conversion: $improvement")
    }
  }

}
