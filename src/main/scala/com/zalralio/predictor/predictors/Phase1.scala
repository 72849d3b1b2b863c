package com.zalralio.predictor.predictors

import scalaz.{@@, Tag}
import scalaz.syntax.tag._

import com.zalralio.predictor.Consts._
import com.zalralio.predictor._
import com.zalralio.predictor.NumericPredictor._
import com.zalralio.rddlike.Data
import com.zalralio.predictor.PredictorSerializer.{PartResources, PredictorResources}
import com.zalralio.predictor.QuantificationState.Ordinal

/**
  * # Scoring Rows
  *
  * Each row is scored by first looking up each categoric/ordinal column value in the corresponding [[catFuncs]] or
  * [[ordFuncs]] map. Each numeric and date column value is degreeified using the [[weightsDegree]] parameter
  * and plugged into the corresponding [[numFuncs]] or [[datFuncs]] [[LSMPredictor]]. The sum of all these individual
  * driver scores is the total raw score for the row.
  *
  * @param model The [[LSMPredictor]] that transforms total raw row scores into a predicted target value.
  * @param corrector An optional corrector model. Every prediction of [[model]] is summed together with a prediction
  *                  of [[corrector]] to compute the final prediction value.
  * @param catFuncs A map of categoric column names to a map of categoric column values to their corresponding scores.
  * @param ordFuncs A map of ordinal column names to a map of ordinal column values to their corresponding scores.
  * @param numFuncs A map of numeric column names to [[LSMPredictor]]s. These [[LSMPredictor]]s transform numeric column
  *                 values into their corresponding scores.
  * @param datFuncs A map of date column names to [[LSMPredictor]]s. These [[LSMPredictor]]s transform date column values
  *                 into their corresponding scores.
  * @param targetMean The mean value of the target column values. Also used as the score of unknown or blank values.
  * @param weightsDegree The polynomial degree of the [[LSMPredictor]]s in [[numFuncs]] and [[datFuncs]].
  * @param approximationDegree The polynomial degree used to degreeify the total raw scores before they are passed
  *                            to [[model]].
  * @param ordinalIntervals Definitions of the quantifying ranges used to convert ordinal column values to their
  *                         corresponding numeric ranks.
  * @param categoryMap Mappings of categoric column names to the values which were included in the model.
  * @param ordinalMap The value mappings of the ordinal columns.
  * @param rangeMap The ranges of the numeric drivers. Any row with a numeric driver outside the corresponding range
  *                 is blanked out before scoring.
  */
case class Phase1(model: LSMPredictor,
                  corrector: Option[Phase1],
                  catFuncs: Map[ColHead, Map[Datum, Numeric]],
                  ordFuncs: Map[ColHead, Map[Datum, Numeric]],
                  numFuncs: Map[ColHead, LSMPredictor],
                  datFuncs: Map[ColHead, LSMPredictor],
                  targetMean: Numeric,
                  weightsDegree: Int,
                  approximationDegree: Int,
                  ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                  categoryMap: Map[ColHead, Map[Datum, SValue]],
                  ordinalMap: OrdinalMap,
                  rangeMap: RangeMap) extends NumericPredictor {

  /**
    * The columns required to predict a new set of data.
    *
    * The predictor will only use the required columns and ignore all others.
    */
  def requiredColumns: List[ColHead] = drivers

  /** The driver columns of this predictor and of its corrector. */
  lazy val drivers: List[ColHead] = {
    // `distinct` applies to the whole concatenation and keeps the first occurrence, so a driver
    // shared with the corrector is listed once, in its own position.
    val correctiveDrivers = corrector.map(_.drivers).getOrElse(List.empty)
    (catFuncs.keys ++ ordFuncs.keys ++ numFuncs.keys ++ datFuncs.keys).toList ++ correctiveDrivers distinct
  }

  /** Columns required in addition to the target column and the driver columns. None for this predictor. */
  def additionalColumns: List[String] = List.empty

  /** The name of the target column. */
  def targetColumnName: String = ""

  /** Phase1 is the model that came before the versioned Phase1Updated. */
  def version: Int = 1

  /** The number of parameters in this predictor, including those of the corrector. */
  def parameterCount = {
    // Each polynomial contributes its coefficient count minus one, and each category or ordinal
    // value contributes one. For example, a model with 3 coefficients plus one categoric column
    // with 4 values gives 2 + 4 = 6, before the corrector.
    corrector.map(_.parameterCount).getOrElse(0) + model.coeffs.length - 1 +
      catFuncs.values.map(_.values.size).sum + ordFuncs.values.map(_.values.size).sum +
      numFuncs.values.map(_.coeffs.length - 1).sum + datFuncs.values.map(_.coeffs.length - 1).sum
  }

  /** Validates that the given dataset contains all the required categoric, ordinal, numeric and date columns. */
  def validate(data: TypedDataset) = {
    // Check that all required columns are included in the dataset
    val missingCols =
      catFuncs.keys.filter(!data.categoricHeader.contains(_)) ++
        ordFuncs.keys.filter(!data.ordinalHeader.contains(_)) ++
        numFuncs.keys.filter(!data.numericHeader.contains(_)) ++
        datFuncs.keys.filter(!data.dateHeader.contains(_))
    // Lists every missing column in one user-facing error rather than failing on the first one.
    if (missingCols.nonEmpty)
      throw new EngineException(s"Dataset is missing the required columns ${missingCols.map(_.name).mkString(",")}", dataRelated = true)
  }

  /** Predicts the given dataset. */
  def predict(data: TypedDataset, canGuess: Boolean): Data[NumericPrediction] = {
    // Validation runs first so that every driver header is present and the `indexOf` lookups in
    // `calcRowScoresRaw` never return -1 for them.
    validate(data)

    val requiredColumns = catFuncs.keySet ++ ordFuncs.keySet ++ numFuncs.keySet ++ datFuncs.keySet

    // Columns are dropped before blanking so the header indices used below refer to
    // `requiredData`, not `data`.
    val requiredData = data.filterColumns(requiredColumns.contains _)

    val filtered = new TypedDataset(requiredData.data.map { tr =>
      // A row with a blank, out-of-range or NaN value is replaced entirely by out-of-range and NaN values.
      val idxRanges = rangeMap.filter(c => this.requiredColumns.contains(c._1)).map(r => (requiredData.numericHeader.indexOf(r._1), r._2))
      // A single blank, out-of-range or NaN value in any kept column blanks every column of the
      // row. The range check is skipped when `rangeMap` is empty.
      if (tr.categorical.exists(x => x == blankDatum || x == outOfRangeValue) || tr.ordinal.exists(x => x == blankDatum || x == outOfRangeValue) ||
        tr.numeric.exists(x => x == blankNumeric || java.lang.Double.isNaN(x)) || tr.numeric.zipWithIndex.exists(x => !rangeMap.isEmpty && NumericPredictor.checkNumericOutOfRange(idxRanges, x._2, x._1)) ||
        tr.date.exists(x => x == blankNumeric || java.lang.Double.isNaN(x))) {
        // Replace the entire row with blank values.
        new TypedRow(
          tr.categorical.map(c => outOfRangeValue),
          tr.ordinal.map(o => outOfRangeValue),
          tr.numeric.map(n => Double.NaN),
          tr.date.map(d => Double.NaN),
          tr.response
        )
      } else {
        // Rows with all values present and in range pass through unchanged.
        tr
      }
    }, requiredData.header)

    val quantified = NumericPredictor.quantifyOrdinals(Tag.of[CleanState.Cleaned](filtered), ordinalIntervals)

    val scores = Phase1.calcRowScores(quantified, targetMean, catFuncs, ordFuncs, numFuncs, datFuncs, weightsDegree)

    val localApproximationDegree = approximationDegree //local copy so the closure doesn't capture this predictor
    // Total row scores are expanded to `approximationDegree` before being passed to `model`.
    val rowScores = scores.mapPartitions(_.map(score => degreeify(score, localApproximationDegree)))

    val localModel = model //local copy so the closure doesn't capture this predictor
    val modelResults = rowScores.mapPartitions(i => if (i.hasNext) {
      i.map(i => {
        val prediction = localModel(i)
        NumericPrediction(Response.Numeric(prediction), None, OutOfRange(prediction.isNaN))
      })
    } else {
      Iterator.empty
    })

    // Pairs each prediction with the corrector's prediction by position, so both must yield rows
    // in the same order and partitioning. The corrector gets the unfiltered `data`, so it blanks
    // rows by its own drivers and ranges.
    corrector.map(c => modelResults.zip(c.predict(data, false)).map(p => {
      // Final value is the model prediction plus the correction. It is NaN if either part is NaN.
      val prediction = p._1.response.value + p._2.response.value
      NumericPrediction(Response.Numeric(prediction), None, OutOfRange(prediction.isNaN))
    })).getOrElse(modelResults)
  }

  /** Returns the resources that are to be serialized for this predictor. */
  override def getResources: PredictorResources = PartResources(PredictorSerializer.createPhase1Resources(model, corrector.map(_.getResources.toMap), catFuncs, ordFuncs, numFuncs, datFuncs, targetMean, weightsDegree, approximationDegree, ordinalIntervals, categoryMap, ordinalMap, rangeMap))
}

object Phase1 extends Serializable {

  /** Calculates the total raw score for each row in `data`. */
  def calcRowScores(
                     data: TypedDataset @@ Ordinal,
                     targetMean: Numeric,
                     catFuncs: Map[ColHead, Map[Datum, Numeric]],
                     ordFuncs: Map[ColHead, Map[Datum, Numeric]],
                     numFuncs: Map[ColHead, LSMPredictor],
                     dateFuncs: Map[ColHead, LSMPredictor],
                     weightsDegree: Int): Data[Numeric] =
    // Sums the per-driver scores of a row. For example, 0.2, -0.1 and 0.5 give 0.6.
    calcRowScoresRaw(data, targetMean, catFuncs, ordFuncs, numFuncs, dateFuncs, weightsDegree).map(score =>
      score.foldLeft(0.0) { case (accum, (_, value)) => accum + value }
    )

  /** Calculates each individual score for each row in `data`. */
  def calcRowScoresRaw(
                        dataset: TypedDataset @@ Ordinal,
                        targetMean: Numeric,
                        catFuncs: Map[ColHead, Map[Datum, Numeric]],
                        ordFuncs: Map[ColHead, Map[Datum, Numeric]],
                        numFuncs: Map[ColHead, LSMPredictor],
                        dateFuncs: Map[ColHead, LSMPredictor],
                        weightsDegree: Int): Data[IndexedSeq[(ColHead, Numeric)]] = {
    val data = dataset.unwrap

    // Callers must ensure every key exists in the header. `indexOf` returns -1 otherwise, and the
    // row lookup below would fail.
    val categoricIndices = catFuncs.keys.map(h => (data.categoricHeader.indexOf(h), h)).toIndexedSeq
    val ordinalIndices = ordFuncs.keys.map(h => (data.ordinalHeader.indexOf(h), h)).toIndexedSeq
    val numericIndices = numFuncs.keys.map(h => (data.numericHeader.indexOf(h), h)).toIndexedSeq
    val dateIndices = dateFuncs.keys.map(h => (data.dateHeader.indexOf(h), h)).toIndexedSeq

    data.data.mapPartitions(_.map(row => {
      val categoricScores = categoricIndices.map(ih => {
        // A value absent from the column's score map, including an unseen category, scores
        // `targetMean`.
        ih._2 -> catFuncs(ih._2).getOrElse(row.categorical(ih._1), targetMean)
      })

      val ordinalScores = ordinalIndices.map(ih => {
        ih._2 -> ordFuncs(ih._2).getOrElse(row.ordinal(ih._1), targetMean)
      })

      // Use the mean value if we don't have this numeric value
      val numericScores = numericIndices.map(ih => {
        // Non-blank values are expanded to `weightsDegree` before the column's polynomial is
        // applied.
        ih._2 -> (if (row.numeric(ih._1) == blankNumeric) targetMean else numFuncs(ih._2).apply(degreeify(row.numeric(ih._1), weightsDegree)))
      })

      // Use the mean value if we don't have this date value
      val dateScores = dateIndices.map(ih => {
        ih._2 -> (if (row.date(ih._1) == blankNumeric) targetMean else dateFuncs(ih._2).apply(degreeify(row.date(ih._1), weightsDegree)))
      })

      // Scores are ordered categoric, ordinal, numeric and date, each group in its map's key
      // order.
      categoricScores ++ ordinalScores ++ numericScores ++ dateScores
    }))
  }
}
