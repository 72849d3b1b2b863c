/*
 * Predicts a binary response for every row of a dataset from a loaded model. `predict` first
 * stores the `canGuess` flag on the instance, then `doPredict` runs four steps in order: `prepare`
 * validates the columns and keeps only the required ones, `quantify` turns numeric, ordinal and
 * date values into interval categories, `merge` applies the model's column merges round by round,
 * and scoring turns each row into a `BinaryPrediction`. Scoring goes one of two ways: through
 * `eventScores` and `optimalIntervals` when event scores exist, or directly from a single merged
 * column when they do not. When `collectData` is set, each step appends diagnostic columns to the
 * shared `IntermediateObjects`. When responses are present, the predictions are paired with the
 * actual values to record a confusion matrix.
 */
package com.zalralio.predictor.predictors

import java.io.File

import com.zalralio.rddlike.Data

import com.zalralio.predictor.FromEngine
import com.zalralio.predictor.PredictorStuff
import com.zalralio.predictor.Response.Bool
import com.zalralio.predictor.Response.Bool.Positive
import com.zalralio.predictor.Response.Bool.Unknown
import com.zalralio.predictor.Consts
import com.zalralio.predictor.Datum.Info
import com.zalralio.predictor.FromEngine.AccountedRowScorer
import com.zalralio.predictor.IdFormat
import com.zalralio.predictor.TypedDataset
import com.zalralio.predictor.looping.ImprovementResult.TwoDMerge
import com.zalralio.predictor.looping.ImprovementResult.TwoDMergeWithHoles
import com.zalralio.predictor.math.Geometry.PolygonWithHoles
import com.zalralio.predictor.AccountedRow
import com.zalralio.predictor.AccountedValue
import com.zalralio.predictor.AppSettings
import com.zalralio.predictor.BinaryPrediction
import com.zalralio.predictor.CategoryMap
import com.zalralio.predictor.Contribution
import com.zalralio.predictor.Contributor
import com.zalralio.predictor.Datum
import com.zalralio.predictor.IntermediateObjects
import com.zalralio.predictor.DataOrigin
import com.zalralio.predictor.DataTypeEnum
import com.zalralio.predictor.Evaluation
import com.zalralio.predictor.Predictor
import com.zalralio.predictor.PredictorSerializer
import com.zalralio.predictor.ColHead
import com.zalralio.predictor.QuantificationInterval2
import com.zalralio.predictor.QuantifiedData
import com.zalralio.predictor.Response
import com.zalralio.predictor.ResponseInfo
import com.zalralio.predictor.SValue
import com.zalralio.predictor.EngineException
import com.zalralio.predictor.IntervalMap
import com.zalralio.predictor.IntervalMapMap
import com.zalralio.predictor.IntervalMapOps
import com.zalralio.predictor.Merge
import com.zalralio.predictor.Numeric
import com.zalralio.predictor.Ordinality
import com.zalralio.predictor.OrdinalIntervalMap
import com.zalralio.predictor.OrdinalIntervalMapMap
import com.zalralio.predictor.OrdinalIntervalMapOps
import com.zalralio.predictor.Probability
import com.zalralio.predictor.RangeMap
import com.zalralio.predictor.Weight
import com.zalralio.predictor.looping.ImprovementResult
import com.zalralio.predictor.ColName

/**
 * Holds the fitted model. `getResources` hands these fields back for serialization. `ppos` and
 * `trainingRowCount` feed the confidence formula. `pw` is the fallback weight for values that have
 * no event score. A row is Positive only when its score falls inside one of the
 * `optimalIntervals`.
 */
case class PredictorImpl_v03(
  quantificationIntervals: IntervalMap,
  ordinalIntervals: OrdinalIntervalMap,
  merges: List[Merge],
  eventScores: Map[ColHead, Map[Datum, Weight]],
  primordialEvents: Map[ColHead, Map[Datum, Weight]],
  optimalIntervals: List[QuantificationInterval2[Numeric]],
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
   * Built lazily, at most once per instance, and read only while `collectData` labels quantified
   * columns.
   */
  lazy val numericIntervalMapMap: IntervalMapMap = quantificationIntervals.toIntervalMapMap
  lazy val ordinalIntervalMapMap: OrdinalIntervalMapMap = ordinalIntervals.toIntervalMapMap

  override def categoryMap: CategoryMap = categoryMapParam
  override def requiredColumns: List[ColHead] = stableSelectionHeader

  /**
   * Each `predict` overload overwrites this before running. The worker closures read it through
   * local copies, so the value in force when the pipeline is built is the one they see.
   */
  var canGuess = true

  /**
   * Runs without id resolution, using whatever `canGuess` the last `predict` call left behind
   * (true for a fresh instance).
   */
  override def analyze(
    data: TypedDataset,
    idMap: Option[Map[Datum, SValue]],
    hasResponse: Boolean
  ): Evaluation = doPredict(
    data,
    idMap,
    hasResponse,
    IdFormat.NoId,
    None
  )

  /**
   * `prepare` must run before `quantify` because quantification and merging expect only the
   * required columns. The collected-data frame is seeded with the full input, not the filtered
   * one, and later steps append columns to it.
   */
  private def doPredict(
    data: TypedDataset,
    idMap: Option[Map[Datum, SValue]],
    hasResponse: Boolean,
    idFormat: IdFormat.Value,
    rawData: Option[Data[Array[SValue]]]
  ): Evaluation = {

    val obs = new IntermediateObjects

    val (filteredData, idData) = prepare(data, idMap, idFormat, rawData, obs)

    if (collectData) {
      obs.collectedDataRDD = data
      obs.collectedDataCategoryMap = categoryMap
    }

    val (quantificationInfo, quantified) = quantify(filteredData, obs)
    val predictions = proceedWithQuantifiedData(quantified, obs, idFormat, idData)
    val (result, intermediateObjects) = correctAndEvaluate(data, predictions, obs, hasResponse)
    Evaluation(
      result,
      intermediateObjects,
      quantificationInfo
    )
  }

  /**
   * Same pipeline as the `hasResponse` variant. The `ResponseInfo` is passed on so the confusion
   * matrix can account for blank target rows.
   */
  private def doPredict(
    data: TypedDataset,
    idMap: Option[Map[Datum, SValue]],
    responseInfo: ResponseInfo,
    idFormat: IdFormat.Value,
    rawData: Option[Data[Array[SValue]]]
  ): Evaluation = {

    val obs = new IntermediateObjects

    val (filteredData, idData) = prepare(data, idMap, idFormat, rawData, obs)

    if (collectData) {
      obs.collectedDataRDD = data
      obs.collectedDataCategoryMap = categoryMap
    }

    val (quantificationInfo, quantified) = quantify(filteredData, obs)
    val predictions = proceedWithQuantifiedData(quantified, obs, idFormat, idData)
    val (result, intermediateObjects) = correctAndEvaluate(data, predictions, obs, responseInfo)
    Evaluation(
      result,
      intermediateObjects,
      quantificationInfo
    )
  }

  /**
   * Data that is already quantified skips quantification and id resolution, and only goes through
   * column validation, merging and scoring.
   */
  private def doPredictQuantified(
    data: QuantifiedData,
    hasResponse: Boolean
  ): Data[BinaryPrediction] = {
    val obs = new IntermediateObjects
    val filteredData = prepareQuantified(data, obs)
    val predictions = proceedWithQuantifiedData(filteredData, obs, IdFormat.NoId, None)
    predictions
  }

  /**
   * Pairs each id row with the prediction at the same position. For IdLookup the id is the single
   * element that `validate` built from the id map, and for RowIsId the whole raw row is attached.
   * Both id formats throw when no id data was produced.
   */
  def resolveIds(
    predictions: Data[BinaryPrediction],
    idFormat: IdFormat.Value,
    idData: Option[Data[Array[SValue]]]
  ): Data[BinaryPrediction] = {
    idFormat match {
      case IdFormat.NoId => predictions
      case IdFormat.IdLookup =>
        val ids = idData.getOrElse(throw new EngineException("id data not found"))
        ids.zip(predictions).mapPartitions {
          _.map { p =>
            p._2.copy(uid = Some(p._1.apply(0)))
          }
        }
      case IdFormat.RowIsId =>
        // the whole raw row is attached to the prediction
        val ids = idData.getOrElse(throw new EngineException("id data not found"))
        ids.zip(predictions).mapPartitions {
          _.map { p =>
            p._2.copy(row = Some(p._1))
          }
        }
    }
  }

  /**
   * With event scores, rows are scored and classified through `predictWithScores`. Otherwise the
   * single column left after merging carries the value and its contributors directly.
   */
  private def proceedWithQuantifiedData(
    quantified: QuantifiedData,
    obs: IntermediateObjects,
    idFormat: IdFormat.Value,
    idData: Option[Data[Array[SValue]]]
  ): Data[BinaryPrediction] = {

    val (mergedRdd, mergedHeader) = merge(quantified, obs)

    // Keeps every row's merge contributors, concatenated across its cells, for `predictWithScores`
    // to zip back in. `reduce` needs at least one column per merged row.
    obs.mergeContributors = Some(
      mergedRdd.map {
        _.row.map {
          _.contributors
        }.reduce {
          _ ++ _
        }
      }
    )

    // A null or empty `eventScores` map sends the rows down the single-column path below.
    if (eventScores != null && eventScores.nonEmpty) {
      // can calculate only when have scores
      val rowScores = calcRowScores(mergedRdd, mergedHeader, eventScores, pw)

      // Appends the numeric row score as an Errata column next to the collected data.
      if (collectData) {
        val scores = rowScores.map {
          row =>
            Array(row.score)
        }
        val scoreHead = ColHead(Consts.scoreColName, DataTypeEnum.Numeric)
        scoreHead.origin = DataOrigin.Errata
        obs.collectedDataRDD = obs.collectedDataRDD.addNumericColumns(scores, List(scoreHead))
      }

      // Positive predictions list their contributors from the highest weight down, and all others
      // from the lowest up. For weights 0.5, -1 and 2, a Positive row gets 2, 0.5, -1 and a
      // Negative row gets -1, 0.5, 2.
      val predictions = predictWithScores(
        rowScores, mergedHeader,
        idFormat, idData, obs
      )
        // sort contributors
        .map {
          p =>
            p match {
              case p if p.response == Positive.value =>
                p.copy(
                  contributors = p.contributors.sortBy {
                    -_.weight
                  } // reverse order
                )
              case p =>
                p.copy(
                  contributors = p.contributors.sortBy {
                    _.weight
                  }
                )
            }
        }

      return resolveIds(predictions, idFormat, idData)
    }

    // no event scores: predict directly from the single merged column
    require(mergedHeader.length == 1, throw new EngineException("Wrong column count in merge result"))

    // local copies used inside the closure
    val localPpos = ppos
    val localTrainingRowCount = trainingRowCount
    val localCanGuess = canGuess
    val predictions = mergedRdd
      .map {
        row =>
          // Mean contributor weight, or 0.0 when the cell has none, which gives p = 0.5 below.
          val w =
            if (!row(0).contributors.isEmpty)
              row(0).contributors.map {
                _.weight
              }.sum / row(0).contributors.length
            else 0.0
          // Base-2 logistic of the mean weight. For example, w = 1 gives p = 2/3 and w = -1 gives
          // p = 1/3.
          val p = math.pow(2.0, w) / (1 + math.pow(2.0, w))
          val d = (p - localPpos).abs
          // Prediction is withheld only when guessing is off and the merged value is the
          // out-of-range marker. The response is then Unknown and the confidence is None.
          val canPredict = localCanGuess || row(0).value != Consts.outOfRangeValue
          // Confidence is d/(d + sqrt(q/n)), where q is 1-ppos above the prior and ppos otherwise.
          // With ppos 0.5, p 2/3 and n 100: d ≈ 0.167 and sqrt(0.005) ≈ 0.071, so c ≈ 0.70. When p
          // equals ppos, c is 0.
          val c =
            if (canPredict)
              Some(
                d /
                  (d + math.sqrt((if (p > localPpos) 1 - localPpos else localPpos) / localTrainingRowCount))
              )
            else None

          // The row is flagged out-of-range or new-combination if any of its cells is. The uid and
          // raw row stay empty until `resolveIds` fills them.
          BinaryPrediction(
            None, None,
            if (canPredict) row(0).value else Bool.Unknown.value, c,
            row(0).contributors.sortBy{-_.weight},
            row.row.exists(_.isOutOfRange), row.row.exists(_.newCombination)
          )
      }
        // sort contributors
        .map {
          p =>
            p match {
              case p if p.response == Positive.value =>
                p.copy(
                  contributors = p.contributors.sortBy {
                    -_.weight
                  } // reverse order
                )
              case p =>
                p.copy(
                  contributors = p.contributors.sortBy {
                    _.weight
                  }
                )
            }
        }

    resolveIds(predictions, idFormat, idData)
  }

  /**
   * Returns the same predictions it receives. When responses exist, the zip relies on `prepare`
   * having dropped only columns and not rows, so `data.data` still lines up row for row with the
   * predictions.
   */
  private def correctAndEvaluate(
    data: TypedDataset,
    predictions: Data[BinaryPrediction],
    obs: IntermediateObjects,
    hasResponse: Boolean
  ): Tuple2[Data[BinaryPrediction], IntermediateObjects] = {

    // Adds the predicted label as a categorical Errata column to the collected data.
    if (collectData) {
      // collect the actual prediction result
      val justPrediction = predictions.map(r => Array(r.response))
      val predictionHead = ColHead(Consts.predictionColName, DataTypeEnum.Categorical)
      predictionHead.origin = DataOrigin.Errata
      obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(justPrediction, List(predictionHead))
    }

    val corrected: Option[Data[Tuple2[BinaryPrediction, Bool]]] =
      if (hasResponse) {
        val corrected = predictions.zip(
          data.data.map(row => row.response)
        )
        // No blank-target count is available in this variant, so None is passed.
        lastConfusionMatrix_A = Predictor.getConfusionMatrix(corrected, None)
        Some(corrected)
      } else None

    (
      corrected.map { cor =>
        cor.map { _._1 }
      } getOrElse predictions,
      obs
    )
  }

  /**
   * Identical to the `hasResponse` version, except it passes the blank target row count into the
   * confusion matrix.
   */
  private def correctAndEvaluate(
    data: TypedDataset,
    predictions: Data[BinaryPrediction],
    obs: IntermediateObjects,
    responseInfo: ResponseInfo
  ): Tuple2[Data[BinaryPrediction], IntermediateObjects] = {

    if (collectData) {
      // collect the actual prediction result
      val justPrediction = predictions.map(r => Array(r.response))
      val predictionHead = ColHead(Consts.predictionColName, DataTypeEnum.Categorical)
      predictionHead.origin = DataOrigin.Errata
      obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(justPrediction, List(predictionHead))
    }

    val corrected: Option[Data[Tuple2[BinaryPrediction, Bool]]] =
      if (responseInfo.hasResponse) {
        val corrected = predictions.zip(
          data.data.map(row => row.response)
        )
        lastConfusionMatrix_A = Predictor.getConfusionMatrix(corrected, responseInfo.blankTargetRowCount)
        Some(corrected)
      } else None

    (
      corrected.map { cor =>
        cor.map { _._1 }
      } getOrElse predictions,
      obs
    )
  }

  /**
   * Classifies each scored row, then builds its contributor list from two parts. The first is the
   * event weight of each primordial column. The second is the merge contributors saved in
   * `obs.mergeContributors`, so `proceedWithQuantifiedData` must have filled that first.
   */
  private def predictWithScores(
    rowScores: Data[FromEngine.RowScoreWithAccounting],
    header: List[ColHead],
    idFormat: IdFormat.Value,
    idData: Option[Data[Array[SValue]]],
    obs: IntermediateObjects
  ): Data[BinaryPrediction] = {

    val localCanGuess = canGuess
    val localOptimalIntervals = optimalIntervals
    val basePredictions = rowScores.map {
      rs =>
        // Unknown takes precedence when guessing is off and the row is flagged. Otherwise the row
        // is Positive when any optimal interval contains its score, and Negative when none does.
        BasePrediction(
          rs.values,
          // unknown when guessing is off and the row is out of range or a new combination
          if (!localCanGuess && (rs.outOfRange || rs.newCombination)) Unknown
          else if (localOptimalIntervals.exists(
            oi => oi.interval.contains(rs.score))
          ) Positive
          else Response.Bool.Negative,
          rs.outOfRange,
          rs.newCombination
        )
    }

    // Positions of the primordial event columns, in header order, so contributor order follows the
    // column order.
    val baseEventColIndexes: List[Int] =
      header.indices.filter {
        i => primordialEvents.contains(header(i)) // to preserve the ordering
      } toList

    // local copies used inside the next map()
    val localEventScores = eventScores
    val localPw = pw
    val predictionWithKeyInfluencers = basePredictions.map {
      r =>
        new PredictionWithKeyInfluencers(
          r.values,
          r.prediction,
          r.outOfRange,
          baseEventColIndexes
            .flatMap { i =>
              // A value not in a column's score map falls back to `pw`. A primordial column with
              // no entry at all in `eventScores` makes the outer lookup throw.
              List(
                Contribution(header(i).name, localEventScores(header(i)).getOrElse(r.values(i), localPw))
              )
            },
          r.newCombination
        )
    }

    // Positional zip, so both sides must keep the same row order as `mergedRdd`.
    val zippedWithAccounting = predictionWithKeyInfluencers.zip(
      obs.mergeContributors.getOrElse(sys.error("mergeContributors should exist"))
    ).map {
      case (p, contributions) => p.copy(contributors = p.contributors ++ contributions)
    }

    val localPpos = ppos
    val localTrainingRowCount = trainingRowCount

    val predictions = zippedWithAccounting.map {
      row =>
        // Unknown rows and rows without contributors get no confidence. The formula matches the
        // single-column path.
        val c = if (!row.contributors.isEmpty && row.prediction != Unknown) {
          // avoiding NaNs
          val w = row.contributors.map {
            _.weight
          }.sum / row.contributors.length
          val p = math.pow(2, w) / (1 + math.pow(2, w))
          val d = (p - localPpos).abs
          Some(
            d /
              (d + math.sqrt((if (p > localPpos) 1 - localPpos else localPpos) / localTrainingRowCount))
          )
        } else None

        BinaryPrediction(
          None, None,
          row.prediction.value,
          c,
          if (improvementResults.isEmpty) row.contributors else List.empty,
          row.outOfRange, row.newCombination
        )
    }

    resolveIds(predictions, idFormat, idData)
  }

  /**
   * Lines up one score map per header position, using an empty map for columns without scores, so
   * the scorer can look values up by index.
   */
  private def calcRowScores(
    data: Data[AccountedRow],
    header: List[ColHead],
    eventScores: Map[ColHead, Map[Datum, Weight]],
    pw: Double
  ): Data[FromEngine.RowScoreWithAccounting] = {
    val orderedScores = header.indices.map {
      i => eventScores.getOrElse(header(i), Map.empty)
    }.toArray

    val headerLength = header.length
    data.map(
      // scores are ordered by header index
      new AccountedRowScorer(headerLength, orderedScores, pw)
    )
  }

  /**
   * Applies the merges in rounds. A round runs every merge whose two input columns are both in the
   * current header, removes those inputs, and appends the merge outputs at the end. For header
   * [A,B,C] with AB=A+B and X=AB+C: round one applies only AB, giving [C,AB], and round two
   * applies X, giving [X].
   */
  private def merge(
    data: QuantifiedData,
    obs: IntermediateObjects
  ): Tuple2[Data[AccountedRow], List[ColHead]] = {

    var mergesLeft = merges

    // Every cell starts with no contributors and with both flags false.
    var dataWithAccounting: Data[AccountedRow] = data.data.map {
      r =>
        AccountedRow(r.row.map { c => AccountedValue(c, List()/*empty contributor list*/, false, false) }, r.response)
    }

    var curHeader = data.header

    while (!mergesLeft.isEmpty) {
      val header = curHeader
      // eligible merges are ones where both columns are still in scope
      // and not yet executed.
      val mergesToApply = mergesLeft
        .filter {
          m =>
            header.contains(m.col1) && header.contains(m.col2)
        }

      // Merges remain, but none has both inputs available, so further rounds could never make
      // progress.
      if (mergesToApply.isEmpty)
        throw new EngineException("could not find an executable merge")

      // get indices up front
      val mergesWithIndices = mergesToApply
        .map { m =>
          (
            m,
            header.indexOf(m.col1),
            header.indexOf(m.col2)
          )
        }

      // get indices of cols that have been merged so that we can
      // filter them out
      val mergedColIndexes = mergesWithIndices
        .flatMap { t => List(t._2, t._3) }

      // Columns not consumed by any merge this round, in their original order.
      val keptIndexes = header.indices.filter {
        h => !mergedColIndexes.contains(h)
      } toList

      val localPrimordialEvents = primordialEvents
      val localPw = pw
      val localCanGuess = canGuess

      dataWithAccounting = dataWithAccounting.map(
        FromEngine.mergeRowWithAccounting(_, keptIndexes, mergesWithIndices, localPrimordialEvents, localPw, localCanGuess)
      )

      // The new header is the kept columns followed by the merge names. The index lookups below
      // and the next round rely on this layout.
      curHeader = keptIndexes
        .map { k => header(k) }
        .++(mergesToApply.map(_.name))

      if (collectData) {
        val localHeader = curHeader
        val mergesOnly: Data[Array[Datum]] = dataWithAccounting.map {
          row =>
            mergesToApply.map { m => row(localHeader.indexOf(m.name)).value }.toArray
        }
        if (collectData) {
          val newHeads = mergesToApply.map { m =>
            // Collected merge columns are named "name=col1+col2" and tagged with Merge origin.
            val newHead = ColHead(m.name.name + "=" + m.col1.name + "+" + m.col2.name, DataTypeEnum.Categorical)
            newHead.origin = DataOrigin.Merge
            newHead
          }
          obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(mergesOnly, newHeads)
        }
      }

      // Each round removes at least one merge, so the loop ends or throws.
      mergesLeft = mergesLeft diff mergesToApply

    }
    (dataWithAccounting, curHeader)
  }

  /**
   * Turns 2D merges from the improvement results into their hole-aware form and applies them
   * first. Interval quantification runs only when intervals exist, the data is not already
   * quantified, and there is at least one numeric, ordinal or date column. Otherwise the data is
   * converted unchanged.
   */
  private def quantify(
    originalData: TypedDataset,
    obs: IntermediateObjects
  ): (List[Info], QuantifiedData) = {

    val twoDMerges = improvementResults collect {
      case merge: TwoDMerge =>
        TwoDMergeWithHoles(merge.col1, merge.col2, merge.shape.map(p => PolygonWithHoles(p)), merge.name)
      case merge: TwoDMergeWithHoles => merge
    }
    val data = if (twoDMerges.nonEmpty) FromEngine.twoDQuantify(originalData, twoDMerges, ranges) else originalData

    val hasHeaders = !data.numericHeader.isEmpty || !data.ordinalHeader.isEmpty || !data.dateHeader.isEmpty
    if (quantificationIntervals != null && !dataAlreadyQuantified && hasHeaders) {
      // Re-keys the ranges from column heads to column positions. A range for a column absent from
      // the header maps to -1.
      val idxRanges = ranges.map {
        case (k, v) =>
          val index = data.header.indexOf(k)
          (index, v)
      }

      // do quantification
      val (
        newData: QuantifiedData,
        quantificationInfo: Option[List[Info]]
        ) = FromEngine.quantify(data, quantificationIntervals, ordinalIntervals, Some(idxRanges), true)

      if (collectData) {

        // Each quantified ordinal column is collected as a categorical "Q:name" column. Its
        // category map comes from that column's interval map, with the intervals rendered as
        // strings.
        if (!data.ordinalHeader.isEmpty) {
          val ordinalIndices = data.ordinalHeader.map {
            h => data.header.indexOf(h)
          }.toArray
          val ordinalOnly: Data[Array[Datum]] = newData.data.map {
            r =>
              ordinalIndices.map(i => r.row(i))
          }

          val header = data.ordinalHeader.map { h =>
            val newHead = ColHead("Q:" + h.name, DataTypeEnum.Categorical)
            newHead.origin = DataOrigin.Quantification
            (newHead, h)
          }

          obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(ordinalOnly, header.map {
            _._1
          })

          obs.collectedDataCategoryMap = header.foldLeft(obs.collectedDataCategoryMap) {
            (catMap: CategoryMap, newOld) =>  // fold into existing category map.
              val (newHead, oldHead) = newOld
              catMap + (
                newHead -> ordinalIntervalMapMap(oldHead).map {
                  p =>
                    (p._1, p._2.toString)
                }
              )
          }

        }

        if (!data.numericHeader.isEmpty) {
          val numericIndices = data.numericHeader.map {
            h => data.header.indexOf(h)
          }.toArray
          val numericOnly: Data[Array[Datum]] = newData.data.map {
            r => numericIndices.map(i => r.row(i))
          }
          val header = data.numericHeader.map { h =>
            val newHead = ColHead("Q:" + h.name, DataTypeEnum.Categorical)
            newHead.origin = DataOrigin.Quantification
            (newHead, h)
          }
          obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(numericOnly, header.map {
            _._1
          })
          obs.collectedDataCategoryMap = header.foldLeft(obs.collectedDataCategoryMap) {
            (catMap: CategoryMap, newOld) =>
              val (newHead, oldHead) = newOld
              catMap +
                (newHead -> numericIntervalMapMap(oldHead).map {
                  p =>
                    (p._1, p._2.toString)
                })
          }
        }

        // Date columns are labelled using the numeric interval map, keyed by the date column's
        // head.
        if (!data.dateHeader.isEmpty) {
          val numericIndices = data.dateHeader.map {
            h => data.header.indexOf(h)
          }.toArray
          val numericOnly: Data[Array[Datum]] = newData.data.map {
            r => numericIndices.map(i => r.row(i))
          }
          val header = data.dateHeader.map { h =>
            val newHead = ColHead("Q:" +h.name, DataTypeEnum.Categorical)
            newHead.origin = DataOrigin.Quantification
            (newHead, h)
          }
          obs.collectedDataRDD = obs.collectedDataRDD.addCategoricColumns(numericOnly, header.map {
            _._1
          })
          obs.collectedDataCategoryMap = header.foldLeft(obs.collectedDataCategoryMap) {
            (catMap: CategoryMap, newOld) =>
              val (newHead, oldHead) = newOld
              catMap +
                (newHead -> numericIntervalMapMap(oldHead).map {
                  p =>
                    (p._1, p._2.toString)
                })
          }
        }
      }

      // Out-of-range entries are resolved against the dataset. A missing info list becomes
      // `Datum.noInfo`.
      val info = quantificationInfo.map { l =>
        l.map {
          _ match {
            case outOfRange: Info.OutOfRangeAtIndex =>
              outOfRange.fromData(data)
            case other =>
              other
          }
        }
      } getOrElse Datum.noInfo

      return (info, newData)
    }

    return (Datum.noInfo, data.toQuantifiedData)
  }

  /** Prepare new data for prediction using a loaded model
   *
   * Performs validation and drops the columns that are not needed
   *
   * @param data         the data to predict for
   * @param idMap        the optional map used to look up row ids
   * @param idFormat     how prediction ids are resolved
   * @param rawData      the raw rows, used when the row is the id
   * @param obs          the intermediate objects that should be populated during the algorithm
   */
  private def prepare(
    data: TypedDataset,
    idMap: Option[Map[Datum, SValue]],
    idFormat: IdFormat.Value,
    rawData: Option[Data[Array[SValue]]],
    obs: IntermediateObjects
  ): Tuple2[TypedDataset, Option[Data[Array[SValue]]]] = {
    // Only columns are removed; rows keep their order for the later positional zips.
    val (keepColumns, idData) = validate(Left(data), idMap, idFormat, rawData, obs)
    val removeColumns = data.header.filter(h => !keepColumns.contains(h))
    return (data.excludeColumns(removeColumns), idData)
  }

  private def prepareQuantified(
    data: QuantifiedData,
    obs: IntermediateObjects
  ): QuantifiedData = {
    val (keepColumns, _) = validate(Right(data), None, IdFormat.NoId, None, obs)
    val removeColumns = data.header.filter(h => !keepColumns.contains(h))
    data.excludeColumns(removeColumns)
  }

  /**
   * Works out the id data for the requested format and records the uid column. It then returns the
   * required columns in `stableSelectionHeader` order and fails when any of them is missing.
   */
  private def validate(
    data: Either[TypedDataset, QuantifiedData],
    idMap: Option[Map[Datum, SValue]],
    idFormat: IdFormat.Value,
    rawData: Option[Data[Array[SValue]]],
    obs: IntermediateObjects
  ): Tuple2[List[ColHead], Option[Data[Array[SValue]]]] = {

    val header: List[ColHead] = data match {
      case Left(typedDataset) => typedDataset.header
      case Right(quantifiedData) => quantifiedData.header
    }

    // determine unique id column
    val (idData: Option[Data[Array[SValue]]], uid) = idFormat match {
      case IdFormat.NoId => (None, None)
      // IdLookup needs both a detectable uid column and an id map, and throws a data-related error
      // if either is absent. Each uid value goes through the map's apply, so an id the map does
      // not contain throws.
      case IdFormat.IdLookup =>
        val uidOption = PredictorStuff.identifyUidColumn(header)

        uidOption.flatMap {
          uid =>
            idMap.map {
              idmap =>
                val mapped = data match {
                  case Left(typedDataset) =>
                    typedDataset.filterColumns(List(uid))
                      .data.mapPartitions {
                      _.map {
                        r =>
                          Array(idmap(r.categorical(0)))
                      }
                    }
                  case Right(quantifiedData) =>
                    quantifiedData.filterColumns(List(uid))
                      .data.mapPartitions {
                      _.map {
                        r =>
                          Array(idmap(r(0)))
                      }
                    }
                }
                (Some(mapped), Some(uid))
            }
        }
          .getOrElse(
            throw new EngineException("Prediction dataset is required to have a unique identifier", dataRelated = true)
          )
      // Raw rows pass through as the ids. When they are None, `resolveIds` later throws.
      case IdFormat.RowIsId => (rawData, None)
    }
    obs.predictionUID = uid

    // keep only columns that are needed
    val keepColumns = stableSelectionHeader.filter {
      h => // intersect while keeping stableSelectionHeader order
        header.contains(h)
    }
    val missing = stableSelectionHeader.filter(h => !keepColumns.contains(h))
    if (!missing.isEmpty) {
      throw new EngineException("Prediction dataset missing required columns: " +
        missing.map(_.name).mkString(","), dataRelated = true)
    }

    return (keepColumns, idData)
  }

  /**
   * Checks that every row has exactly one entry per header name. The message gives the file's
   * 1-based position: fileName "b" in ["a","b"] reads "file 2 of 2".
   */
  private def validateData(header: List[ColName], scalaData: Array[Array[Contributor]], fileName: String, fileNames: Array[String]) {
    try {
      val rowCount = scalaData.length
      val actualCols = header.length
      for (i <- 0 until rowCount) {
        val foundCols = scalaData(i).length
        if (actualCols != foundCols) {
          throw new EngineException("Bad data for predicting with dataset " +
            fileName + ", file " + (fileNames.indexOf(fileName) + 1) +
            " of " + fileNames.length + ". " + header.length + " columns expected" +
            " and " + scalaData(i).length + " found.", true)
        }
      }
    } catch {
      // A null header or data lands here. A zero-length file, which `File.length` also reports for
      // a file that does not exist, gets the size message; anything else reports an undefined
      // header.
      case e: NullPointerException =>
        val thisFile = new File(fileName)
        val fileSize = thisFile.length
        if (fileSize == 0)
          throw new EngineException("File size " + fileSize + " bytes for " + fileName, true)

        throw new EngineException("The header is not defined", true)
    }
  }

  /**
   * Packs the model fields into the serializer's resource layout. `stableSelectionHeader` and the
   * scalar parameters go through `AppSettings`, and `optimalIntervals` comes after `ordinalMap`.
   */
  override protected[zalralio] def getResources: PredictorSerializer.PredictorResources =
    new PredictorSerializer.BinaryPredictorResources_v03(
      quantificationIntervals,
      ordinalIntervals,
      merges,
      eventScores,
      primordialEvents,
      AppSettings(
        0.0,
        stableSelectionHeader,
        pw, ppos,
        trainingRowCount, z
      ),
      ranges,
      categoryMapParam,
      ordinalMap,
      optimalIntervals,
      keepBlankTargetRowsParam,
      improvementResults
    )

  /**
   * Sets `canGuess` before running the pipeline, because the scoring closures copy it when they
   * are built. Returns the quantification info alongside the predictions.
   */
  override def predict(
    data: TypedDataset,
    idMap: Option[Map[Datum, SValue]],
    canGuess: Boolean,
    hasResponse: Boolean,
    idFormat: IdFormat.Value,
    rawData: Option[Data[Array[SValue]]]
  ): Tuple2[List[Datum.Info], Data[BinaryPrediction]] = {
    this.canGuess = canGuess
    val evaluation = doPredict(data, idMap, hasResponse, idFormat, rawData)
    (evaluation.quantificationInfo, evaluation.predictions)
  }

  override def predict(
    data: TypedDataset,
    idMap: Option[Map[Datum, SValue]],
    canGuess: Boolean,
    responseInfo: ResponseInfo,
    idFormat: IdFormat.Value,
    rawData: Option[Data[Array[SValue]]]
  ): Tuple2[List[Datum.Info], Data[BinaryPrediction]] = {
    this.canGuess = canGuess
    val evaluation = doPredict(data, idMap, responseInfo, idFormat, rawData)
    (evaluation.quantificationInfo, evaluation.predictions)
  }

  /**
   * For data that is already quantified; no quantification info or confusion matrix is produced.
   */
  override def predict(
    data: QuantifiedData,
    canGuess: Boolean,
    hasResponse: Boolean
  ): Data[BinaryPrediction] = {
    this.canGuess = canGuess
    doPredictQuantified(data, hasResponse)
  }

}
