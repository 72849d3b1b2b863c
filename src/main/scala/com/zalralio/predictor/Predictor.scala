package com.zalralio.predictor

import com.zalralio.rddlike.Data
import com.zalralio.predictor.predictors.{
  PredictorImpl_v03,
  SequentialCorrectionPredictor,
  SubsetRefinementPredictor,
  PredictorRolePairWithProbability,
  PredictorImplv02
}
import com.zalralio.predictor.PredictorSerializer.PredictorResources
import com.zalralio.predictor.predictors.MasterPredictor.PredictorId

/**A general predictor. Defines functions that are common to all predictors:
 *  predict
 *  analyze
 *  getResources
 *  requiredColumns  : List of the columns from the training tuplemap that this predictor needs in the dataset at runtime
 */
abstract class Predictor extends Serializable {

  var collectData = false 
  var lastConfusionMatrix_A: ConfusionMatrix_A = null
  var dataAlreadyQuantified = false

  /**Use this predictor to make predictions on the argument dataset.
   * @param data is the dataset to predict.
   * @param idMap if present, this a lookup table that can be used to recover the "user supplied ID" from the "datum ID"
   * @param canGuess is a flag that indicates whether or not the algorithm needs to take its best guess.
   * If false, then a prediction cannot be made under conditions of ambiguity (for example, when the datum
   * is missing every column).
   *
   * @param hasResponse true if there is a target time series, false otherwise.
   * @param idFormat indicates whether an id column exists and if so, whether we have an id lookup table
   * @param rawData this is the tuple map dataset before category replacement by numeric Values.
   *
   * @return the quantification info and the predictions with their contribution lists.
   */
  def predict(
    data:        TypedDataset,
    idMap:       Option[Map[Datum, SValue]],
    canGuess:    Boolean,
    hasResponse: Boolean,
    idFormat:    IdFormat.Value,
    rawData:     Option[Data[Array[SValue]]]): (List[Datum.Info], Data[BinaryPrediction])

  def predict(
    data:         TypedDataset,
    idMap:        Option[Map[Datum, SValue]],
    canGuess:     Boolean,
    responseInfo: ResponseInfo,
    idFormat:     IdFormat.Value,
    rawData:      Option[Data[Array[SValue]]]): (List[Datum.Info], Data[BinaryPrediction])

  def predict(
    data:        QuantifiedData,
    canGuess:    Boolean,
    hasResponse: Boolean): Data[BinaryPrediction]

  def analyze(
    data:        TypedDataset,
    idMap:       Option[Map[Datum, SValue]],
    hasResponse: Boolean): Evaluation

  protected[zalralio] def getResources: PredictorResources

  /**Returns a list of the names of the columns required to generate predictions*/
  def requiredColumns: List[ColHead]

  def categoryMap: CategoryMap

  def ordinalMap: OrdinalMap

  def keepBlankTargetRowsParam: Boolean

  //Builds the role and resource maps of the sub-predictors.
  //If the predictor has no sub-predictors, this function returns (Nil, Nil)
  def buildGlobalMaps(parentId: PredictorId): (List[(PredictorId, List[PredictorRolePairWithProbability])], List[(PredictorId, PredictorResources)]) = (Nil, Nil)

}

/**Data that may be collected alongside the predictions.
 * */
protected[zalralio] class IntermediateObjects {
  var predictionUID: Option[ColHead] = None
  var mergeContributors: Option[Data[List[Contribution]]] = None
  var collectedDataRDD: TypedDataset = null
  var collectedDataCategoryMap: CategoryMap = Map.empty
}

object CombineFunctionEnum extends Enumeration {
  type Type = Value
  val MISMATCH, FALSE_POSITIVE, FALSE_NEGATIVE, MISMATCH_TWO_MODEL = Value
}

case class Evaluation(predictions: Data[BinaryPrediction],
  intermediateObjects: IntermediateObjects,
  quantificationInfo: List[Datum.Info])

case class AppSettings(optimalThreshold: Double,
  stableSelectionHeader: List[ColHead],
  pw: Double,
  ppos: Double,
  totalRows: Long,
  z: Double)

object PredictorParts extends Enumeration {
  type Part = Value
  val predictorVersion, predictorType, predictorClass, quantificationIntervals, merges, scoredEvents,
      primordialEvents, appSettings, ranges,
      subPredictorResources, optimalThreshold, pw, trainingRowCount, ordinalMap, optimalIntervals,
      model, correctorResources,
      catFuncs, ordFuncs, numFuncs, datFuncs, targetMean,
      weightsDegree, approximationDegree, ordinalIntervals, ordinalIntervalsList, categoryMap, coeffs, coeffsList,
      correctorCoeffs, correctorCoeffsList, header, headerList,
      eventScores, eventScoresList, means, meansList, stdDevs, stdDevsList,
      keepBlankTargetRowsParam, logTranform, targetColumnName, partitions,
      numericIntervals, rangeMapList,
      populationMetrics, populationMetricsList, linearMoments, partitionIds, linearMomentsList,
      improvementResult,
      predictorNodeTypeEnum, globalPredictorRoleMap, globalPredictorResourceMap,
      combineFunction
      = Value
}

object PredictorStuff {

  /**Identifies uid column*/
  def identifyUidColumn(header: List[ColHead]): Option[ColHead] = {
    /**looks for an id column of the given data type.*/
    def findIdCol(dataType: DataTypeEnum.Value): Option[ColHead] = {
      //Will find a first column whose name ends with an id name
      val idNames = List("UID", "ID", "GUID", "NAME")
      val matchedSuffixes = idNames
        .filter(id => {
          // Only the first column is tested by suffix, so a leading column such as "CUSTOMERID"
          // wins before any exact-name match elsewhere. An empty header throws here from
          // header.head.
          header.head.name.toUpperCase.endsWith(id) && header.head.dataType == dataType
        })
      // matchedSuffixes is non-empty if any suffix matched, and its contents are not otherwise used.
      if(matchedSuffixes.nonEmpty) return Some(header.head)
      //find if short names match
      val foundIds = header.filter(h => {
        idNames.contains(h.name.toUpperCase) && h.dataType == dataType
      })
      //considering two ID column is ambiguous
      if(foundIds.length > 1) throw new EngineException("Too many potential ID fields to automatically choose from: " + foundIds.mkString(","), true)
      // Reached with at most one match, since two or more exact matches threw above.
      if(foundIds.length == 1) Some(foundIds.head)
      else None
    }

    //looks for categorical id first.
    val id = findIdCol(DataTypeEnum.Categorical)
    // A categorical id is always preferred. The numeric search only picks the error message, and
    // its result is never returned.
    if(id.isEmpty) {
      val numId = findIdCol(DataTypeEnum.Numeric)
      if(numId.isDefined) throw new EngineException("The best potential ID column we could find is numeric. Please provide a categorical ID.")
      else throw new EngineException("Operation requires a unique id column", true)
    }
    else id
  }

}

object Predictor {

  //Returns a ConfusionMatrix_A case class with values (truePositives,
  //falsePositives, falseNegatives, trueNegatives, 0, maybe blankTargetRowCount)
  def getConfusionMatrix(
    predictionsWithResponse: Data[(BinaryPrediction, Response.Bool)],
    blankTargetRowCount:     Option[Long]): ConfusionMatrix_A = {

    // Each pair becomes a one-hot 4-tuple and the fold adds them, so empty data yields all zeros.
    val (truePositives, falsePositives, falseNegatives, trueNegatives) =
      predictionsWithResponse.map(pair => {
        //pair is (BinaryPrediction, Response.Bool)
        if (pair._1.response == Response.Bool.Positive.value)
          // The outer test is on the predicted value and the inner one on the actual value.
          // Predicted and actual positive counts as a true positive; predicted positive alone
          // counts as a false positive.
          if (pair._2.value == Response.Bool.Positive.value) (1, 0, 0, 0)
          else (0, 1, 0, 0)
        else if (pair._2.value == Response.Bool.Positive.value) (0, 0, 1, 0)
        else (0, 0, 0, 1)
      }).fold((0, 0, 0, 0))((x: (Int, Int, Int, Int),
                             y: (Int, Int, Int, Int)) => (x._1 + y._1,
          x._2 + y._2,
          x._3 + y._3,
          x._4 + y._4))

    // The fifth field is always 0.0 here.
    ConfusionMatrix_A(truePositives, falsePositives,
      falseNegatives, trueNegatives, 0.0, blankTargetRowCount)
  }

  //Returns the predictions and their contribution lists for this predictor (and its subpredictors, if any)
  def getPredictions(predictor: Predictor, data: TypedDataset, canGuess: Boolean, hasResponse: Boolean): Data[BinaryPrediction] = {
    // Only these four types are accepted, and any other Predictor subclass throws even though it
    // defines predict. No id map and no raw data are passed, and the quantification info is
    // dropped.
    predictor match {
      case p: PredictorImpl_v03 => {
        p.predict(data, None, canGuess, hasResponse, IdFormat.NoId, None)._2
      }
      case p: PredictorImplv02 => {
        p.predict(data, None, canGuess, hasResponse, IdFormat.NoId, None)._2
      }
      case p: SequentialCorrectionPredictor => {
        p.predict(data, None, canGuess, hasResponse, IdFormat.NoId, None)._2
      }
      case p: SubsetRefinementPredictor => {
        p.predict(data, None, canGuess, hasResponse, IdFormat.NoId, None)._2
      }
      case _ => {
        throw new EngineException("Unexpected predictor type " + predictor)
      }
    }
  }

  //Takes a list of (Probability, Contributions) pairs. Multiplies ("weights") each contribution by its Probability. Groups by Contributor, sums and
  //sorts in descending order.
  def getSortedContributions(
    predictorsWithContributions: List[(Probability, List[Contribution])]): List[Contribution] = {
    // Each contribution weight is scaled by its predictor's probability before merging.
    val conts: List[(ColName, Double)] = predictorsWithContributions.flatMap(predictorWithContributors =>
      {
        val pred = predictorWithContributors._1
        val contributors = predictorWithContributors._2
        contributors.map(c => (c.contributor, c.weight * pred))
      })

    // For example, (0.5, [a 2, b 1]) and (0.25, [a 4]) give a = 0.5*2 + 0.25*4 = 2 and b = 0.5,
    // returned as [a 2, b 0.5]. The order among equal weights follows map iteration and is not
    // fixed.
    conts.groupBy(s => s._1) //categorize by categoryname
    .map(kvPair => new Contribution(kvPair._1, kvPair._2.map(aPair => aPair._2).sum)) //consolidate and sum the weights
    .toList.sortBy(-_.weight) //sort desc
  }

}

case class ResponseInfo(hasResponse: Boolean, blankTargetRowCount: Option[Long] = None)

object IdFormat extends Enumeration {
  val NoId, IdLookup, RowIsId = Value
}
