package com.zalralio.predictor.predictors

import breeze.linalg.DenseMatrix
import com.zalralio.predictor.Consts._
import com.zalralio.predictor.PredictorSerializer.{Phase1UpdatedPredictorResources, PredictorResources}
import com.zalralio.predictor._
import com.zalralio.predictor.predictors.Phase1Updated._
import com.zalralio.rddlike.{Data, LazyLogging}
import scalaz.Tag
import scalaz.syntax.tag._

/**
  * Runtime artifacts
  * Instantiated on model load. Contains all the information necessary to make a prediction
  */

case class Phase1Updated(
                          version: Int,
                          coeffs: Array[Double],
                          correctorCoeffs: Array[Double],
                          categoryMap: Map[ColHead, Map[Datum, SValue]],
                          header: List[ColHead],
                          eventScores: Map[ColHead, Map[Datum, Scores_2]],
                          means: Array[Numeric],
                          stdDevs: Array[Numeric],
                          ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
                          ordinalMap: OrdinalMap,
                          logTransform: Boolean,
                          targetColumnName: String,
                          rangeMap: RangeMap,
                          populationMetrics: Option[PopulationMetrics],
                          linearMoments: Array[Double]
                        )
  extends NumericPredictor with LazyLogging {

  /**
   * Values lying more than this fraction of a column's range outside that range become NaN in
   * prepare. For a range of 0 to 100 the width is 100, so values of 110 or more, or -10 or less,
   * become NaN.
   */
  val defaultNumericTolerance = .10

  override def additionalColumns: List[String] =
    // This list must stay in step with the five-element array built in preparedPredict.
    if (logTransform) List("lnTarget", "lnPrediction", "residual", "lnResidual", "ResidualOfLns") else Nil

  override def requiredColumns: List[ColHead] = header

  /**
   * The first coefficient is the intercept, which pairs with the leading 1.0 in preparedPredict,
   * so it is not counted.
   */
  override def parameterCount: Int = coeffs.length - 1

  /**
    * @return ordered list of model params, model statistics, column names, category maps, etc
    */
  override def getResources: PredictorResources = new Phase1UpdatedPredictorResources(
    coeffs, correctorCoeffs, header, eventScores,
    means, stdDevs, categoryMap, ordinalMap, ordinalIntervals, logTransform,
    targetColumnName, rangeMap, populationMetrics.orNull, linearMoments
  )

  /**
    * Either validates a dataset for prediction or throws a useful exception
    *
    * @param data the dataset to check
    * @throws EngineException if the dataset is missing required columns
    */
  protected[zalralio] def validate(data: TypedDataset): Unit = {
    // The comparison uses ColHead equality, so a column present under the right name but a
    // different type still counts as missing.
    val missingCols = header diff data.header
    if (missingCols.nonEmpty) throw new EngineException(s"Dataset is missing the required columns ${missingCols.map(_.name).mkString(",")}", true)
  }

  protected[zalralio] def reorderCols(
                                        data: TypedDataset,
                                        separateResponse: Boolean
                                      ): TypedDataset = {
    val useHeader =
      // When the response is not separated, the target column is kept and placed last.
      header ++
        (if (separateResponse) List()
        else data.header.filter(_.name == targetColumnName))

    val categoricHeader = useHeader.filter(_.dataType == DataTypeEnum.Categorical)
    val ordinalHeader = useHeader.filter(_.dataType == DataTypeEnum.Ordinal)
    val numericHeader = useHeader.filter(_.dataType == DataTypeEnum.Numeric)
    val dateHeader = useHeader.filter(_.dataType == DataTypeEnum.Date)

    // Each pair is (position in the model's order, position in the incoming data) within one data
    // type.
    val categoricRemapping = categoricHeader.map(h => categoricHeader.indexOf(h) -> data.categoricHeader.indexOf(h)).toArray
    val ordinalRemapping = ordinalHeader.map(h => ordinalHeader.indexOf(h) -> data.ordinalHeader.indexOf(h)).toArray
    val numericRemapping = numericHeader.map(h => numericHeader.indexOf(h) -> data.numericHeader.indexOf(h)).toArray
    val dateRemapping = dateHeader.map(h => dateHeader.indexOf(h) -> data.dateHeader.indexOf(h)).toArray
    val needsShuffle =
      // A length difference means extra columns are present, which forces a rebuild even if the
      // positions agree.
      useHeader.length != data.header.length ||
        categoricRemapping.exists(p => p._1 != p._2) ||
        ordinalRemapping.exists(p => p._1 != p._2) ||
        numericRemapping.exists(p => p._1 != p._2) ||
        dateRemapping.exists(p => p._1 != p._2)

    if (needsShuffle)
      new TypedDataset(data.data.mapPartitions(partition => {
        // Rebuilt rows drop any existing response and set it to Unknown.
        partition.map(row =>
          TypedRow(
            categoricRemapping.map(p => row.categorical(p._2)),
            ordinalRemapping.map(p => row.ordinal(p._2)),
            numericRemapping.map(p => row.numeric(p._2)),
            dateRemapping.map(p => row.date(p._2)),
            Response.Bool.Unknown
          )
        )
      }), (categoricRemapping.map(p => data.categoricHeader(p._2)) ++
        ordinalRemapping.map(p => data.ordinalHeader(p._2)) ++
        numericRemapping.map(p => data.numericHeader(p._2)) ++
        dateRemapping.map(p => data.dateHeader(p._2))).toList)
    else data
  }

  /**
    * Separates a dataset into its Xs and Ys
    *
    * @param data          the incoming dataset
    * @param targetColName the name of the target column
    * @throws EngineException if the dataset has no target column
    * @return TypedDataset with target column excluded and Data[Double] reponse vector, separated out
    */
  protected[zalralio] def extractResponse(
                                            data: TypedDataset,
                                            targetColName: String
                                          ): (TypedDataset, Option[Data[Double]]) = {
    val targetCol = data.header filter { col => col.name == targetColName }
    val targetColHead =
      try {
        // head on an empty match throws, which is turned into a clearer error. If several columns
        // share the name, the first is used.
        targetCol.head
      } catch {
        case _: Throwable => throw new EngineException(s"target column ${targetColName} is required", true)
      }

    (data.excludeColumns(List(targetColHead)),
      Some(data.excludeColumns(data.header filter {
        _ != targetColHead
      }).data.map(r => r.numeric.head)))
  }

  /**
    * Prepares data for Phase-1 predictions
    * It separates the response (y) values from the model data (X)
    * It reorders the features to the same order as they were presented in training
    * Blank numeric values are replaced by the midpoint of the known range for that feature,
    * values too far outside that range become NaN
    * Rows flagged as out of range are blanked out unless canGuess is set
    *
    * @param incomingData      raw incoming data with a column for each feature
    * @param separateResponse  should the response (y values) be separated from the incomingData
    *                          note that just the header needs to be present with no actually scored responses present
    * @param canGuess          whether rows flagged as out of range are still predicted
    * @throws EngineException if the dataset won't validate
    * @return the response if present, the prepared dataset and the out of range flags
    */
  protected[zalralio] def prepare(
                                    incomingData: TypedDataset,
                                    separateResponse: Boolean,
                                    canGuess: Boolean = false
                                  ): (Option[Data[Probability]], TypedDataset, Data[OutOfRange]) = {
    //separate the actuals (if present) from the predictors and set up predictors
    val hasResponse = incomingData.header.exists(_.name == targetColumnName)
    // A response is extracted only when it is present and separation was requested.
    val (dataWOResponse, response) = if (hasResponse && separateResponse) {
      extractResponse(incomingData, targetColumnName)
    } else (incomingData, None)
    validate(dataWOResponse)

    // Validation runs first, so every model column is known to exist when positions are looked up.
    val data = reorderCols(dataWOResponse, separateResponse)

    //identify the index of the target
    val targetIndex = data.header.indexWhere(_.name == targetColumnName)

    //remove any columns that are not required
    val dataWithRequiredColumns = data.filterColumns(h =>
      header.contains(h) || (!separateResponse && h.name == targetColumnName)
    )

    val quantified = NumericPredictor.quantifyOrdinals(Tag.of[CleanState.Cleaned](dataWithRequiredColumns), ordinalIntervals)

    //out of range prediction flags
    val idxRanges = rangeMap.filter(c => requiredColumns.contains(c._1)).map(c =>
      (dataWithRequiredColumns.numericHeader.indexOf(c._1), c._2)
    )
    // This is the width of each range, used to scale the tolerance.
    val delta = idxRanges.map(e => (e._1, e._2._2 - e._2._1))
    val outofRangeFlagsWithColumns = NumericPredictor.reportOutOfRange(quantified.unwrap, idxRanges, targetIndex)
    val filtered = new TypedDataset(quantified.unwrap.data.zip(outofRangeFlagsWithColumns).map { case (tr, outOfRange) =>
      // Unless canGuess is set, an out-of-range row keeps its place but loses every feature, so
      // the row count still matches the flags zipped later.
      if (!canGuess && outOfRange.isOutOfRange) TypedRow(
        tr.categorical.map(_ => outOfRangeValue), tr.ordinal.map(_ => outOfRangeValue), tr.numeric.map(_ => Double.NaN),
        tr.date.map(_ => Double.NaN), tr.response
      )
      else TypedRow(
        tr.categorical, tr.ordinal,
        tr.numeric.zipWithIndex.map(v => {
          // Blanks are checked before the tolerance test, so a blank gets the midpoint of its
          // range rather than NaN. For a range of 10 to 30 a blank becomes 20.
          if (
            idxRanges.nonEmpty && (v._1 == blankNumeric || v._1.isNaN)
          ) (idxRanges(v._2)._1 + idxRanges(v._2)._2) / 2
          else if (
            idxRanges.nonEmpty && (v._1 >= idxRanges(v._2)._2 + delta(v._2) * defaultNumericTolerance
              || v._1 <= idxRanges(v._2)._1 - delta(v._2) * defaultNumericTolerance)
          ) Double.NaN
          else if (v._1 == blankNumeric || v._1.isNaN) {
            // Without any ranges, blanks cannot be filled and stay NaN.
            Double.NaN
          }
          else v._1
        }),
        tr.date, tr.response
      )
    }, quantified.unwrap.header)
    (response, filtered, outofRangeFlagsWithColumns)
  }

  /**
    * Makes a prediction
    *
    * @param incomingData     raw incoming dataset
    *                         note that just the header needs to contain actuals
    * @throws EngineException if the data won't validate
    */
  override def predict(incomingData: TypedDataset, canGuess: Boolean): Data[NumericPrediction] = {
    val (response, filtered, outofRangeFlagsWithColumns) = prepare(incomingData, separateResponse = true, canGuess)
    preparedPredict(response, filtered, Some(outofRangeFlagsWithColumns))
  }

  def internalPredict(incomingData: TypedDataset, dataHasIndex: Boolean): (Option[Data[Numeric]], Data[NumericPrediction]) = {
    // No flags are passed on, so every prediction is reported as in range.
    val (response, filtered, _) = prepare(incomingData, separateResponse = true, dataHasIndex)
    (response, preparedPredict(response, filtered))
  }

  /**
    * Makes a prediction from prepared data
    *
    * @param response    response values if they were supplied with the raw data
    * @param filtered    TypedDataset that has been prepared with Xs
    * @param outOfRangeFlagsWithColumns out of range flags to attach to the predictions, if any
    * @throws EngineException if there aren't adequate rows to make a prediction
    */
  protected[zalralio] def preparedPredict(
                                            response: Option[Data[Numeric]],
                                            filtered: TypedDataset,
                                            outOfRangeFlagsWithColumns: Option[Data[OutOfRange]] = None
                                          ): Data[NumericPrediction] = {
    //make sure there's some data
    if (filtered.count == 0) throw new EngineException("Insufficient data to make a prediction", true)
    // Without population metrics, unseen categorical values become NaN.
    val percentPositive = populationMetrics.map(_.percentPositive)
    val allNumeric: Data[TypedRow] = mapToNumeric(filtered, eventScores, percentPositive)
    //adjust the data by means and std deviations
    val transformed: Data[IndexedSeq[Double]] = rescale(allNumeric, means, stdDevs, -1)

    //make the predictions
    val dataIndices = filtered.header.indices
    // Each partition is multiplied as one matrix. Empty partitions skip the matrix build entirely.
    val predictions = transformed.mapPartitions(partition => if (partition.hasNext) {
      // one row per record, with a leading 1.0 for the intercept
      val dataMatrix = DenseMatrix(partition.map(r => 1d +: dataIndices.map(i => r(i))).toArray: _*)
      // A varargs list of scalars builds a single-column matrix, so the product has one prediction
      // per row.
      val X = DenseMatrix(coeffs: _*)
      val initialPredictions: DenseMatrix[Double] = dataMatrix * X
      val corrected = if (correctorCoeffs.nonEmpty) {
        // The length of each degreeify row must equal correctorCoeffs.length for this product.
        val degreeified = DenseMatrix(initialPredictions.data.map(p => NumericPredictor.degreeify(p, 3)): _*)
        val correctedPredictions: DenseMatrix[Double] =
          degreeified * DenseMatrix(correctorCoeffs: _*)
        // The data of a single-column matrix is in row order, so predictions stay aligned with the
        // partition's rows.
        correctedPredictions.data.toIterator
      } else initialPredictions.data.toIterator

      // With logTransform the model works on the log scale, and exp returns predictions to the
      // target's units.
      if (logTransform) corrected.map(p => Math.exp(p)) else corrected
    } else Iterator.empty)

    // Extra outputs exist only when logTransform is set and a response was supplied. The zip
    // relies on responses and predictions having the same row order.
    val predictionsPlusAdditionalOutputs = response.withFilter(_ => logTransform).map(responses => responses.zip(predictions).map { case (target, prediction) =>
      val lnTarget = Math.log(target)
      val lnPrediction = Math.log(prediction)
      // The array order must match additionalColumns: lnTarget, lnPrediction, residual,
      // lnResidual, ResidualOfLns. Non-positive values give NaN or -Infinity, and an exact
      // prediction gives a lnResidual of -Infinity.
      prediction -> Array(lnTarget, lnPrediction, prediction - target, Math.log(Math.abs(prediction - target)), lnPrediction - lnTarget)
    })
    outOfRangeFlagsWithColumns match {
      case Some(e) =>
        predictionsPlusAdditionalOutputs.map(preds => preds.zip(e).map { case ((p1, p2), oor) =>
          NumericPrediction(Response.Numeric(p1), Some(p2), oor)
        }).getOrElse(
          predictions.zip(e).map { case (r, oor) =>
            NumericPrediction(Response.Numeric(r), None, oor)
          }
        )
      // Without flags, every prediction is reported as in range.
      case None =>
        predictionsPlusAdditionalOutputs.map(preds => preds.map { case (p1, p2) =>
          NumericPrediction(Response.Numeric(p1), Some(p2), OutOfRange(false, List.empty))
        }).getOrElse(
          predictions.map(r => NumericPrediction(Response.Numeric(r), None, OutOfRange(false, List.empty)))
        )
    }
  }
}

object Phase1Updated {

  /**
    * Replace categorical responses with numeric weights contained in the eventScores map
    *
    * @param data            the dataset to convert
    * @param eventScores     weights by column and value
    * @param percentPositive used to derive the weight of values missing from eventScores
    * @return rows with all values in the numeric array
    */
  def mapToNumeric(
                    data: TypedDataset,
                    eventScores: Map[ColHead, Map[Datum, Scores_2]],
                    percentPositive: Option[Double]
                  ): Data[TypedRow] = {
    val categoricIndices = data.categoricHeader.indices
    val ordinalIndices = data.ordinalHeader.indices
    // This is the log2 odds of the positive rate, used for unseen categories. For example 0.2
    // gives log2(0.25) = -2. A rate of 0 or 1 gives an infinite weight, and None leaves unseen
    // values NaN.
    val missingCategoricWeights = percentPositive.map(e => Math.log(e / (1 - e)) / Math.log(2))
    val catScoresByIndex = categoricIndices.map(index => {
      // This throws if a categorical or ordinal column has no entry in eventScores.
      index -> eventScores(data.categoricHeader(index))
    }).toArray.sortBy(_._1)
    val ordScoresByIndex = ordinalIndices.map(index => {
      index -> eventScores(data.ordinalHeader(index))
    }).toArray.sortBy(_._1)
    data.data.mapPartitions(partition => partition.map(tr => {
      TypedRow(
        categorical = Array.empty, ordinal = Array.empty,
        numeric = (categoricIndices.map(i => {
          catScoresByIndex(i)._2
            .get(tr.categorical(i)).map(_.weight)
            .getOrElse(missingCategoricWeights.getOrElse(Double.NaN))
        }) ++ ordinalIndices.map(i => {
          ordScoresByIndex(i)._2
            .get(tr.ordinal(i)).map(_.weight)
            .getOrElse(missingCategoricWeights.getOrElse(Double.NaN))
        }) ++ tr.numeric ++ tr.date).toArray,
        date = Array.empty,
        response = tr.response
      )
    }))
  }

  /**
    * Rescale the data using the supplied means and standard deviations
    *
    * @param data        the numeric data to be rescaled
    * @param means       vector means by column
    * @param stdDevs     vector standard deviations by column
    * @param targetIndex index of the target variable
    * @return
    */
  def rescale(data: Data[TypedRow], means: Array[Numeric], stdDevs: Array[Double],
              targetIndex: Int): Data[IndexedSeq[Numeric]] =
    // A column with a near-zero standard deviation maps to 0.0 instead of dividing by almost
    // nothing. For example, value 7 with mean 5 and standard deviation 2 gives 1.0.
    data.mapPartitions(partition => partition.map(r => r.numeric.indices.map { i =>
      if (i == targetIndex) r.numeric(i)
      else if (stdDevs(i) < 1e-12) 0.0
      else (r.numeric(i) - means(i)) / stdDevs(i)
    }))

}

/**
  * Represents a least squares model
  * Provides an interface for storing model parameters, usually coefficients
  * It also provides a quality score
  *
  * @param coeffs  the model coefficients
  * @param quality the quality score of the model
  */
case class LSMPredictor(coeffs: Array[Double], quality: Double) extends Serializable {
  val indices: Range = coeffs.indices

  /**
   * zip stops at the shorter array, so extra values or coefficients are ignored.
   */
  def apply(vals: Array[Numeric]): Double = coeffs.zip(vals).map(p => p._1 * p._2).sum
}
