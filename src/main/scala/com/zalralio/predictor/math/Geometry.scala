/*
 * Geometry helpers for two-dimensional data built on integer or double points. Polygons come
 * either from converted integer vertices or from a line segment widened into a bar sized by the
 * two columns' bin widths. Three integer points are classified as turning left, turning right or
 * going straight using the cross product of their two difference vectors. The same cross product
 * gives triangle area, and double vectors supply dot products and orthogonals.
 * Quantification2d.Result pairs two column headers with the polygons, holes included, found for
 * them.
 */
package com.zalralio.predictor.math

import com.zalralio.predictor.{ColHead, Consts}

object Geometry {
  case class Polygon(vertices: List[Point.TwoD[Double]]) {
    /**
     * Appending the head closes the ring, so sliding(2) also yields the last-to-first edge; three
     * vertices give three sides, and an empty list throws on head.
     */
    def sides: Iterator[List[Point.TwoD[Double]]] = (vertices :+ vertices.head).sliding(2)
  }
  object Polygon {
    def applyForIntegerPoints(vertices: List[Point.TwoD[Int]]): Polygon = {
      new Polygon(vertices.map{p => Point.TwoD(p.x.toDouble, p.y.toDouble)})
    }

    /**
      * Helper method used to convert a 2D line segment into a 2D rectangular bar of thickness equal to the bin-width
      * of the two columns involved in the 2D data.
      *
      * @param points A line segment represented by a list of TwoD points
      * @param col1BinWidth X-axis column bin-width
      * @param col2BinWidth Y-axis column bin-width
      * @return Polygon object
      */
    def apply(points: List[Point.TwoD[Double]],
              col1BinWidth: Double,
              col2BinWidth: Double): Polygon = {

      // Only the first and last points are read, so any middle points are ignored.
      val x1 = points.head.x
      val y1 = points.head.y
      val x2 = points.last.x
      val y2 = points.last.y
      // The branch is chosen by the sign of the y change, with Consts.small as tolerance. For
      // example, (0,0) to (2,2) with widths 1 and 1 gives (-0.5,0), (2,2.5), (2.5,2), (0,-0.5).
      if (y2 - y1 > Consts.small)
        new Polygon(
          List(
            Point.TwoD(x1 - col1BinWidth/2, y1),
            Point.TwoD(x2, y2 + col2BinWidth/2),
            Point.TwoD(x2 + col1BinWidth/2, y2),
            Point.TwoD(x1, y1 - col2BinWidth/2)
          )
        )
      else if (y2 - y1 < -Consts.small)
        new Polygon(
          List(
            Point.TwoD(x1, y1 + col2BinWidth/2),
            Point.TwoD(x2 + col1BinWidth/2, y2),
            Point.TwoD(x2, y2 - col2BinWidth/2),
            Point.TwoD(x1 - col1BinWidth/2, y1)
          )
        )
      else
        // When the y change is within tolerance, the bar is an axis-aligned box offset by a
        // quarter of each bin width on every side.
        new Polygon(
          List(
            Point.TwoD(x1 - col1BinWidth/4, y1 + col2BinWidth/4),
            Point.TwoD(x2 + col1BinWidth/4, y2 + col2BinWidth/4),
            Point.TwoD(x2 + col1BinWidth/4, y2 - col2BinWidth/4),
            Point.TwoD(x1 - col1BinWidth/4, y1 - col2BinWidth/4)
          )
        )
    }
  }
  /**
   * The innerPolygons default of Nil stands for a polygon with no holes.
   */
  case class PolygonWithHoles(outerPolygon: Polygon, innerPolygons: List[Polygon] = Nil)
  object Point {
    type TwoDPoint = TwoD[Int]
    case class TwoD[A](x: A, y: A)

    def direction(p1: TwoDPoint, p2: TwoDPoint, p3: TwoDPoint): Direction = {
      val v1 = new Vector2D(p1, p2)
      val v2 = new Vector2D(p2, p3)
      // For (0,0), (1,0), (1,1), v1=(1,0) and v2=(0,1), so cross=1, which is mapped to Right.
      val cross = v1.x * v2.y - v2.x * v1.y
      cross match {
        case i if i == 0 => Direction.Straight
        case i if i < 0 => Direction.Left
        case i if i > 0 => Direction.Right
      }
    }
  }
  sealed trait Direction
  object Direction {
    object Left extends Direction
    object Right extends Direction
    object Straight extends Direction
  }
  class Vector2D(p1: Point.TwoDPoint, p2: Point.TwoDPoint) {
    val x: Int = p2.x - p1.x
    val y: Int = p2.y - p1.y
    def dotProduct(that: Vector2D): Double = this.x * that.x + this.y * that.y
  }
  class Vector2DDouble(val x: Double, val y: Double) {
    def dotProduct(that: Vector2DDouble): Double = this.x * that.x + this.y * that.y
    def dotProduct(point: Point.TwoD[Double]): Double = this.x * point.x + this.y * point.y
    /**
     * A negative dot product flips the orthogonal so that it points toward relativeVector's side;
     * zero keeps it unflipped.
     */
    def getMatchingOrthogonalVector(relativeVector: Vector2DDouble): Vector2DDouble = {
      val orthV: Vector2DDouble = this.orthogonalVector
      orthV.dotProduct(relativeVector) match {
        case i if i < 0 => orthV.reverse
        case _ => orthV
      }
    }
    def orthogonalVector: Vector2DDouble = {
      // The vector (1,0) becomes (0,-1).
      new Vector2DDouble(this.y, -this.x)
    }
    def reverse: Vector2DDouble = {
      new Vector2DDouble(-this.x, -this.y)
    }
  }
  object Vector2DDouble {
    def apply(p1: Point.TwoD[Double], p2: Point.TwoD[Double]): Vector2DDouble = {
      val x: Double = p2.x - p1.x
      val y: Double = p2.y - p1.y
      new Vector2DDouble(x, y)
    }
  }
  class Triangle(p1: Point.TwoDPoint, p2: Point.TwoDPoint, p3: Point.TwoDPoint) {
    private val v1: Vector2D = new Vector2D(p1, p2)
    private val v2: Vector2D = new Vector2D(p2, p3)
    /**
     * Half the absolute cross product; for (0,0), (2,0), (2,3) the cross product is 6, so the area
     * is 3.
     */
    def area: Double = 0.5 * scala.math.abs(v1.x * v2.y - v2.x * v1.y)
  }

  object Quantification2d {
    case class Result(col1: ColHead,
                      col2: ColHead,
                      polygonWithHoles: List[PolygonWithHoles])
  }
}
