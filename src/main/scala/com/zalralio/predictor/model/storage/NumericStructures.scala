/*
 * Declares immutable case classes that carry the predictor's model parameters and result payloads,
 * with no methods of their own, so data moves only by constructing them and reading their fields.
 * GeneralStructures holds the shared pieces: profile summaries, links, graph edges, symbols, pair
 * merges and polygon shapes. NumericStructures builds on them through the wildcard import: its
 * piecewise predictors pair Symbol_S predicates with Phase1 models, and its result types embed
 * PaagResults_S or PaagResults_2_S and GraphNode_S. Several types hold Arrays, and a case class
 * compares Array fields by reference, so two instances with equal contents are not equal and hash
 * differently.
 */
package com.zalralio.predictor.model.storage

import com.zalralio.predictor._
import com.zalralio.predictor.model.storage.GeneralStructures._

/**
 * Shared structures, imported by the wildcard at the top of the file so NumericStructures can name
 * them unqualified.
 */
object GeneralStructures {
  //A "normalized" view of the Predictor at a Glance where each possible value for an independent variable is enumerated,
  //showing the probability of its effects on the target variable, whether it's primordial or over/underaggregation.
  case class PAAG_S(values : Array[String],
                    probability : Double,
                    pctPositive : Double,
                    mass : Double,
                    estimatedPositiveCount : Double,
                    estimatedNegativeCount : Double)
  /**
   * Holds the same counts and ratios as PAAG_S, but groups values as an array of SValue arrays
   * instead of a flat string array, and types probability as Probability rather than Double.
   */
  case class ExportMassMarketPersona_P(valueGroups: Array[Array[SValue]],
                              probability: Probability,
                              pctPositive : Double,
                              mass : Double,
                              estimatedPositiveCount : Double,
                              estimatedNegativeCount : Double)
  /**
   * The header list is stored beside the predictors; nothing here ties its length to the array or
   * to any field count.
   */
  case class MMProfileDTO_S(predictors: Array[ExportMassMarketPersona_P],
                            header: List[String])
  case class ProfileDTO_S(predictors: Array[PAAG_S], header: List[String])
  /**
   * Both profile kinds are optional, so a consumer must handle None for either of them, or for
   * both at once.
   */
  case class ComprehensivePAAG_S(persona : Option[ProfileDTO_S],
                                 massMarket : Option[MMProfileDTO_S],
                                 header : List[String])
  case class Link_S(rel : String, href : String, mediaType : String)
  /**
   * Per-column event scores are nested maps, first keyed by column and then by datum, with one
   * Scores per datum.
   */
  case class PaagResults_S(predictorAtAGlance : ComprehensivePAAG_S,
                           primordialEventScores : Map[ColHead, Map[Datum, Scores]],
                           profilesLink : Option[Link_S])
  /**
   * Matches PaagResults_S field for field, except that the inner score map holds Scores_2 instead
   * of Scores.
   */
  case class PaagResults_2_S(predictorAtAGlance : ComprehensivePAAG_S,
                           primordialEventScores : Map[ColHead, Map[Datum, Scores_2]],
                           profilesLink : Option[Link_S])
  /**
   * A None separator means the content type declares no single separator character.
   */
  case class ContentType_S(mediaType : String, extension : String, separator : Option[Char])
  /**
   * One weighted edge between two nodes named by string; NumericPredictorResult types carry an
   * optional list of these as their graph.
   */
  case class GraphNode_S(from : String, to : String, weight : Double)
  case class EntropyCache_S(entropies : Map[String,Double])
  /**
   * Ties a column and one of its values to an integer num, with maxNum kept alongside; the
   * piecewise predictors pair each Symbol_S with a Double inside a partition's predicate list.
   */
  case class Symbol_S(num : Int, column : ColHead, value : Datum, maxNum : Int)
  /**
   * Joins col1 and col2 under the new column name, with the lambda weight and the cell pairs split
   * into positive and negative lists.
   */
  case class TreeMerge_S(col1: ColHead, col2: ColHead, name: ColHead, lambda: Double, positives: List[PairedData_S], negatives: List[PairedData_S])
  /**
   * d1 and d2 are integer codes for one cell of the pair; the counts are Long, so large tallies do
   * not overflow Int.
   */
  case class PairedData_S(d1: Int, d2: Int, targetProbability: Double, confidence: Double, posCount: Long, negCount: Long)
  /**
   * intervalCode is None when the vector's value carries no interval code.
   */
  case class ModelVector_S(column: String, probability : Double, confidence : Double, frequency: Double, value : Datum, intervalCode : Option[Datum])

  /**
   * Sealed, so every subtype is declared in this file and a match over the two cases below can be
   * checked for exhaustiveness.
   */
  sealed trait ImprovementResult_S
  object ImprovementResult_S {
    case class TwoDMerge_S(col1: ColHead, col2: ColHead, shape: List[Polygon_S], name: ColHead) extends ImprovementResult_S
    /**
     * Each shape entry pairs an outer polygon with the list of polygons cut out of it, whereas
     * TwoDMerge_S keeps bare polygons.
     */
    case class TwoDMerge_S_Holes(col1: ColHead, col2: ColHead, shape: List[(Polygon_S, List[Polygon_S])], name: ColHead) extends ImprovementResult_S
  }

  /**
   * A polygon is just its ordered point list; nothing here requires the first and last points to
   * match or a minimum point count.
   */
  case class Polygon_S(points: List[TwoDPoint_S])
  case class TwoDPoint_S(x: Double, y: Double)
}

/**
 * Numeric-target model and result payloads, from the single Phase1 model up to piecewise
 * predictors and quality reports.
 */
object NumericStructures {
  /**
   * Object storing a Least Squares Method (LSM) predictor (weights + quality score)
   *
   * @param coeffs predictor coefficients determined using Least Squares Regression
   * @param quality R^2 value determined by applying the predictor to the training dataset
   */
  case class LSMPredictor_S(coeffs: Array[Double], quality: Double)
  /**
   * Each weight array, means and stdDevs are separate collections; nothing in the type makes their
   * lengths agree with each other or with header, so code building one must keep them aligned.
   */
  case class Phase1Updated_S(coeffs: Array[Double],
                             correctorCoeffs : Array[Double],
                             categoryMap: Map[ColHead, Map[Datum, SValue]],
                             header: List[ColHead],
                             eventScores: Map[ColHead, Map[Datum, Scores]],
                             means: Array[Double],
                             stdDevs: Array[Numeric],
                             ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]])

  /**
   * Same fields as Phase1Updated_S, plus an ordinalMap.
   */
  case class Phase1Updated_S_A(coeffs: Array[Double],
                               correctorCoeffs : Array[Double],
                               categoryMap: Map[ColHead, Map[Datum, SValue]],
                               header: List[ColHead],
                               eventScores: Map[ColHead, Map[Datum, Scores]],
                               means: Array[Double],
                               stdDevs: Array[Numeric],
                               ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                               ordinalMap: OrdinalMap)
  /**
   * Extends Phase1Updated_S_A with a logTransform flag and the target column's name.
   */
  case class Phase1Updated_S_3(coeffs: Array[Double],
                               correctorCoeffs : Array[Double],
                               categoryMap: Map[ColHead, Map[Datum, SValue]],
                               header: List[ColHead],
                               eventScores: Map[ColHead, Map[Datum, Scores]],
                               means: Array[Double],
                               stdDevs: Array[Numeric],
                               ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                               ordinalMap: OrdinalMap,
                               logTransform: Boolean,
                               targetColumnName: String)
  /**
   * Extends Phase1Updated_S_3 with a rangeMap; PiecewisePredictor_S uses this shape for each
   * partition.
   */
  case class Phase1Updated_S_4(coeffs: Array[Double],
                               correctorCoeffs : Array[Double],
                               categoryMap: Map[ColHead, Map[Datum, SValue]],
                               header: List[ColHead],
                               eventScores: Map[ColHead, Map[Datum, Scores]],
                               means: Array[Double],
                               stdDevs: Array[Numeric],
                               ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                               ordinalMap: OrdinalMap,
                               logTransform: Boolean,
                               targetColumnName: String,
                               rangeMap : RangeMap)

  /**
   * Extends Phase1Updated_S_4 with optional population metrics, which may be None.
   */
  case class Phase1Updated_S_5(coeffs: Array[Double],
                               correctorCoeffs : Array[Double],
                               categoryMap: Map[ColHead, Map[Datum, SValue]],
                               header: List[ColHead],
                               eventScores: Map[ColHead, Map[Datum, Scores]],
                               means: Array[Double],
                               stdDevs: Array[Numeric],
                               ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                               ordinalMap: OrdinalMap,
                               logTransform: Boolean,
                               targetColumnName: String,
                               rangeMap : RangeMap,
                               populationMetrics: Option[PopulationMetrics] )

  /**
   * Differs from Phase1Updated_S_5 in two ways: a leading version number, and event scores that
   * hold Scores_2 instead of Scores.
   */
  case class Phase1Updated_S_6(version: Int,
                               coeffs: Array[Double],
                               correctorCoeffs : Array[Double],
                               categoryMap: Map[ColHead, Map[Datum, SValue]],
                               header: List[ColHead],
                               eventScores: Map[ColHead, Map[Datum, Scores_2]],
                               means: Array[Double],
                               stdDevs: Array[Numeric],
                               ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                               ordinalMap: OrdinalMap,
                               logTransform: Boolean,
                               targetColumnName: String,
                               rangeMap : RangeMap,
                               populationMetrics: Option[PopulationMetrics] )

  /**
   * Extends Phase1Updated_S_6 with an array of linear moments; PiecewisePredictor_S_5 holds
   * partitions of this shape.
   */
  case class Phase1Updated_S_7(version: Int,
                               coeffs: Array[Double],
                               correctorCoeffs : Array[Double],
                               categoryMap: Map[ColHead, Map[Datum, SValue]],
                               header: List[ColHead],
                               eventScores: Map[ColHead, Map[Datum, Scores_2]],
                               means: Array[Double],
                               stdDevs: Array[Numeric],
                               ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                               ordinalMap: OrdinalMap,
                               logTransform: Boolean,
                               targetColumnName: String,
                               rangeMap : RangeMap,
                               populationMetrics: Option[PopulationMetrics],
                               linearMoments : Array[Double] )

  /**
   * Object storing Piecewise Predictor information. Each partition is described by a list of predicates (implicitly joined
   * by a logical AND), and by a corresponding dataless Phase1 model (BasicPredictor), together with the quantification
   * intervals of the numeric columns.
   */
  case class PiecewisePredictor_S(partitions: List[(List[(Symbol_S, Double)], Phase1Updated_S_4)],
                                  numericIntervals: Map[ColHead, List[QuantificationInterval2[Numeric]]],
                                  requiredColumns: List[ColHead])

  /**
   * Same layout as PiecewisePredictor_S, but each partition's model is a Phase1Updated_S_5.
   */
  case class PiecewisePredictor_S_2(partitions: List[(List[(Symbol_S, Double)], Phase1Updated_S_5)],
                                    numericIntervals: Map[ColHead, List[QuantificationInterval2[Numeric]]],
                                    requiredColumns: List[ColHead])

  /**
   * Adds top-level ordinal intervals, kept in addition to the ordinalIntervals each partition's
   * model already carries.
   */
  case class PiecewisePredictor_S_3(partitions: List[(List[(Symbol_S, Double)], Phase1Updated_S_5)],
                                    numericIntervals: Map[ColHead, List[QuantificationInterval2[Numeric]]],
                                    ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                                    requiredColumns: List[ColHead])

  /**
   * Partitions hold Phase1Updated_S_6 models, and a version number sits at both the piecewise
   * level and inside each model; nothing here forces the two to be equal.
   */
  case class PiecewisePredictor_S_4(version: Int,
                                    partitions: List[(List[(Symbol_S, Double)], Phase1Updated_S_6)],
                                    numericIntervals: Map[ColHead, List[QuantificationInterval2[Numeric]]],
                                    ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                                    requiredColumns: List[ColHead])

  /**
   * Same layout as PiecewisePredictor_S_4, with Phase1Updated_S_7 models per partition.
   */
  case class PiecewisePredictor_S_5(version: Int,
                                    partitions: List[(List[(Symbol_S, Double)], Phase1Updated_S_7)],
                                    numericIntervals: Map[ColHead, List[QuantificationInterval2[Numeric]]],
                                    ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                                    requiredColumns: List[ColHead])

  /**
   * Outliers are stored as pairs of doubles next to the scalar error measures; an empty list means
   * none were recorded.
   */
  case class NumericQualityMetrics_S(rSquared: Double,
                                     rSquaredAdjusted: Double,
                                     meanAbsoluteDeviation: Double,
                                     medianAbsoluteDeviation: Double,
                                     rmsError: Double,
                                     normalizedRmsError: Double,
                                     outliers: List[(Double,Double)])
  /**
   * The bounds are stored fields rather than derived from points, so whoever builds the graph must
   * keep them consistent with the list.
   */
  case class OutlierGraph_S(points: List[(Double, Double)],
                            minY: Double,
                            maxY: Double,
                            minX: Double,
                            maxX: Double)
  /**
   * errorHistogram pairs a Numeric with an Int count, and errorQuartiles holds exactly two Numeric
   * values; the optional fields are None when the matching output is absent.
   */
  case class NumericPredictorResult_S(quality: NumericQualityMetrics_S,
                                      errorHistogram: List[(Numeric, Int)],
                                      errorQuartiles: (Numeric, Numeric),
                                      rowCount: Long,
                                      targetMean: Double,
                                      personas: Option[PaagResults_S],
                                      graph : Option[List[GraphNode_S]],
                                      paagFileName : Option[String],
                                      drivers: List[(ColHead,Double)],
                                      ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                                      qaFileName : Option[String])

  /**
   * Adds an optional map from column to a pair of Numeric values alongside the fields of
   * NumericPredictorResult_S.
   */
  case class NumericPredictorResult_S_2(quality: NumericQualityMetrics_S,
                                        errorHistogram: List[(Numeric, Int)],
                                        errorQuartiles: (Numeric, Numeric),
                                        rowCount: Long,
                                        targetMean: Double,
                                        personas: Option[PaagResults_S],
                                        graph : Option[List[GraphNode_S]],
                                        paagFileName : Option[String],
                                        drivers: List[(ColHead,Double)],
                                        ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                                        qaFileName : Option[String],
                                        numericRangeMap : Option[Map[ColHead, (Numeric, Numeric)]])

  /**
   * Same fields as NumericPredictorResult_S_2, except that personas holds PaagResults_2_S, whose
   * scores use Scores_2.
   */
  case class NumericPredictorResult_S_3(quality: NumericQualityMetrics_S,
                                        errorHistogram: List[(Numeric, Int)],
                                        errorQuartiles: (Numeric, Numeric),
                                        rowCount: Long,
                                        targetMean: Double,
                                        personas: Option[PaagResults_2_S],
                                        graph : Option[List[GraphNode_S]],
                                        paagFileName : Option[String],
                                        drivers: List[(ColHead,Double)],
                                        ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                                        qaFileName : Option[String],
                                        numericRangeMap : Option[Map[ColHead, (Numeric, Numeric)]])
}
