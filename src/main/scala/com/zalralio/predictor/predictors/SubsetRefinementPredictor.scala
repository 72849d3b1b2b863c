/*
 * Refines a base binary predictor's output with one or two secondary predictors, as chosen by the
 * combine function. A negative predictor can re-decide the rows the base predictor calls negative,
 * a positive predictor the rows it calls positive, or both. Each predict call runs the base
 * predictor and only the secondary predictors that mode needs on the same dataset, then merges the
 * outputs row by row through the companion object's refinement functions. buildGlobalMaps flattens
 * this tree into role links and per-node resources keyed by dotted ids, and the companion apply
 * reads those maps back to rebuild the same tree.
 */
package com.zalralio.predictor.predictors

import com.zalralio.predictor.Consts._
import com.zalralio.predictor.predictors.MasterPredictor.{PredictorId, PredictorNodeTypeEnum}
import com.zalralio.predictor.Response.Bool
import com.zalralio.predictor._
import com.zalralio.predictor.PredictorSerializer._
import com.zalralio.rddlike.Data

/**
 * The positive and negative predictors are optional, but the combine function decides which must
 * be present: predict throws when the mode needs a predictor or probability that was not supplied.
 */
class SubsetRefinementPredictor(initialPredictor: Predictor,
                                positivePredictorWithProbability: Option[(Predictor, Double)],
                                negativePredictorWithProbability: Option[(Predictor, Double)],
                                combineFunctionEnum: CombineFunctionEnum.Type) extends Predictor{

  /**
   * The tuple halves are split once here so the predict paths and the merging code can look up the
   * predictor and its probability separately.
   */
  val positivePredictor = positivePredictorWithProbability.map(_._1)
  val negativePredictor = negativePredictorWithProbability.map(_._1)
  val positivePredictorProbabilityOption: Option[Probability] = positivePredictorWithProbability.map(_._2)
  val negativePredictorProbabilityOption: Option[Probability] = negativePredictorWithProbability.map(_._2)

  import SubsetRefinementPredictor._

  /**
   * Returns true if any wrapped predictor wants blank-target rows kept, because the combined
   * result can only be computed if every child sees the rows it needs.
   */
  override def keepBlankTargetRowsParam: Boolean = {
    initialPredictor.keepBlankTargetRowsParam ||
      positivePredictor.exists(_.keepBlankTargetRowsParam) ||
      negativePredictor.exists(_.keepBlankTargetRowsParam)
  }

  /**
   * The base predictor's columns come first, and distinct drops a column that two children both
   * list.
   */
  override def requiredColumns: List[ColHead] = (initialPredictor.requiredColumns ++
    positivePredictor.map(_.requiredColumns).getOrElse(List()) ++
    negativePredictor.map(_.requiredColumns).getOrElse(List())).distinct

  /**
   * Map ++ lets later maps win on shared keys, so for the same key the negative predictor's entry
   * overrides the positive one's, which overrides the base predictor's.
   */
  override def categoryMap: CategoryMap = initialPredictor.categoryMap ++
    positivePredictor.map(_.categoryMap).getOrElse(Map()) ++
    negativePredictor.map(_.categoryMap).getOrElse(Map())

  /**
   * Merged with the same precedence as categoryMap: negative over positive over base.
   */
  override def ordinalMap: OrdinalMap = initialPredictor.ordinalMap ++
    positivePredictor.map(_.ordinalMap).getOrElse(Map()) ++
    negativePredictor.map(_.ordinalMap).getOrElse(Map())

  override def analyze(data: TypedDataset, idMap: Option[Map[Datum, SValue]], hasResponse: Boolean): Evaluation = ???

  /**
    * Serializable predictor resources.
    */
  override protected[zalralio] def getResources: SubsetRefinementPredictorResources = {
    // Only the node type and combine function are stored for this node; the children's resources
    // are gathered separately by buildGlobalMaps under their own ids.
    SubsetRefinementPredictorResources(
      MasterPredictor.PredictorNodeTypeEnum.SubsetRefinement,
      combineFunctionEnum
    )
  }

  /**
    * The prediction phase
    */

  override def predict(data: QuantifiedData, canGuess: Boolean, hasResponse: Boolean) : Data[BinaryPrediction] = ???

  override def predict(data: TypedDataset, idMap: Option[Map[Datum, SValue]], canGuess: Boolean, hasResponse: Boolean,
                       idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]]): (List[Datum.Info], Data[BinaryPrediction]) = {

    // The base predictions are needed in every mode; the Datum.Info list the child returns is
    // dropped with ._2, and this method returns an empty list in its place.
    val initialPredictions: Data[BinaryPrediction] = initialPredictor.predict(data, idMap, canGuess, hasResponse, idFormat, rawData)._2

    val predictions: (List[Datum.Info], Data[BinaryPrediction]) =
      combineFunctionEnum match {
        // False-negative mode only second-guesses rows the base predictor marked negative, so only
        // the negative predictor is run.
        case CombineFunctionEnum.FALSE_NEGATIVE => {
          val negativePredictor1 = negativePredictor.getOrElse(throw new EngineException("Need negative predictor for false negative subset refinement"))
          val negativePredictions: Data[BinaryPrediction] =
            negativePredictor1.predict(data, idMap, canGuess, hasResponse, idFormat, rawData)._2

          // The probability is required here because falseNegativeSubsetRefinement pairs it with
          // the negative predictor's contributors.
          val negativePredictorProbability = negativePredictorProbabilityOption.getOrElse(throw new Exception("Probability must be present for negative subset predictor"))

          (List(), falseNegativeSubsetRefinement(1.0, initialPredictions, negativePredictorProbability, negativePredictions))
        }
        // False-positive mode mirrors the case above: only the positive predictor is run, and it
        // decides only rows the base predictor marked positive.
        case CombineFunctionEnum.FALSE_POSITIVE => {
          val positivePredictor1 = positivePredictor.getOrElse(throw new EngineException("Need positive predictor for false positive subset refinement"))
          val positivePredictions: Data[BinaryPrediction] =
            positivePredictor1.predict(data, idMap, canGuess, hasResponse, idFormat, rawData)._2

          val positivePredictorProbability = positivePredictorProbabilityOption.getOrElse(throw new Exception("Probability must be present for positive subset predictor"))

          (List(), falsePositiveSubsetRefinement(1.0, initialPredictions, positivePredictorProbability, positivePredictions))
        }
        // Mismatch mode runs both secondary predictors over the full dataset, even though each row
        // ends up using at most one of them.
        case CombineFunctionEnum.MISMATCH => {
          val positivePredictions =
            positivePredictor.getOrElse(throw new EngineException("Need positive predictor for full refinement")).predict(data, idMap, canGuess, hasResponse, idFormat, rawData)._2
          val negativePredictions =
            negativePredictor.getOrElse(throw new EngineException("Need negative predictor for full refinement")).predict(data, idMap, canGuess, hasResponse, idFormat, rawData)._2

          val negativePredictorProbability = negativePredictorProbabilityOption.getOrElse(throw new Exception("Probability must be present for negative subset predictor"))
          val positivePredictorProbability = positivePredictorProbabilityOption.getOrElse(throw new Exception("Probability must be present for positive subset predictor"))

          (List(), fullRefinement(1.0, initialPredictions, positivePredictorProbability, positivePredictions, negativePredictorProbability, negativePredictions))
        }
        // Any other combine value has no merge rule here and fails instead of returning the base
        // predictions unchanged.
        case _ => throw new EngineException(s"No combine function defined for $combineFunctionEnum")
      }

    predictions
  }

  /**
   * Takes the same route as the predict above, but passes ResponseInfo to the children and also
   * records a confusion matrix for the combined result.
   */
  override def predict(data: TypedDataset, idMap: Option[Map[Datum, SValue]], canGuess: Boolean, responseInfo: ResponseInfo,
                       idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]]): (List[Datum.Info], Data[BinaryPrediction]) = {

    // Children receive the same ResponseInfo, so each child can also work out its own statistics
    // against the response.
    val initialPredictions: Data[BinaryPrediction] = initialPredictor.predict(data, idMap, canGuess, responseInfo, idFormat, rawData)._2

    val predictions: (List[Datum.Info], Data[BinaryPrediction]) =
      combineFunctionEnum match {
        case CombineFunctionEnum.FALSE_NEGATIVE => {
          val negativePredictor1 = negativePredictor.getOrElse(throw new EngineException("Need negative predictor for false negative subset refinement"))
          val negativePredictions: Data[BinaryPrediction] =
            negativePredictor1.predict(data, idMap, canGuess, responseInfo, idFormat, rawData)._2

          val negativePredictorProbability = negativePredictorProbabilityOption.getOrElse(throw new Exception("Probability must be present for negative subset predictor"))

          (List(), falseNegativeSubsetRefinement(1.0, initialPredictions, negativePredictorProbability, negativePredictions))
        }
        case CombineFunctionEnum.FALSE_POSITIVE => {
          val positivePredictor1 = positivePredictor.getOrElse(throw new EngineException("Need positive predictor for false positive subset refinement"))
          val positivePredictions: Data[BinaryPrediction] =
            positivePredictor1.predict(data, idMap, canGuess, responseInfo, idFormat, rawData)._2

          val positivePredictorProbability = positivePredictorProbabilityOption.getOrElse(throw new Exception("Probability must be present for positive subset predictor"))

          (List(), falsePositiveSubsetRefinement(1.0, initialPredictions, positivePredictorProbability, positivePredictions))
        }
        case CombineFunctionEnum.MISMATCH => {
          val positivePredictions =
            positivePredictor.getOrElse(throw new EngineException("Need positive predictor for full refinement")).predict(data, idMap, canGuess, responseInfo, idFormat, rawData)._2
          val negativePredictions =
            negativePredictor.getOrElse(throw new EngineException("Need negative predictor for full refinement")).predict(data, idMap, canGuess, responseInfo, idFormat, rawData)._2

          val negativePredictorProbability = negativePredictorProbabilityOption.getOrElse(throw new Exception("Probability must be present for negative subset predictor"))
          val positivePredictorProbability = positivePredictorProbabilityOption.getOrElse(throw new Exception("Probability must be present for positive subset predictor"))

          (List(), fullRefinement(1.0, initialPredictions, positivePredictorProbability, positivePredictions, negativePredictorProbability, negativePredictions))
        }
        case _ => throw new EngineException(s"No combine function defined for $combineFunctionEnum")
      }

    // Combined predictions are paired by position with the dataset's response values; the
    // confusion matrix therefore reflects the refined output, not the base predictor alone.
    val predictionsWithResponse = predictions._2.zip(data.getResponseData)
    // The blank target row count from ResponseInfo is handed to the matrix builder together with
    // the pairs, and the result is kept in lastConfusionMatrix_A.
    lastConfusionMatrix_A = Predictor.getConfusionMatrix(predictionsWithResponse, responseInfo.blankTargetRowCount)

    predictions
  }


  /**
    * Create maps which will be used later by the prediction engine. This function is responsible
    * for linking together the predictors which depend on each other for their predictions.
    */
  override def buildGlobalMaps(parentId: PredictorId): (
    List[(PredictorId, List[PredictorRolePairWithProbability])],
      List[(PredictorId, PredictorResources)]) = {

    // Child ids are the parent id plus a dot and the role name; if the parent id is "root", the
    // base child becomes "root." followed by the BasePredictor role name, so nested nodes get
    // unique dotted paths.
    val initialPredictorId = parentId.toString + "." + PredictorRoleEnum.BasePredictor.toString

    // A role the combine function does not use gets predictorIdNotPresent, which the companion
    // apply later turns back into None.
    val positivePredictorId = if(combineFunctionEnum == CombineFunctionEnum.FALSE_POSITIVE || combineFunctionEnum == CombineFunctionEnum.MISMATCH) {
      parentId.toString + "." + PredictorRoleEnum.PositivePredictor.toString
    } else predictorIdNotPresent

    val negativePredictorId = if(combineFunctionEnum == CombineFunctionEnum.FALSE_NEGATIVE || combineFunctionEnum == CombineFunctionEnum.MISMATCH) {
      parentId.toString + "." + PredictorRoleEnum.NegativePredictor.toString
    } else predictorIdNotPresent

    // Each present child is flattened first under its derived id; a missing child adds two empty
    // lists.
    val positivePredictorLinksAndResources: (List[(PredictorId, List[PredictorRolePairWithProbability])], List[(PredictorId, PredictorResources)]) =
      positivePredictor.map(_.buildGlobalMaps(positivePredictorId)).getOrElse((List(), List()))
    val negativePredictorLinksAndResources: (List[(PredictorId, List[PredictorRolePairWithProbability])], List[(PredictorId, PredictorResources)]) =
      negativePredictor.map(_.buildGlobalMaps(negativePredictorId)).getOrElse((List(), List()))
    val initialPredictorLinksAndResources: (List[(PredictorId, List[PredictorRolePairWithProbability])], List[(PredictorId, PredictorResources)]) =
      initialPredictor.buildGlobalMaps(initialPredictorId)

    (positivePredictorLinksAndResources._1 ++ initialPredictorLinksAndResources._1 ++ negativePredictorLinksAndResources._1 :+
      (parentId, List(PredictorRolePairWithProbability(positivePredictorId, PredictorRoleEnum.PositivePredictor, positivePredictorWithProbability.map(_._2).getOrElse(1.0)),
        PredictorRolePairWithProbability(initialPredictorId, PredictorRoleEnum.BasePredictor, 1.0),
        PredictorRolePairWithProbability(negativePredictorId, PredictorRoleEnum.NegativePredictor, negativePredictorWithProbability.map(_._2).getOrElse(1.0)))),
      positivePredictorLinksAndResources._2 ++ initialPredictorLinksAndResources._2 ++ negativePredictorLinksAndResources._2
        ++ List(Option((initialPredictorId, initialPredictor.getResources)),
        positivePredictor.map(p => (positivePredictorId, p.getResources)),
        negativePredictor.map(n => (negativePredictorId, n.getResources))).flatten)
  }
}

/**
 * Holds the row-wise merge rules used by predict and the factory that rebuilds this predictor from
 * the global maps.
 */
object SubsetRefinementPredictor extends Serializable {
  /**
    * Always uses the negative prediction when initial prediction is negative
    */
  def falseNegativeSubsetRefinement(initialPredictorProbability: Double, initialPredictions: Data[BinaryPrediction],
                                    negativePredictorProbability: Probability, negativePredictions: Data[BinaryPrediction]): Data[BinaryPrediction] =
    // Rows are paired by position, so the base and negative predictions must come from the same
    // rows in the same order.
    initialPredictions.zip(negativePredictions).map{ case (i, n) =>
      val aggregateContributors =
        Predictor.getSortedContributions(
          List((initialPredictorProbability, i.contributors),
            (negativePredictorProbability, n.contributors)))

      // Only a base Negative row is replaced: it takes the negative predictor's response and
      // confidence plus the merged contributors. For example, a base Negative row whose negative
      // prediction is Positive at confidence 0.8 comes out Positive at 0.8. Every other row,
      // including its contributors, is kept as the base predictor gave it.
      if(i.response == Bool.Negative.value) i.copy(response = n.response, confidence = n.confidence, contributors = aggregateContributors)
      else i
    }

  def falsePositiveSubsetRefinement(initialPredictorProbability: Double, initialPredictions: Data[BinaryPrediction],
                                    positivePredictorProbability: Double, positivePredictions: Data[BinaryPrediction]): Data[BinaryPrediction] =
    initialPredictions.zip(positivePredictions).map{ case (i, p) =>
      val aggregateContributors =
        Predictor.getSortedContributions(
          List((initialPredictorProbability, i.contributors),
            (positivePredictorProbability, p.contributors)))

      // Mirror of the rule above: only base Positive rows take the positive predictor's response,
      // confidence and merged contributors; the rest pass through untouched.
      if(i.response == Bool.Positive.value) i.copy(response = p.response, confidence = p.confidence, contributors = aggregateContributors)
      else i
    }

  def fullRefinement(initialPredictorProbability: Probability, initialPredictions: Data[BinaryPrediction],
                     positivePredictorProbability: Probability, positivePredictions: Data[BinaryPrediction],
                     negativePredictorProbability: Probability, negativePredictions: Data[BinaryPrediction]): Data[BinaryPrediction] =
    // The nested zip yields ((base, positive), negative) per row, so all three inputs must be
    // aligned row by row.
    initialPredictions.zip(positivePredictions).zip(negativePredictions).map{ case ((i, p), n) =>
      // A base Positive row is decided by the positive predictor.
      if(i.response == Bool.Positive.value) {
        // The negative predictor's contributors are still listed, but with their amounts set to
        // 0.0, so its features appear without adding to the result.
        val aggregateContributors =
          Predictor.getSortedContributions(
            List((initialPredictorProbability, i.contributors),
              (positivePredictorProbability, p.contributors),
              (negativePredictorProbability, n.contributors.map(c => Contribution(c.contributor, 0.0)))))

        i.copy(response = p.response, confidence = p.confidence, contributors = aggregateContributors)
      }
      else if(i.response == Bool.Negative.value) {
        val aggregateContributors =
          Predictor.getSortedContributions(
            List((initialPredictorProbability, i.contributors),
              (negativePredictorProbability, n.contributors),
              (positivePredictorProbability, p.contributors.map(c =>  Contribution(c.contributor, 0.0)))))

        i.copy(response = n.response, confidence = n.confidence, contributors = aggregateContributors)
      }
      else i
    }

  val predictorNodeType = PredictorNodeTypeEnum.PositiveSubsetRefinement

  /**
   * Rebuilds a SubsetRefinementPredictor from the maps that buildGlobalMaps produced, recursing
   * into each child through MasterPredictor.predictorFactory.
   */
  def apply(globalPredictorResources: Map[PredictorId, PredictorResources],
            predictorRoleLinkMap: Map[String, List[PredictorRolePairWithProbability]], predictorId: PredictorId): Predictor = {

    def buildPredictorFromId(predictorId: String) = {
      val predictorResources = globalPredictorResources.getOrElse(predictorId, throw new Exception(s"Predictor resources not found for predictor $predictorId"))
      // A resource set without a node type entry is treated as Legacy before the factory picks
      // which predictor to build.
      val predictorNodeTypeEnum = predictorResources.toMap.getOrElse(PredictorParts.predictorNodeTypeEnum, PredictorNodeTypeEnum.Legacy)
        .asInstanceOf[PredictorNodeTypeEnum.Value]

      MasterPredictor.predictorFactory(globalPredictorResources, predictorRoleLinkMap, predictorNodeTypeEnum, predictorId)
    }

    // This node's link entry is turned into a map keyed by role, giving each role its child id and
    // probability.
    val predictorRoleMap = predictorRoleLinkMap(predictorId).map(p => p.predictorRole -> (p.predictorId, p.probability)).toMap
    // All three roles must be present in the link entry, even unused ones, which buildGlobalMaps
    // always writes with the predictorIdNotPresent id.
    val initialPredictorId = predictorRoleMap.getOrElse(PredictorRoleEnum.BasePredictor, throw new EngineException("Positive predictor role not supplied"))
    val positivePredictorId = predictorRoleMap.getOrElse(PredictorRoleEnum.PositivePredictor, throw new EngineException("Positive predictor role not supplied"))
    val negativePredictorId = predictorRoleMap.getOrElse(PredictorRoleEnum.NegativePredictor, throw new EngineException("Positive predictor role not supplied"))

    val initialPredictor = buildPredictorFromId(initialPredictorId._1)
    // A child whose id equals predictorIdNotPresent is not built, and its probability is dropped
    // along with it.
    val positivePredictor = if(positivePredictorId._1 == predictorIdNotPresent) None else Option(buildPredictorFromId(positivePredictorId._1), positivePredictorId._2)
    val negativePredictor = if(negativePredictorId._1 == predictorIdNotPresent) None else Option(buildPredictorFromId(negativePredictorId._1), negativePredictorId._2)

    // The combine function is read from this node's own resources, the entry that getResources
    // stored under PredictorParts.combineFunction.
    val combineFunctionEnum =
      globalPredictorResources.getOrElse(predictorId, throw new Exception("Predictor resources not found")).toMap
        .getOrElse(PredictorParts.combineFunction, throw new EngineException("Can't load combine function for sequential correction predictor"))
        .asInstanceOf[CombineFunctionEnum.Type]

    new SubsetRefinementPredictor(
      initialPredictor, positivePredictor, negativePredictor,
      combineFunctionEnum
    )
  }
}
