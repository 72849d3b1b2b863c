package com.zalralio

package object predictor {

  /**
   * These aliases are plain synonyms, so the compiler will not catch a ColIndex passed where a
   * Datum is expected, as both are Int.
   */
  type ColName = String
  type ColIndex = Int
  type Contributor = String
  type Weight = Double
  type SValue = String
  type Datum = Int
  type Ordinality = Int
  type Numeric = Double

  object Datum {
    /**
     * An empty list means a datum carries no range notes.
     */
    val noInfo: List[Info] = List.empty

    sealed trait Info

    object Info {

      def outOfRangeAtIndex(value: SValue, colIndex: ColIndex): Info =
        OutOfRangeAtIndex(value, colIndex)

      def outOfRange(value: SValue, column: ColHead): Info =
        OutOfRange(value, column.name)

      case class OutOfRangeAtIndex(value: SValue, colIndex: ColIndex) extends Info {
        /**
         * colIndex must address a column in source's header, since the name is looked up there.
         */
        def fromData(source: TypedDataset): OutOfRange = OutOfRange(value, source.header(colIndex).name)
      }

      case class OutOfRange(value: SValue, column: ColName) extends Info
    }
  }

  type Confidence = Double
  type Probability = Double
  type Score = Double
  type PredictionValue = Datum
  type QuantificationCode = Int

  type CategoryMap = Map[ColHead, Map[Datum, SValue]]
  type OrdinalMap = Map[ColHead, Map[Ordinality, SValue]]

  type NumericIntervalMap = Map[ColHead, List[QuantificationInterval2[Numeric]]]
  type IntervalMap = NumericIntervalMap
  type NumericIntervalMapMap = Map[ColHead, Map[Datum, Interval2[Numeric]]]
  type IntervalMapMap = NumericIntervalMapMap
  type OrdinalIntervalMap = Map[ColHead, List[QuantificationInterval2[Ordinality]]]
  type OrdinalIntervalMapMap = Map[ColHead, Map[Datum, Interval2[Ordinality]]]

  type PrimordialEventsMap = Map[ColHead, Map[Datum, Scores]]
  type PrimordialEventsMap_2 = Map[ColHead, Map[Datum, Scores_2]]

  type RangeMap = Map[ColHead, (Numeric, Numeric)]

  // map of timestamp_column -> base_column
  type TimeSeriesColumnMap = Map[ColHead, ColHead]

  /** for each column the histogram is a list of bin-limits / bin height [min,max) / (binSize, bin count)
    *  e.g. bin_limit(i) < bin_limit(i+1), where bin_limit(i) is 0-based
    *
    *  assumed to fit into memory for collection
    */
  type NumericHistogramMap = Map[ColName, List[(Numeric, (Long, Long))]]
  type CategoryHistogramMap = Map[ColName, List[(SValue, (Long, Long))]]
  type OrdinalHistogramMap = Map[ColName, List[(SValue, (Long, Long))]]
  type DateHistogramMap = Map[ColName, List[(org.joda.time.DateTime, (Long, Long))]]

  /** functions */

  type XORCombineOp = (Response.Bool, Response.Bool) => Response.Bool

  /** This type represents a boolean operator with three inputs (and one output).
    * The first two inputs are the results of the two predictors combined by this composite predictor.
    * The third input is the result (predicted outcome) of this composite predictor.
    * The result is the composite prediction error.
    */
  type CompositePredictorCombineOp = (Response.Bool, Response.Bool, Response.Bool) => Response.Bool

  /**
    * @todo The whole response type system needs to be made more consistent.
    */
  type ResponseTypeNumeric = Double
  type ResponseType = Datum

  type NumericPredictorRDD = NumericPredictor

  type CategoricalWeightFunc = Map[Datum, Numeric]

  type SymbolMap = Map[SValue, (ColHead, SValue)]
  type SymbolMapById = Map[SValue, (ColIndex, SValue)]

  /** recover 2-list from interval map
    */
  implicit class IntervalMapOps(map: IntervalMap) {

    /**
     * Intervals are keyed by their code; if two intervals of one column share a code, toMap keeps
     * the later one.
     */
    def toIntervalMapMap: IntervalMapMap =
      map map { k => (k._1, k._2.map(kk => (kk.code, kk.interval)).toMap) }
  }

  implicit class OrdinalIntervalMapOps(map: OrdinalIntervalMap) {

    def toIntervalMapMap: OrdinalIntervalMapMap =
      map map { k => (k._1, k._2.map(kk => (kk.code, kk.interval)).toMap) }
  }

  /**  TODO: should TimeSeriesColumnMap actually be the reverse map, from base_column to timestamp_column?
    *  makes more sense logically as well as this way it could just be added with ++ and without x.swap
    */
  implicit class TimeSeriesColumnMapOps(ts: TimeSeriesColumnMap) {
    /**
     * For each (timestamp column, base column) pair, the base column's value in m is copied under
     * the timestamp column. Pairs whose base column is absent from m are skipped. On a key clash
     * the copied value replaces m's own. Example: ts = {t -> b}, m = {b -> 1} gives {b -> 1, t ->
     * 1}.
     */
    def addTimeSeriesMappings[A](m: Map[ColHead, A]): Map[ColHead, A] = m ++
      ts.flatMap { case (to, from) => m.get(from).map(a => Map(to -> a)).getOrElse(Map.empty) }
  }
}
