/*
 * Combines several sub-predictors into one binary predictor: each sub-predictor runs on the same
 * dataset, and its responses are zipped side by side into one combined row per input row. Each
 * combined row is scored by AccountedRowScorer against per-column event score tables and the prior
 * pw, then thresholded into Positive or Negative. A confidence is derived from the averaged
 * contributor weights. Ids are pulled from the input before scoring and reattached afterwards by
 * zipping, and when responses are known, accumulators tally a confusion matrix into
 * lastConfusionMatrix_A.
 */
package com.zalralio.predictor

import com.zalralio.predictor.Consts.chunkPrefix
import FromEngine._
import com.zalralio.predictor.PredictorSerializer.{BoostedBinaryPredictorResources, PredictorResources}
import com.zalralio.rddlike.{Accumulator, AccumulatorProvider, Data}

/**
 * eventScores is keyed by the generated column heads chunkPrefix plus sub-predictor index. pw acts
 * as a base-2 log-odds prior, and trainingRowCount scales the confidence margin.
 */
class BoostedPredictor(predictors: List[Predictor],
                                  eventScores: Map[ColHead, Map[Datum, Weight]],
                                  optimalThreshold: Double,
                                  pw: Double,
                                  trainingRowCount: Int,
                                  keepBlankTargetRows: Boolean) extends Predictor {

  /**
   * distinct keeps one copy of a column that several sub-predictors require, in order of first
   * appearance.
   */
  lazy val requiredColumnsArray = predictors.flatMap(_.requiredColumns).distinct

  /**
   * When two sub-predictors map the same column, toMap keeps the later predictor's entry;
   * ordinalMap below behaves the same way.
   */
  override def categoryMap:Map[ColHead, Map[Datum, SValue]]   = predictors.flatMap(_.categoryMap).toMap

  override def ordinalMap: Map[ColHead, Map[Ordinality, SValue]] = predictors.flatMap(_.ordinalMap).toMap

  override def keepBlankTargetRowsParam: Boolean = keepBlankTargetRows

  /**
    * Extracts identification information from the dataset
    *
    * @return Tuple of (id column, idData)
    */
  def getIdData(data:TypedDataset, idMap:Option[Map[Datum, SValue]], idFormat:IdFormat.Value, rawData:Option[Data[Array[SValue]]]): (Option[ColHead], Option[Data[Array[SValue]]]) = {
    idFormat match {
      case IdFormat.NoId => (None, None)
      case IdFormat.IdLookup =>
        PredictorStuff.identifyUidColumn(data.header).flatMap{id =>
          idMap.map{idmap =>
            val idIndex = data.categoricHeader.indexOf(id)
            (Some(id), Some(data.data.mapPartitions{
              _.map{r => Array(idmap(r.categorical(idIndex)))}
            }))
          }
        }.getOrElse(throw new EngineException("prediction data missing id field", true))
      case IdFormat.RowIsId => (None, rawData)
    }
  }

  /**
   * Ids are attached by zip, so idData must line up row for row with predictions. IdLookup puts
   * the first element of each id row into uid, while RowIsId stores the whole raw row.
   */
  def resolveIds(predictions:Data[BinaryPrediction], idFormat:IdFormat.Value, idData:Option[Data[Array[SValue]]]): Data[BinaryPrediction] = {
    idFormat match {
      case IdFormat.NoId => predictions
      case IdFormat.IdLookup =>
        val ids = idData.getOrElse(throw new EngineException("id data not found"))
        ids.zip(predictions).mapPartitions{
          _.map{pair => pair._2.copy(uid = Some(pair._1(0)))}
        }
      case IdFormat.RowIsId =>
        val ids = idData.getOrElse(throw new EngineException("id data not found"))
        ids.zip(predictions).mapPartitions{
          _.map{pair => pair._2.copy(row = Some(pair._1))}
        }
    }
  }

  /**
   * Every sub-predictor is called with no idMap and with canGuess and hasResponse set to true,
   * whatever the caller passed in.
   */
  override def predict(data:TypedDataset, idMap:Option[Map[Datum, SValue]], canGuess:Boolean, hasResponse:Boolean, idFormat:IdFormat.Value, rawData:Option[Data[Array[SValue]]]):
  (List[Datum.Info], Data[BinaryPrediction]) = {
    validate(data)
    val (_, idData) = getIdData(data, idMap, idFormat, rawData)

    // Each sub-prediction becomes a one-value row, and its contributors are wrapped in a list so
    // that later concatenation keeps one list per sub-predictor.
    val (quantificationInfos, predictions) = predictors.map{predictor =>
      val (quantificationInfo, preds) = predictor.predict(data, Option.empty, true, true, idFormat, rawData)
      val newPreds = preds.map { p =>
        RowWithContributors(
          QuantifiedRow(Array(p.response), Response.Bool.Unknown), List(p.contributors), p.outOfRange, p.newCombination, Response.Bool(p.response))
      }
      (quantificationInfo, newPreds)
    }.unzip

    // An empty predictors list fails here with sys.error.
    var predictionSet = predictions.headOption.getOrElse(sys.error("expected at least one prediction but there were none"))

    // After folding k sub-predictors, each row holds k responses in predictor order, so position i
    // matches header chunkPrefix plus i. The outOfRange and newCombination flags are OR-ed, and
    // the first predictor's response is kept.
    predictions.drop(1).foreach{pred =>

      predictionSet = predictionSet.zip(pred).map(z => RowWithContributors(
        QuantifiedRow(z._1.row.row ++ z._2.row.row, z._1.row.response),
        z._1.contributors ++ z._2.contributors,
        z._1.outOfRange || z._2.outOfRange,
        z._1.newCombination || z._2.newCombination,
        z._1.response))
    }

    val predictionsHeader = predictors.indices.map(index => ColHead(chunkPrefix + index.toString, DataTypeEnum.Categorical))

    // A generated header with no entry in eventScores gets an empty score map rather than failing.
    val orderedScores = predictionsHeader.indices.map{i =>
      val header = predictionsHeader(i)
      eventScores.getOrElse(header, Map())
    }.toArray[Map[Datum, Weight]]

    val headerLength = predictionsHeader.length

    // Contributions sharing a contributor are averaged across sub-predictors. For example, weights
    // 0.4 and 0.8 for the same contributor give 0.6.
    val dataWithAccounting: Data[(AccountedRow, Iterable[Contribution])] =
      predictionSet.map {r =>
        (AccountedRow(r.row.row.map{c => AccountedValue(c, Nil, r.outOfRange, r.newCombination)}, r.row.response),
          r.contributors.flatten.groupBy(_.contributor).map{ case (contributor, contributions) =>
            Contribution(contributor, contributions.map(_.weight).sum / contributions.length.toDouble)})
      }

    val rowsWithScores  = dataWithAccounting.map(_._1).map(new AccountedRowScorer(headerLength, orderedScores, pw))

    // Base-2 logistic of the prior: pw = 0 gives 0.5, and pw = 1 gives 2/3.
    val ppos = scala.math.pow(2, pw) / (1 + scala.math.pow(2, pw))

    var tp: Accumulator[Int] = implicitly[AccumulatorProvider].accumulator(0)
    var fp: Accumulator[Int] = implicitly[AccumulatorProvider].accumulator(0)
    var fn: Accumulator[Int] = implicitly[AccumulatorProvider].accumulator(0)
    var tn: Accumulator[Int] = implicitly[AccumulatorProvider].accumulator(0)

    // A score equal to optimalThreshold counts as Negative.
    val result = rowsWithScores.zip(dataWithAccounting).map{z =>
      val contributors = z._2._2.toList
      var c = 0.0

      // Confidence is the distance of the mean-weight probability from the prior, relative to a
      // sqrt(q/n) margin, and lies in [0, 1). For example, with pw = 0, w = 1 and 100 training
      // rows: p = 2/3, d ≈ 0.167, the margin is sqrt(0.5/100) ≈ 0.071, so c ≈ 0.70. Rows with no
      // contributors keep 0.
      if(contributors.nonEmpty) {
        val w = contributors.map{c => c.weight }.sum / contributors.length
        val p = scala.math.pow(2, w) / (1 + scala.math.pow(2, w))
        val d = scala.math.abs(p - ppos)
        c = d / (d + scala.math.sqrt((if (p > ppos) {1 - ppos} else ppos) / trainingRowCount.toDouble))
      }

      // uid and row stay None here; resolveIds fills them in afterwards.
      BinaryPrediction(uid = None,
          row = None,
          response = if (z._1.score > optimalThreshold) Response.Bool.Positive.value else Response.Bool.Negative.value,
          confidence = Some(c),
          contributors = contributors,
          outOfRange = z._1.outOfRange,
          newCombination = z._1.newCombination)
    }

    // The tally compares the boosted response with each row's own response.
    if (hasResponse) {
      // The partitions yield nothing, and count() exists only to force this lazy pass so the
      // accumulators are populated before their values are read below. The result must line up row
      // for row with getResponseData.
      result.zip(data.getResponseData).mapPartitions{ pairs =>
        pairs.foreach{ pair =>
          if(pair._1.response == Response.Bool.Positive.value) {
            if(pair._2 == Response.Bool.Positive) tp += 1 else fp += 1
          } else {
            if(pair._2 == Response.Bool.Positive) fn += 1 else tn += 1
          }
        }
        Iterator.empty
      }.count()
      // todo optimalBoostedThresholdAccuracy
      lastConfusionMatrix_A = ConfusionMatrix_A(tp.value, fp.value, fn.value, tn.value, 0.0, None)
    }
    // Quantification infos from all sub-predictors are concatenated in predictor order.
    quantificationInfos.flatten -> resolveIds(result, idFormat, idData)
  }

  /**
   * Same pipeline as the Boolean overload, except that the response flag comes from responseInfo
   * and its blankTargetRowCount is recorded in the confusion matrix.
   */
  override def predict(data:TypedDataset, idMap:Option[Map[Datum, SValue]], canGuess:Boolean, responseInfo:ResponseInfo, idFormat:IdFormat.Value, rawData:Option[Data[Array[SValue]]]):
  (List[Datum.Info], Data[BinaryPrediction]) = {
    validate(data)
    val (_, idData) = getIdData(data, idMap, idFormat, rawData)

    val (quantificationInfos, predictions) = predictors.map{predictor =>
      val (quantificationInfo, preds: Data[BinaryPrediction]) = predictor.predict(data, None, true, true, idFormat, rawData)
      val newPreds: Data[RowWithContributors] = preds.map { p =>
        RowWithContributors(
          QuantifiedRow(Array(p.response), Response.Bool.Unknown), List(p.contributors), p.outOfRange, p.newCombination, Response.Bool(p.response))
      }
      (quantificationInfo, newPreds)
    }.unzip

    var predictionSet = predictions.headOption.getOrElse(sys.error("expected at least one prediction but there were none"))

    predictions.drop(1).foreach{pred =>
      predictionSet = predictionSet.zip(pred).map(z => RowWithContributors(
        QuantifiedRow(z._1.row.row ++ z._2.row.row, z._1.row.response),
        z._1.contributors ++ z._2.contributors,
        z._1.outOfRange || z._2.outOfRange,
        z._1.newCombination || z._2.newCombination,
        z._1.response))
    }

    val predictionsHeader:IndexedSeq[ColHead] = predictors.indices.map(index => ColHead(chunkPrefix + index.toString, DataTypeEnum.Categorical))

    val orderedScores = predictionsHeader.indices.map{i =>
      val header = predictionsHeader(i)
      eventScores.getOrElse(header, Map())
    }.toArray[Map[Datum, Weight]]

    val headerLength = predictionsHeader.length

    val dataWithAccounting: Data[(AccountedRow, Iterable[Contribution])] =
      predictionSet.map {r =>
        (AccountedRow(r.row.row.map{c => AccountedValue(c, Nil, r.outOfRange, r.newCombination)}, r.row.response),
          r.contributors.flatten.groupBy(_.contributor).map{ case (contributor, contributions) =>
            Contribution(contributor, contributions.map(_.weight).sum / contributions.length.toDouble)})
      }

    val rowsWithScores  = dataWithAccounting.map(_._1).map(new AccountedRowScorer(headerLength, orderedScores, pw))

    val ppos = scala.math.pow(2, pw) / (1 + scala.math.pow(2, pw))

    var tp: Accumulator[Int] = implicitly[AccumulatorProvider].accumulator(0)
    var fp: Accumulator[Int] = implicitly[AccumulatorProvider].accumulator(0)
    var fn: Accumulator[Int] = implicitly[AccumulatorProvider].accumulator(0)
    var tn: Accumulator[Int] = implicitly[AccumulatorProvider].accumulator(0)

    // As in the other overload, a score equal to optimalThreshold yields Negative, and confidence
    // stays 0 when a row has no contributors.
    val result = rowsWithScores.zip(dataWithAccounting).map{z =>
      val contributors = z._2._2.toList
      var c = 0.0

      if(contributors.nonEmpty) {
        val w = contributors.map{c => c.weight }.sum / contributors.length
        val p = scala.math.pow(2, w) / (1 + scala.math.pow(2, w))
        val d = scala.math.abs(p - ppos)
        c = d / (d + scala.math.sqrt((if (p > ppos) {1 - ppos} else ppos) / trainingRowCount.toDouble))
      }

      BinaryPrediction(uid = None,
          row = None,
          response = if (z._1.score > optimalThreshold) Response.Bool.Positive.value else Response.Bool.Negative.value,
          confidence = Some(c),
          contributors = contributors,
          outOfRange = z._1.outOfRange,
          newCombination = z._1.newCombination)
    }

    // count() forces the lazy tally so tp, fp, fn and tn hold final values when the matrix is
    // built.
    if (responseInfo.hasResponse) {
      result.zip(data.getResponseData).mapPartitions{ pairs =>
        pairs.foreach{ pair =>
          if(pair._1.response == Response.Bool.Positive.value) {
            if(pair._2 == Response.Bool.Positive) tp += 1 else fp += 1
          } else {
            if(pair._2 == Response.Bool.Positive) fn += 1 else tn += 1
          }
        }
        Iterator.empty
      }.count()
      // todo optimalBoostedThresholdAccuracy
      lastConfusionMatrix_A = ConfusionMatrix_A(tp.value, fp.value, fn.value, tn.value, 0.0, responseInfo.blankTargetRowCount)
    }
    quantificationInfos.flatten -> resolveIds(result, idFormat, idData)
  }

  /**
   * Sub-predictor resources are collected recursively, so the whole ensemble serializes together
   * with its scores and thresholds.
   */
  override protected[zalralio] def getResources: PredictorResources = {
    BoostedBinaryPredictorResources(predictors.map(_.getResources), eventScores, optimalThreshold, pw, trainingRowCount, keepBlankTargetRowsParam)
  }

  /**
   * This entry point is not supported for the ensemble and always throws.
   */
  override def predict(data: QuantifiedData, canGuess: Boolean, hasResponse: Boolean): Data[BinaryPrediction] = throw new EngineException("not implemented", false)
  override def requiredColumns: List[ColHead] = requiredColumnsArray

  override def analyze(data: TypedDataset, idMap: Option[Map[Datum, SValue]], hasResponse: Boolean): Evaluation = throw new EngineException("not implemented", false)

    // Throws a data-related EngineException naming every required column absent from the header,
    // comma-separated, before any sub-predictor runs.
    private def validate(data: TypedDataset): Unit = {

      val header = data.header
      val keepColumns = requiredColumns.filter(header.contains(_))
      val missing = requiredColumns.filter(!keepColumns.contains(_))

      if (missing.nonEmpty) {
        throw new EngineException("Prediction dataset missing required columns: " + missing.map(_.name).mkString(","), dataRelated = true)
      }
    }
}

/**
 * row holds one response per sub-predictor, contributors holds one list per sub-predictor, and
 * response is the first sub-predictor's.
 */
private case class RowWithContributors(row: QuantifiedRow, contributors: List[List[Contribution]], outOfRange:Boolean, newCombination:Boolean, response:Response.Bool)
