/*
 * Turns a trained binary model into predictions for a dataset. Input is first checked for the
 * required columns, and ID data is gathered if needed. Columns then pass through 2D merges and
 * interval quantification, and the configured column merges are applied in rounds. Each row is
 * labelled either by comparing an event-score total with the optimal threshold or, when no event
 * scores exist, from the single merged column left. Each entry point stores the canGuess flag on
 * the instance before the pipeline reads it. Each call builds its own IntermediateObjects, which
 * carry merge contributors from merge to scoring and, when collectData is set, gather extra
 * columns for inspection.
 */
package com.zalralio.predictor.predictors

import com.zalralio.predictor._
import com.zalralio.predictor.Datum.Info
import com.zalralio.predictor.Response.Bool
import com.zalralio.predictor.looping.ImprovementResult
import com.zalralio.predictor.looping.ImprovementResult._
import com.zalralio.predictor.math.Geometry.PolygonWithHoles
import com.zalralio.rddlike.Data
import com.zalralio.predictor.PredictorSerializer._
import com.zalralio.predictor.FromEngine._

/**
 * Holds the trained model state; getResources packs the six scalar settings into AppSettings and
 * passes the remaining fields through unchanged.
 */
case class PredictorImplv02 (
                      quantificationIntervals: IntervalMap,
                      ordinalIntervals: OrdinalIntervalMap,
                      merges: List[Merge],
                      eventScores: Map[ColHead, Map[Datum, Weight]],
                      primordialEvents: Map[ColHead, Map[Datum, Weight]],
                      optimalThreshold: Double,
                      stableSelectionHeader: List[ColHead],
                      pw: Weight,
                      ppos: Probability,
                      trainingRowCount: Long,
                      z: Double,
                      ranges: RangeMap,
                      categoryMapParam: CategoryMap,
                      ordinalMap: Map[ColHead, Map[Ordinality, SValue]],
                      keepBlankTargetRowsParam: Boolean,
                      improvementResults: List[ImprovementResult]
                    ) extends Predictor {

  /**
   * Argument order must match the BinaryPredictorResources_v02 constructor, because the fields are
   * passed by position.
   */
  override protected[zalralio] def getResources: PredictorResources = new BinaryPredictorResources_v02(
    quantificationIntervals,
    ordinalIntervals,
    merges,
    eventScores,
    primordialEvents,
    AppSettings(optimalThreshold, stableSelectionHeader, pw, ppos, trainingRowCount, z),
    ranges,
    categoryMapParam,
    ordinalMap,
    keepBlankTargetRowsParam,
    improvementResults
  )

  /**
   * These are lazy, so the interval maps are converted only when quantify asks for category labels
   * while collecting data.
   */
  lazy val numericIntervalMapMap = quantificationIntervals.toIntervalMapMap
  lazy val ordinalIntervalMapMap = ordinalIntervals.toIntervalMapMap

  override def categoryMap = categoryMapParam
  override def requiredColumns = stableSelectionHeader

  /**
   * Every predict entry point overwrites this before the pipeline runs, and it keeps its last
   * value between calls. Methods copy it into a local val before mapping, so their closures
   * capture only the Boolean and not the whole predictor.
   */
  var canGuess = true

  /**
   * Runs the full pipeline and returns the quantification info paired with the predictions; the
   * intermediate objects are dropped.
   */
  override def predict(data: TypedDataset, idMap: Option[Map[Datum, SValue]], canGuess: Boolean, hasResponse: Boolean, idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]]) = {
    this.canGuess = canGuess
    val evaluation = doPredict(data, idMap, hasResponse, idFormat, rawData)

    evaluation.quantificationInfo -> evaluation.predictions
  }

  /**
   * Same as the Boolean overload, except that the ResponseInfo also passes the blank-target row
   * count on to the confusion matrix.
   */
  override def predict(data: TypedDataset, idMap: Option[Map[Datum, SValue]], canGuess: Boolean, responseInfo: ResponseInfo, idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]]) = {
    this.canGuess = canGuess
    val evaluation = doPredict(data, idMap, responseInfo, idFormat, rawData)

    evaluation.quantificationInfo -> evaluation.predictions
  }

  /**
   * Already-quantified input skips the ID handling, quantify and evaluation steps, and no
   * confusion matrix is computed.
   */
  override def predict(data: QuantifiedData, canGuess: Boolean, hasResponse: Boolean) = {
    this.canGuess = canGuess
    doPredictQuantified(data, hasResponse)
  }

  /**
   * Analysis never attaches IDs or raw rows, and it returns the whole Evaluation, including the
   * intermediate objects.
   */
  override def analyze(data: TypedDataset, idMap: Option[Map[Datum, SValue]], hasResponse: Boolean): Evaluation = doPredict(data, idMap, hasResponse, IdFormat.NoId, None)

  /**
   * Steps run in a fixed order: prepare, quantify, then merge and score, then evaluate. Each step
   * reads columns or contributors that the step before it wrote into obs.
   */
  private def doPredict(data: TypedDataset, idMap: Option[Map[Datum, SValue]], hasResponse: Boolean, idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]]): Evaluation = {
    val obs = new IntermediateObjects

    val (filteredData, idData) = prepare(data, idMap, idFormat, rawData, obs)

    // Collection starts from the unfiltered input rather than filteredData; later steps append
    // quantified, merged, score and prediction columns to it.
    if(collectData) {
      obs.collectedDataRDD = data
      obs.collectedDataCategoryMap = categoryMap
    }

    val (quantificationInfo, quantified) = quantify(filteredData, obs)
    val predictions = proceedWithQuantifiedData(quantified, obs, idFormat, idData)
    val (preds, intermediateObjects) = correctAndEvaluate(data, idMap, predictions, obs, hasResponse)
    Evaluation(preds, intermediateObjects, quantificationInfo)
  }

  /**
   * Mirrors the doPredict above; only the evaluation step differs, because it receives the
   * ResponseInfo.
   */
  private def doPredict(data: TypedDataset, idMap: Option[Map[Datum, SValue]], responseInfo: ResponseInfo, idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]]): Evaluation = {
    val obs = new IntermediateObjects

    val (filteredData, idData) = prepare(data, idMap, idFormat, rawData, obs)

    if(collectData) {
      obs.collectedDataRDD = data
      obs.collectedDataCategoryMap = categoryMap
    }

    val (quantificationInfo, quantified) = quantify(filteredData, obs)

    val predictions = proceedWithQuantifiedData(quantified, obs, idFormat, idData)
    val (preds, intermediateObjects) = correctAndEvaluate(data, idMap, predictions, obs, responseInfo)
    Evaluation(preds, intermediateObjects, quantificationInfo)
  }

  /**
   * Only column filtering and the merge-and-score stage run here, without IDs.
   */
  private def doPredictQuantified(data: QuantifiedData, hasResponse: Boolean) = {
    val obs = new IntermediateObjects

    val filteredData = prepareQuantified(data, obs)

    proceedWithQuantifiedData(filteredData, obs, IdFormat.NoId, None)
  }

  /**
   * Attaches IDs by zipping, so idData must hold rows in the same order and partitioning as the
   * predictions. IdLookup stores the first value of each ID row as uid, and RowIsId stores the
   * whole raw row. If idData is None for either format, an exception is thrown.
   */
  def resolveIds(predictions: Data[BinaryPrediction], idFormat: IdFormat.Value, idData: Option[Data[Array[SValue]]]): Data[BinaryPrediction] = {
    idFormat match {
      case IdFormat.NoId => predictions
      case IdFormat.IdLookup => {
        val ids = idData.getOrElse(throw new EngineException("id data not found"))

        ids.zip(predictions).mapPartitions {part =>
          part.map(p => p._2.copy(uid = Some(p._1(0))))
        }
      }
      case IdFormat.RowIsId => {
        val ids = idData.getOrElse(throw new EngineException("id data not found"))

        ids.zip(predictions).mapPartitions {part =>
          part.map(p => p._2.copy(row = Some(p._1)))
        }
      }
    }
  }

  /**
   * Applies all merges, then picks a scoring route: event scores give a thresholded score, and
   * otherwise the single remaining merged column is read directly as the response.
   */
  private def proceedWithQuantifiedData(quantified: QuantifiedData, obs: IntermediateObjects, idFormat: IdFormat.Value, idData: Option[Data[Array[SValue]]]): Data[BinaryPrediction] = {
    val (mergedRdd, mergedHeader) = merge(quantified, obs)

    // Concatenates every cell's contributor list per row; predictWithScores later zips these back
    // onto the rows by position.
    obs.mergeContributors = Some(
      mergedRdd.map(_.row.map(_.contributors).reduce(_ ++ _))
    )

    // A null or empty eventScores map selects the fallback route below, which needs exactly one
    // merged column.
    if (eventScores != null && !eventScores.isEmpty){
      val rowScores = calcRowScores(mergedRdd, mergedHeader, eventScores, pw)

      // When collecting, each row's score is appended as a numeric column.
      if(collectData) { // score column
        val scores = rowScores.map(row => Array[Double](row.score))
        val scoreHead = ColHead(Consts.scoreColName, DataTypeEnum.Numeric)
        scoreHead.origin = DataOrigin.Errata
        obs.collectedDataRDD = obs.collectedDataRDD.addNumericColumns(scores, List(scoreHead))
      }

      // Positive predictions list their strongest supporting weights first. Negative ones are
      // sorted ascending before 2D contributors are split, and flatMap keeps the two halves next
      // to each other in that order.
      val predictions = predictWithScores(rowScores, mergedHeader, idFormat, idData, obs).map { p =>
        if (p.response == Response.Bool.Positive.value)
          p.copy(contributors = resolve2dContributors(p.contributors).sortBy(-_.weight))
        else
          p.copy(contributors = resolve2dContributors(p.contributors.sortBy(_.weight)))
      }
      resolveIds(predictions, idFormat, idData)
    }
    else {
      // The fallback reads only row(0), so the merges must have folded all columns into one.
      if (mergedHeader.length != 1)
        throw new EngineException(s"Wrong column count in merge result, expected 1 column in merged header: $mergedHeader")

      // Copied into locals so the closure below captures plain values rather than this.
      val localPpos = ppos
      val localTrainingRowCount = trainingRowCount
      val localCanGuess = canGuess

      val predictions = mergedRdd.map(row => {
        // w is the mean contributor weight, or 0.0 when the cell has no contributors.
        val w =
          if(row(0).contributors.nonEmpty)
            row(0).contributors.map(_.weight).sum / row(0).contributors.length
          else
            0.0

        // A base-2 logistic: w=0 gives p=0.5, and w=1 gives p=2/3≈0.667.
        val p =
          Math.pow(2, w) / (1 + Math.pow(2, w))

        // d measures how far the implied probability moves from the positive prior ppos.
        val d = Math.abs(p - localPpos)

        // When guessing is disallowed, an out-of-range value yields Unknown with no confidence.
        val canPredict = localCanGuess || row(0).value != Consts.outOfRangeValue

        BinaryPrediction(
          None,
          None,
          response =
            if (canPredict)
              row(0).value
            else
              Response.Bool.Unknown.value,
          confidence =
            if (canPredict)
              Some(
                d /
                  (d + Math.sqrt(
                    (
                      if (p > localPpos)
                        1 - localPpos
                      else
                        localPpos
                      ) /
                      localTrainingRowCount
                  ))
              )
            else
              None,
          contributors = row(0).contributors.sortBy(-_.weight),
          outOfRange = row.row.exists(_.isOutOfRange),
          newCombination = row.row.exists(_.newCombination)
        )
      }
      ).map { p =>
        // Here both branches sort before splitting 2D contributors. Positive rows sort descending
        // and negative rows ascending.
        if (p.response == Response.Bool.Positive.value)
          p.copy(contributors = resolve2dContributors(p.contributors.sortBy(-_.weight)))
        else
          p.copy(contributors = resolve2dContributors(p.contributors.sortBy(_.weight)))
      }

      resolveIds(predictions, idFormat, idData)
    }
  }

  /**
   * Appends the predicted response as a categorical column. When a response is present, each
   * prediction is zipped with its actual response to build lastConfusionMatrix_A, and the
   * predictions are then returned unchanged.
   */
  private def correctAndEvaluate(data: TypedDataset,
                                 idMap: Option[Map[Datum, SValue]],
                                 predictions: Data[BinaryPrediction],
                                 obs: IntermediateObjects,
                                 hasResponse: Boolean) = {
    // collect the predictions
    if(collectData) { // prediction column
      val justPrediction = predictions.map(r => Array[Datum](r.response))
      val predictionHead = ColHead(Consts.predictionColName, DataTypeEnum.Categorical)
      predictionHead.origin = DataOrigin.Errata
      obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(justPrediction, List(predictionHead))
    }

    // evaluate the model
    var corrected: Option[Data[(BinaryPrediction, Bool)]] = None
    if(hasResponse) {
      corrected = Some(predictions.zip(data.data.map(row => row.response)))
      lastConfusionMatrix_A = Predictor.getConfusionMatrix(corrected.get, None)
    }

    (corrected.map(_.map(_._1)).getOrElse(predictions), obs)
  }

  /**
   * Same as the Boolean overload, except that the confusion matrix also receives the blank target
   * row count from responseInfo.
   */
  private def correctAndEvaluate(data: TypedDataset,
                                 idMap: Option[Map[Datum, SValue]],
                                 predictions: Data[BinaryPrediction],
                                 obs: IntermediateObjects,
                                 responseInfo: ResponseInfo) = {
    // collect the predictions
    if(collectData) { // prediction column
      val justPrediction = predictions.map(r => Array[Datum](r.response))
      val predictionHead = ColHead(Consts.predictionColName, DataTypeEnum.Categorical)
      predictionHead.origin = DataOrigin.Errata
      obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(justPrediction, List(predictionHead))
    }

    // evaluate the model
    var corrected: Option[Data[(BinaryPrediction, Bool)]] = None
    if(responseInfo.hasResponse) {
      corrected = Some(predictions.zip(data.data.map(row => row.response)))
      lastConfusionMatrix_A = Predictor.getConfusionMatrix(corrected.get, responseInfo.blankTargetRowCount)
    }

    (corrected.map(_.map(_._1)).getOrElse(predictions), obs)
  }

  /**
   * Labels each row by its score, attaches contributions from unmerged event columns and from
   * merges, then derives a confidence from the mean contribution weight.
   */
  private def predictWithScores(rowScores: Data[RowScoreWithAccounting],
                                header: List[ColHead],
                               idFormat: IdFormat.Value,
                                idData: Option[Data[Array[SValue]]],
                                obs: IntermediateObjects) = {

    val localCanGuess = canGuess
    val localOptimalThreshold = optimalThreshold
    val basePredictions = rowScores.map{rs =>
      // A row becomes Unknown only when guessing is off and the row is out of range or a new
      // combination. Otherwise the comparison is strict, so a score equal to the threshold is
      // Negative.
      BasePrediction(
        rs.values,
        if (!localCanGuess && (rs.outOfRange || rs.newCombination))
          Bool.Unknown
        else if (rs.score > localOptimalThreshold)
          Bool.Positive
        else
          Bool.Negative,
        outOfRange = rs.outOfRange,
        rs.newCombination
      )
    }

    // influence tracking
    val baseEventColIndexes = header.indices.filter{
      // Selects the columns still in the header that are primordial events, meaning columns that
      // no merge consumed.
      i => primordialEvents.contains(header(i))
    }.toList

    val localEventScores = eventScores
    val localPw = pw

    val predictionWithKeyInfluencers =
      basePredictions.map{r =>
        // Each such column contributes its event score for the row's value, and pw when the value
        // has no score.
        PredictionWithKeyInfluencers(
          r.values,
          r.prediction,
          r.outOfRange,
          baseEventColIndexes.flatMap{i => List(
            Contribution(header(i).name, localEventScores(header(i)).getOrElse(r.values(i), localPw))
          )},
          r.newCombination
        )
      }

    // Relies on merge having set mergeContributors for this call, with rows in the same order;
    // without it, sys.error fails the job.
    val zippedWithAccounting = predictionWithKeyInfluencers.zip(obs.mergeContributors.getOrElse(sys.error("mergeContributors should exist"))).map{
      case (r, contributors) => {
        r.copy(contributors = r.contributors ++ contributors)
      }
    }

    val localPpos = ppos
    val localTrainingRowCount = trainingRowCount

    // confidence from the mean contribution weight
    val predictions = zippedWithAccounting.map{ row =>
      // Uses the same confidence formula as the fallback route. For example, with ppos=0.5, w=1
      // and 100 training rows, p≈0.667, d≈0.167 and sqrt(0.5/100)≈0.071, which gives a confidence
      // of about 0.70.
      val c =
        if(row.contributors.isEmpty || row.prediction == Bool.Unknown)
          None
        else {
          val w = row.contributors.map(_.weight).sum / row.contributors.length

          val p =
            Math.pow(2, w) / (1 + Math.pow(2, w))

          val d = Math.abs(p - localPpos)

          Some(
            d /
              (d + Math.sqrt(
                (
                  if (p > localPpos)
                    1 - localPpos
                  else
                    localPpos
                  ) /
                  localTrainingRowCount
              ))
          )
        }

      // uid and row stay None here; resolveIds fills them in according to idFormat.
      BinaryPrediction(None, None,
        row.prediction.value,
        c,
        row.contributors,
        row.outOfRange,
        newCombination = row.newCombination
      )
    }

    resolveIds(predictions, idFormat, idData)
  }

  /**
   * Lines up the score maps with the header, so array slot i belongs to column i. A column with no
   * scores gets an empty map.
   */
  private def calcRowScores(data: Data[AccountedRow],
                            header: List[ColHead],
                            eventScores: Map[ColHead, Map[Datum, Weight]],
                            pw: Double) = {
    val orderedScores = header.indices.map {
      i => eventScores.getOrElse(header(i), Map.empty[Datum, Weight])
    }.toArray

    val headerLength = header.length

    data.map(new AccountedRowScorer(headerLength, orderedScores, pw))
  }

  /**
   * Applies merges in rounds. Each round takes every pending merge whose two inputs are both in
   * the current header. For example, with A+B→AB and AB+C→ABC, round one turns [A,B,C] into [C,AB]
   * and round two into [ABC]. Rows start with empty contributor lists and both flags false.
   */
  private def merge(data: QuantifiedData, obs: IntermediateObjects): (Data[AccountedRow], List[ColHead]) = {
    var mergesLeft = merges

    var mergedRdd: Data[AccountedRow] =
      data.data.map(r => AccountedRow(r.row.map(c => AccountedValue(c, List(), isOutOfRange = false, newCombination = false)), r.response))

    var curHeader: List[ColHead] = data.header

    while (mergesLeft.nonEmpty) {
      val mergesToApply = mergesLeft.filter(m => curHeader.contains(m.col1) && curHeader.contains(m.col2))

      // Pending merges with no applicable member can never finish, so the loop stops with an error
      // instead of spinning.
      if (mergesToApply.isEmpty)
        throw new EngineException("could not find an executable merge")

      // Both indexOf calls find their column, because the filter above kept only merges whose two
      // inputs are present.
      val mergesWithIndices = mergesToApply.map(m => (m, curHeader.indexOf(m.col1), curHeader.indexOf(m.col2)))

      val mergedColIndexes = mergesWithIndices.flatMap{case (_, col1Idx, col2Idx) =>
        List(col1Idx, col2Idx)
      }

      val keptIndexes: List[Int] = {
        curHeader.indices.filter{h =>
          !mergedColIndexes.contains(h)
        }.toList
      }

      val localPrimordialEvents = primordialEvents
      val localPw = pw
      val localCanGuess = canGuess
      // The header built below assumes each merged row holds its kept columns first, followed by
      // one cell per merge in mergesToApply order.
      mergedRdd = mergedRdd.map(mergeRowWithAccounting(_, keptIndexes, mergesWithIndices, localPrimordialEvents, localPw, localCanGuess))

      // remove the merged columns and add the merged merges
      curHeader = keptIndexes.map(curHeader(_)) ++ mergesToApply.map(_.name)

      if(collectData) {
        val localHeader: List[ColHead] = curHeader

        // When collecting, the new merged values are appended under names of the form
        // name=col1+col2.
        var mergesOnly = mergedRdd.map(row =>
          mergesToApply.map(m => row(localHeader.indexOf(m.name)).value).toArray
        )

        if(collectData) {
          obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(
            mergesOnly,
            mergesToApply.map{m =>
              val newHead = ColHead(s"${m.name.name}=${m.col1.name}+${m.col2.name}", DataTypeEnum.Categorical)
              newHead.origin = DataOrigin.Merge
              newHead
            }
          )
        }
      }

      // Removes this round's merges; the loop ends once none are left.
      mergesLeft = mergesLeft diff mergesToApply
    }

    (mergedRdd, curHeader)
  }

  /**
   * Applies 2D merges first, then interval quantification. Quantification is skipped when
   * quantificationIntervals is null or the data is already quantified, and then the data is only
   * converted and no info is returned.
   */
  private def quantify(originalData: TypedDataset, obs: IntermediateObjects): (List[Info], QuantifiedData) = {
    val data =
      if(twoDMerges.nonEmpty)
        twoDQuantify(originalData, twoDMerges, ranges)
      else
        originalData

    if (quantificationIntervals != null && !dataAlreadyQuantified) {
      // Range keys are turned into column indexes of the header after 2D merges; a key missing
      // from that header gives -1.
      val idxRanges = ranges.map{range =>
        val idx = data.header.indexOf(range._1)
        (idx, range._2)
      }

      val newData =
        // With no numeric, ordinal or date column there is nothing to bin, so the data is only
        // converted.
        if(data.numericHeader.nonEmpty || data.ordinalHeader.nonEmpty || data.dateHeader.nonEmpty) {
          val (newData, quantificationInfo) = FromEngine.quantify(data, quantificationIntervals, ordinalIntervals, Some(idxRanges), true)

          // For each column type, the quantified values are copied into new categorical columns
          // named Q:<name>. Their labels come from the interval maps; date columns take theirs
          // from the numeric map.
          if (collectData) {
            if(data.ordinalHeader.nonEmpty) {
              val ordinalIndices = data.ordinalHeader.map(data.header.indexOf(_)).toArray
              val ordinalOnly = newData.data.map(r => ordinalIndices.map(idx => r.row(idx)))
              val header = data.ordinalHeader.map{h =>
                val newHead = ColHead("Q:" + h.name, DataTypeEnum.Categorical)
                newHead.origin = DataOrigin.Quantification
                newHead -> h
              }

              obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(ordinalOnly, header.map(_._1))
              obs.collectedDataCategoryMap = header.foldLeft(obs.collectedDataCategoryMap){case(catMap, (newHead, oldHead)) =>
                catMap + (newHead -> ordinalIntervalMapMap(oldHead).map{p =>
                  (p._1, p._2.toString)
                })
              }
            }

            if(data.numericHeader.nonEmpty) {
              val numericIndices = data.numericHeader.map(data.header.indexOf(_)).toArray
              val numericOnly = newData.data.map(r => numericIndices.map(idx => r.row(idx)))
              val header = data.numericHeader.map{h =>
                val newHead = ColHead("Q:" + h.name, DataTypeEnum.Categorical)
                newHead.origin = DataOrigin.Quantification
                newHead -> h
              }

              obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(numericOnly, header.map(_._1))
              obs.collectedDataCategoryMap = header.foldLeft(obs.collectedDataCategoryMap){case(catMap, (newHead, oldHead)) =>
                catMap + (newHead -> numericIntervalMapMap(oldHead).map{p =>
                  (p._1, p._2.toString)
                })
              }
            }

            if(data.dateHeader.nonEmpty) {
              val dateIndices = data.dateHeader.map(data.header.indexOf(_)).toArray
              val dateOnly = newData.data.map(r => dateIndices.map(idx => r.row(idx)))
              val header = data.dateHeader.map{h =>
                val newHead = ColHead("Q:" + h.name, DataTypeEnum.Categorical)
                newHead.origin = DataOrigin.Quantification
                newHead -> h
              }

              obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(dateOnly, header.map(_._1))
              obs.collectedDataCategoryMap = header.foldLeft(obs.collectedDataCategoryMap){case(catMap, (newHead, oldHead)) =>
                catMap + (newHead -> numericIntervalMapMap(oldHead).map{p =>
                  (p._1, p._2.toString)
                })
              }
            }
          }

          (
            quantificationInfo
              .map{_.map{
                // Out-of-range info is resolved against the dataset through fromData; every other
                // info passes through as it is.
                case info: Info.OutOfRangeAtIndex =>
                  info.fromData(data)
                case anyOtherInfo =>
                  anyOtherInfo
              }}
              .getOrElse(Datum.noInfo),

            newData
          )
        } else {
          (Datum.noInfo, data.toQuantifiedData)
        }

      newData
    } else {
      (Datum.noInfo, data.toQuantifiedData)
    }
  }

  /**
   * Keeps only the required columns; validate throws first if any of them is absent.
   */
  private def prepare(data: TypedDataset, idMap: Option[Map[Datum, SValue]], idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]], obs: IntermediateObjects): (TypedDataset, Option[Data[Array[SValue]]]) = {
    val (keepColumns, idData) = validate(Left(data), idMap, idFormat, rawData, obs)
    val removeColumns = data.header.filter(h => !keepColumns.contains(h))
    (data.excludeColumns(removeColumns), idData)
  }

  private def prepareQuantified(data: QuantifiedData, obs: IntermediateObjects) = {
    val (keepColumns, _) = validate(Right(data), None, IdFormat.NoId, None, obs)
    val removeColumns = data.header.filter(h => !keepColumns.contains(h))
    data.excludeColumns(removeColumns)
  }

  /**
   * Gathers ID data according to idFormat and records the ID column in obs. It returns the
   * required columns, in stableSelectionHeader order, and fails listing every missing one.
   */
  private def validate(data: Either[TypedDataset, QuantifiedData], idMap: Option[Map[Datum, SValue]], idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]], obs: IntermediateObjects): (List[ColHead], Option[Data[Array[SValue]]]) = {
    val header =
      data match {
        case Left(data) => data.header
        case Right(data) => data.header
      }
    val (idData, uid) = {
      idFormat match {
        case IdFormat.NoId => (None, None)
        case IdFormat.IdLookup => {
          // Needs both a recognisable ID column and an idMap. Each row's ID value is looked up in
          // idmap, so a value with no key in the map throws.
          val uid = PredictorStuff.identifyUidColumn(header).getOrElse(throw new EngineException("Prediction dataset is required to have a unique identifier", true))
          val idmap = idMap.getOrElse(throw new EngineException("Prediction dataset is required to have a unique identifier", true))
          val ids =
            data match {
              case Left(data) => data.filterColumns(List(uid)).data.mapPartitions(_.map(r => Array[SValue](idmap(r.categorical(0)))))
              case Right(data) => data.filterColumns(List(uid)).data.mapPartitions(_.map(r => Array[SValue](idmap(r(0)))))
            }
          (Some(ids), Some(uid))
        }
        // Raw rows pass straight through, even when None; resolveIds then reports the missing
        // data.
        case IdFormat.RowIsId => (rawData, None)
      }
    }

    // Recorded even when it is None, so obs always reflects the current call.
    obs.predictionUID = uid

    val keepColumns = stableSelectionHeader.filter(header.contains(_))
    val missing = stableSelectionHeader.filter(!keepColumns.contains(_))

    if(missing.nonEmpty) throw new EngineException("Prediction dataset missing required columns: " + missing.map(_.name).mkString(","), true)

    (keepColumns, idData)
  }

  /**
   * Checks that every row has exactly as many cells as the header. A NullPointerException is
   * turned into a message: a zero-length file is reported by its size, and anything else as an
   * undefined header.
   */
  private def validateData(header: List[ColName],
                           scalaData: Array[Array[Contributor]],
                           fileName: String,
                           fileNames: Array[String]): Unit = {
    try {
      val actualCols = header.length

      for {
        i <- scalaData.indices
      } {
        val foundCols = scalaData(i).length
        if (actualCols != foundCols) {
          throw new EngineException(s"Bad data for predicting with dataset $fileName, file ${fileNames.indexOf(fileName)+1} of ${fileNames.length}. ${header.length} columns expected and ${scalaData(i).length} found.", true)
        }
      }
    } catch {
      case npe: NullPointerException => {
        val thisFile = new java.io.File(fileName)
        val fileSize = thisFile.length()
        if (fileSize == 0){
          throw new EngineException(s"File size $fileSize bytes for $fileName", true)
        } else {
          throw new EngineException("The header is not defined", true)
        }

      }
    }
  }

  // splits a 2D merge contribution evenly between its two source columns
  private def resolve2dContributors(contributions: List[Contribution]): List[Contribution] = {
    // A contribution named after a 2D merge is split evenly between that merge's two source
    // columns, so 0.8 becomes 0.4 and 0.4. After that, only names of original selected columns are
    // kept, which drops derived column names.
    contributions.flatMap(c => {
      val twoDIdx = twoDMerges.indexWhere(_.name.name == c.contributor)

      if(twoDIdx != -1)
        List(
          Contribution(twoDMerges(twoDIdx).col1.name, c.weight/2),
          Contribution(twoDMerges(twoDIdx).col2.name, c.weight/2)
        )
      else
        List(c)
    }).filter(onlyOriginalColumns contains _.contributor)
  }

  /**
   * Holds the names of the selected columns whose origin is Original; only these can appear as
   * contributors in output.
   */
  lazy val onlyOriginalColumns = stableSelectionHeader.filter(_.origin == DataOrigin.Original).map(_.name)
  /**
   * Puts the 2D merges into a single with-holes form by wrapping each shape, and ignores every
   * other improvement result.
   */
  lazy val twoDMerges = improvementResults.collect{
    case TwoDMerge(col1, col2, shape, name) =>
      TwoDMergeWithHoles(col1, col2, shape.map(im => PolygonWithHoles(im)), name)
    case m: TwoDMergeWithHoles => m
  }
}

/////// RESULTS

case class BasePrediction(values: Array[Datum], prediction: Bool, outOfRange: Boolean, newCombination: Boolean)

/**
 * A BasePrediction that also carries its list of contributions, before the confidence is computed.
 */
case class PredictionWithKeyInfluencers(values: Array[Datum],
                                        prediction: Bool,
                                        outOfRange: Boolean,
                                        contributors: List[Contribution],
                                        newCombination: Boolean)
