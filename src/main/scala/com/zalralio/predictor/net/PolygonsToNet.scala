/*
 * Builds a neuron network that tests whether a 2D point, fed through the two input neurons, lies
 * in a union of polygons with holes. Each polygon becomes a conjunction of per-side line neurons
 * referenced to its vertex mean, each shape conjoins its outer polygon with its holes passed as
 * the second list, and all shapes are joined by disjunction.
 */
package com.zalralio.predictor.net

import com.zalralio.predictor.math.Geometry._

object PolygonsToNet {
  def apply(
    shapeDescriptors: List[PolygonWithHoles], col1Neuron: Neuron, col2Neuron: Neuron
  ): Neuron = {
    val polyNets = shapeDescriptors.map{shapeDescriptor =>

      val outerPolygonNeuron: Neuron =
        convertPolygonToNet(shapeDescriptor.outerPolygon, col1Neuron, col2Neuron)

      val innerPolygonNeurons: List[Neuron] =
        shapeDescriptor.innerPolygons
          .map(neg => convertPolygonToNet(neg, col1Neuron, col2Neuron))

      // inside the outer polygon and not inside any of its holes
      Neuron.conjunction(List(outerPolygonNeuron), innerPolygonNeurons)
    }

    Neuron.disjunction(polyNets)
  }

  def convertPolygonToNet(polygon: Polygon, col1Neuron: Neuron, col2Neuron: Neuron): Neuron = {
    val points = polygon.vertices

    val size = points.size

    // center is the mean of the vertices
    val (xSum, ySum) = polygon.vertices.foldLeft((0.0, 0.0)){case ((xAccum, yAccum), point) =>
      (point.x + xAccum, point.y + yAccum)
    }
    // A polygon with no vertices divides by zero here and gives NaN coordinates.
    val center = Point.TwoD(xSum / size, ySum / size)

    // one neuron per side, all of them combined by conjunction
    val sidesToNet = polygon.sides.map {
      // Each side must be a two-point list; any other shape raises a MatchError.
      case List(p1, p2) => convertSideToNet(p1, p2, center, col1Neuron, col2Neuron)
    }.toList

    Neuron.conjunction(sidesToNet)
  }

  def convertSideToNet(
    p1: Point.TwoD[Double], p2: Point.TwoD[Double], center: Point.TwoD[Double],
    col1Neuron: Neuron, col2Neuron: Neuron
  ): Neuron = {
    val vertexToCenter = Vector2DDouble(p1, center)

    val side = Vector2DDouble(p1, p2)

    val orth = side.getMatchingOrthogonalVector(vertexToCenter)

    // The threshold is the line's offset, so the neuron compares orth·(x,y) against orth·p1; for
    // example, orth (0,1) and p1 (2,3) give threshold 3.
    val threshold = orth.dotProduct(p1)

    val weights = List(orth.x, orth.y).map(Neuron(_))
    val args = List(col1Neuron, col2Neuron)
    Neuron(weights, List(threshold), args)
  }
}
