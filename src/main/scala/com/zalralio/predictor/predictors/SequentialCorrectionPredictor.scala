package com.zalralio.predictor.predictors

import com.zalralio.predictor.Consts.predictorIdNotPresent
import com.zalralio.predictor._
import com.zalralio.predictor.DataTypeEnum.Categorical
import com.zalralio.predictor.predictors.MasterPredictor._
import com.zalralio.predictor.Response.Bool._
import com.zalralio.predictor.Predictor.getSortedContributions
import com.zalralio.predictor.PredictorSerializer.{PredictorResources, SequentialCorrectionPredictorResources}
import com.zalralio.rddlike.Data

/**
  * Predictor that layers corrective predictor(s) on top of an initial predictor
  * @param initialPredictor Initial binary predictor to be corrected
  * @param correctivePredictorWithProbability: Predictor that tries to correct the classification boundary established by the initial predictor plus its contribution score
  * @param secondaryCorrectivePredictorWithProbability: (Optional) predictor that tries to correct classification set by `initialPredictor`,
  *                                                      used in conjunction with `correctivePredictorWithProbability`, plus its contribution score
  * @param combineFunction How the binary predictions should be combined
  */
class SequentialCorrectionPredictor(initialPredictor: Predictor,
                                    correctivePredictorWithProbability: (Predictor, Probability),
                                    secondaryCorrectivePredictorWithProbability: Option[(Predictor, Probability)] = None,
                                    combineFunction: CombineFunctionEnum.Type) extends Predictor {

  val correctivePredictor: Predictor = correctivePredictorWithProbability._1
  val secondaryCorrectivePredictor: Option[Predictor] = secondaryCorrectivePredictorWithProbability.map(_._1)
  /**
   * This probability weights the corrector's contributions in every combine function and is
   * written into the role map by buildGlobalMaps.
   */
  val correctivePredictorProbability: Probability = correctivePredictorWithProbability._2
  val secondaryCorrectivePredictorProbability: Option[Probability] = secondaryCorrectivePredictorWithProbability.map(_._2)

  /**
    * Make predictions on a dataset
    * @param data Data on which to predict
    * @param idMap Mapping of Datum to [[com.zalralio.predictor.SValue]]
    * @param canGuess Can the model make a guess (true) or just return NotEnoughInformation
    *                 in cases where prediction is not obvious
    * @param hasResponse Whether the response column is expected to be in the data
    * @param idFormat Format of the output ID column @see [[com.zalralio.predictor.IdFormat]]
    * @param rawData Optional raw data.
    * @return Predictions for the data
    */
  override def predict(data: TypedDataset,
                       idMap: Option[Map[Datum, SValue]],
                       canGuess: Boolean,
                       hasResponse: Boolean,
                       idFormat: IdFormat.Value,
                       rawData: Option[Data[Array[SValue]]]): (List[Datum.Info], Data[BinaryPrediction]) = {

    //Give initial predictor a data to predict on, and collect intermediate data
    initialPredictor.collectData = true

    //Get initial prediction and intermediate data
    val Evaluation(initialPredictions, intermediateObjects, quantificationInfo) = initialPredictor.analyze(data, idMap, hasResponse)

    /*
    Add intermediate predictions as a feature for correctivePredictor and secondaryCorrectivePredictor to train/predict on
    */
    val dataWithPrediction = intermediateObjects.collectedDataRDD.addCategoricColumn(
      initialPredictions.map(_.response),
      ColHead(Consts.predictionColName, Categorical)
    )

    // Both correctors predict on dataWithPrediction, so the initial prediction is one of their
    // input features. Changing the column name or type in Consts.predictionColName affects what
    // they were trained on.
    val (corrections, secondaryCorrectionsOption): (Data[BinaryPrediction], Option[Data[BinaryPrediction]]) = {

      // Get corrective prediction
      val (datumInfo, intermediateCorrections) = correctivePredictor.predict(
        dataWithPrediction, idMap, canGuess, hasResponse, idFormat, rawData
      )

      // Get secondary corrective predictions (If need to for `MISMATCH_TWO_MODEL`)
      val secondaryCorrections = secondaryCorrectivePredictor map { cp =>
        // The secondary corrector sees the same augmented data as the primary one, including the
        // initial prediction column.
        cp.predict(dataWithPrediction, idMap, canGuess, hasResponse, idFormat, rawData)._2
      }

      (intermediateCorrections, secondaryCorrections)
    }

    // Aggregate prediction with corrections using combine function
    val predictions = combineFunction match {
      case CombineFunctionEnum.MISMATCH => List() -> SequentialCorrectionPredictor.xorCombineFunction(
        initialPredictions = initialPredictions,
        corrections = corrections,
        initialPredictorProbability = 1D,
        correctorProbability = correctivePredictorProbability)
      case CombineFunctionEnum.FALSE_NEGATIVE => List() -> SequentialCorrectionPredictor.falseNegativesCombineFunction(
        initialPredictions = initialPredictions,
        corrections = corrections,
        initialPredictorProbability = 1D,
        correctorProbability = correctivePredictorProbability)
      case CombineFunctionEnum.FALSE_POSITIVE => List() -> SequentialCorrectionPredictor.falsePositivesCombineFunction(
        initialPredictions = initialPredictions,
        corrections = corrections,
        initialPredictorProbability = 1D,
        correctorProbability = correctivePredictorProbability)
      case CombineFunctionEnum.MISMATCH_TWO_MODEL =>
        // Only this combine function needs the secondary corrector, and its presence is not
        // checked at construction. A missing one surfaces here, after the initial and primary
        // predictions have already been computed.
        val secondaryCorrections = secondaryCorrectionsOption.getOrElse(
          throw new EngineException("Need secondary corrections")
        )

        // Get secondary corrector (If need to for `MISMATCH_TWO_MODEL`)
        val secondaryCorrector = secondaryCorrectivePredictor.getOrElse(throw new EngineException("Need secondary corrector"))
        val secondaryCorrectorProbability = secondaryCorrectivePredictorProbability.getOrElse(
          throw new EngineException("Need probability for secondary corrective predictor")
        )

        List() -> SequentialCorrectionPredictor.mismatchTwoModelCombineFunction(
          initialPredictions = initialPredictions,
          positiveCorrections = corrections,
          negativeCorrections = secondaryCorrections,
          initialPredictorProbability = 1D,
          positiveCorrectorProbability = correctivePredictorProbability,
          negativeCorrectorProbability = secondaryCorrectorProbability
        )
      // Any combine function not matched above fails at predict time, not when the predictor is
      // built.
      case _ => throw new EngineException(s"No combine function defined for $combineFunction")
    }

    // The returned Datum.Info list is always empty in every branch. The datumInfo from the
    // corrector is not passed on.
    predictions
  }

  /**
   * Blank target rows are kept if either the initial or the primary corrective predictor asks for
   * them.
   */
  override def keepBlankTargetRowsParam: Boolean =
    initialPredictor.keepBlankTargetRowsParam || correctivePredictor.keepBlankTargetRowsParam

  /**
   * With Map ++, the right operand wins on duplicate keys, so the corrector's category entries
   * override the initial predictor's.
   */
  override def categoryMap: CategoryMap = {
    initialPredictor.categoryMap ++ correctivePredictor.categoryMap
  }

  /**
   * As with categoryMap, the corrector's ordinal entries override the initial predictor's on
   * shared keys.
   */
  override def ordinalMap: OrdinalMap = {
    initialPredictor.ordinalMap ++ correctivePredictor.ordinalMap
  }

  /**
   * distinct removes columns needed by several children. Only columns of Original origin are kept,
   * so columns not of that origin are not demanded from the input.
   */
  override def requiredColumns: List[ColHead] = {
    (initialPredictor.requiredColumns ++ correctivePredictor.requiredColumns ++
      secondaryCorrectivePredictor.map(_.requiredColumns).getOrElse(List())).distinct.filter(_.origin == DataOrigin.Original)
  }

  override def analyze(data: TypedDataset, idMap: Option[Map[Datum, SValue]], hasResponse: Boolean): Evaluation = ???

  /**
   * Only the node type and combine function are stored here. Child resources are gathered
   * separately in buildGlobalMaps under their own IDs.
   */
  override protected[zalralio] def getResources: SequentialCorrectionPredictorResources =
    new SequentialCorrectionPredictorResources(PredictorNodeTypeEnum.SequentialCorrection, combineFunction)

  /**
    * Make predictions on a dataset
    * @param data [[com.zalralio.predictor.TypedDataset]]. Data on which to predict
    * @param idMap Mapping of Datum to [[com.zalralio.predictor.SValue]]
    * @param canGuess Can the model make a guess (true) or just return NotEnoughInformation
    *                 in cases where prediction is not obvious
    * @param responseInfo Information about the response (target) variable
    * @param idFormat Format of ID (label) field @see [[com.zalralio.predictor.IdFormat]]
    * @param rawData Optional raw data.
    * @return Predictions for the data
    */
  override def predict(data: TypedDataset,
                       idMap: Option[Map[Datum, SValue]],
                       canGuess: Boolean,
                       responseInfo: ResponseInfo,
                       idFormat: IdFormat.Value,
                       rawData: Option[Data[Array[SValue]]]
                      ): (List[Datum.Info], Data[BinaryPrediction]) = {

    //Give initial predictor a data to predict on, and collect intermediate data
    initialPredictor.collectData = true

    //Get initial prediction and intermediate data
    val Evaluation(initialPredictions, intermediateObjects, quantificationInfo) = initialPredictor.analyze(
      data, idMap, responseInfo.hasResponse
    )

    /*
    Add intermediate predictions as a feature for correctivePredictor and secondaryCorrectivePredictor to train/predict on
    */
    val dataWithPrediction = intermediateObjects.collectedDataRDD.addCategoricColumn(
      initialPredictions.map(_.response),
      ColHead(Consts.predictionColName, Categorical)
    )

    // Both correctors predict on dataWithPrediction, so the initial prediction is one of their
    // input features.
    val (corrections, secondaryCorrectionsOption) = {
      // Get corrective prediction
      val (datumInfo, intermediateCorrections) = correctivePredictor.predict(
        dataWithPrediction, idMap, canGuess, responseInfo.hasResponse, idFormat, rawData
      )

      // Get secondary corrective predictions (If need to for `MISMATCH_TWO_MODEL`)
      val secondaryCorrections = secondaryCorrectivePredictor map {
        cp =>
          // Only the response data is used from this call. Its datum info is discarded.
          cp.predict(
            dataWithPrediction, idMap, canGuess, responseInfo, idFormat, rawData
          )._2
      }

      (intermediateCorrections, secondaryCorrections)
    }

    // Aggregate prediction with corrections using combine function
    val predictions = combineFunction match {
      case CombineFunctionEnum.MISMATCH => List() -> SequentialCorrectionPredictor.xorCombineFunction(
        initialPredictions = initialPredictions,
        corrections = corrections,
        initialPredictorProbability = 1D,
        correctorProbability = correctivePredictorProbability)
      case CombineFunctionEnum.FALSE_NEGATIVE => List() -> SequentialCorrectionPredictor.falseNegativesCombineFunction(
        initialPredictions = initialPredictions,
        corrections = corrections,
        initialPredictorProbability = 1D,
        correctorProbability = correctivePredictorProbability)
      case CombineFunctionEnum.FALSE_POSITIVE => List() -> SequentialCorrectionPredictor.falsePositivesCombineFunction(
        initialPredictions = initialPredictions,
        corrections = corrections,
        initialPredictorProbability = 1D,
        correctorProbability = correctivePredictorProbability)
      // Only this combine function needs the secondary corrector, and its presence is not checked
      // at construction. A missing one surfaces here, after the initial and primary predictions
      // have already been computed.
      case CombineFunctionEnum.MISMATCH_TWO_MODEL =>
        val secondaryCorrections = secondaryCorrectionsOption.getOrElse(
          throw new EngineException("Need secondary corrections")
        )

        // Get secondary corrector (If need to for `MISMATCH_TWO_MODEL`)
        val secondaryCorrector = secondaryCorrectivePredictor.getOrElse(throw new EngineException("Need secondary corrector"))
        val secondaryCorrectorProbability = secondaryCorrectivePredictorProbability.getOrElse(
          throw new EngineException("Need probability for secondary corrective predictor")
        )

        List() -> SequentialCorrectionPredictor.mismatchTwoModelCombineFunction(
          initialPredictions = initialPredictions,
          positiveCorrections = corrections,
          negativeCorrections = secondaryCorrections,
          initialPredictorProbability = 1D,
          positiveCorrectorProbability = correctivePredictorProbability,
          negativeCorrectorProbability = secondaryCorrectorProbability
        )
      // Any combine function not matched above fails at predict time, not when the predictor is
      // built.
      case _ => throw new EngineException(s"No combine function defined for $combineFunction")
    }

    // Predictions and actual responses are paired by position, so data.getResponseData must be in
    // the same row order as the predictions.
    val predictionsWithResponse = predictions._2 zip data.getResponseData

    // Calculate and assign confusion matrix of how initial prediction + its correction performs against actuals
    lastConfusionMatrix_A = Predictor.getConfusionMatrix(
      predictionsWithResponse, responseInfo.blankTargetRowCount
    )

    // The returned Datum.Info list is always empty. The confusion matrix above is stored as a side
    // effect.
    predictions
  }

  override def predict(data: QuantifiedData, canGuess: Boolean, hasResponse: Boolean): Data[BinaryPrediction] = ???

  override def buildGlobalMaps(parentId: PredictorId): (List[(PredictorId, List[PredictorRolePairWithProbability])], List[(PredictorId, PredictorResources)]) = {

    // Generate a predictor ID for the initial, primary and secondary corrective predictor
    val initialPredictorId: PredictorId = s"$parentId.${PredictorRoleEnum.BasePredictor}"

    // Child IDs are the parent ID, a dot, and the role name. For a parent "root", every child ID
    // starts with "root.", so IDs stay unique per role within one node.
    val correctivePredictorId: PredictorId = s"$parentId.${PredictorRoleEnum.Corrector}"

    // When there is no secondary corrector, the ID becomes the predictorIdNotPresent sentinel
    // rather than being dropped. The SecondaryCorrector role is always written into the role list
    // below, and apply() requires that role and checks the sentinel.
    val secondaryCorrectivePredictorId: PredictorId =
      secondaryCorrectivePredictor.fold(ifEmpty = predictorIdNotPresent)(
        _ => s"$parentId.${PredictorRoleEnum.SecondaryCorrector}"
      )

    // Recursively retrieve global maps from children predictors (if any)
    val initialPredictorResult = initialPredictor.buildGlobalMaps(initialPredictorId)

    val correctivePredictorResult = correctivePredictor.buildGlobalMaps(correctivePredictorId)

    val secondaryCorrectivePredictorResult = secondaryCorrectivePredictor.map(
      _.buildGlobalMaps(secondaryCorrectivePredictorId)
    ).getOrElse((Nil, Nil))

    // Merge them with the current node's children info
    ((correctivePredictorResult._1 ++
      secondaryCorrectivePredictorResult._1 ++
      initialPredictorResult._1 :+ (parentId, {
      // The SecondaryCorrector entry is always listed, with probability 1D when there is no
      // secondary corrector, so apply() always finds all three roles.
      List(
        PredictorRolePairWithProbability(correctivePredictorId, PredictorRoleEnum.Corrector, correctivePredictorWithProbability._2),
        PredictorRolePairWithProbability(secondaryCorrectivePredictorId, PredictorRoleEnum.SecondaryCorrector, secondaryCorrectivePredictorWithProbability.map(_._2).getOrElse(1D)),
        PredictorRolePairWithProbability(initialPredictorId, PredictorRoleEnum.BasePredictor, 1D)
      )
    })), (
      initialPredictorResult._2 ++
        correctivePredictorResult._2 ++
        secondaryCorrectivePredictorResult._2 ++
      List(
        Option((correctivePredictorId, correctivePredictor.getResources)),
        secondaryCorrectivePredictor map (e => (secondaryCorrectivePredictorId, e.getResources)),
        Option((initialPredictorId, initialPredictor.getResources))
      ).flatten
      ))
  }
}

object SequentialCorrectionPredictor extends Serializable {

  /**
    * Combine by mismatching with corrections to create new prediction
    * @param initialPredictions Original predictions to be corrected
    * @param corrections Corrections to be exclusive or-ed with originals
    * @return Corrected/corroborated predictions
    */
  def xorCombineFunction(initialPredictorProbability: Probability,
                         initialPredictions: Data[BinaryPrediction],
                         correctorProbability: Probability,
                         corrections: Data[BinaryPrediction]): Data[BinaryPrediction] = {

    // Rows are paired by position, so corrections must cover the same rows in the same order as
    // initialPredictions. This holds because the corrector predicts on data derived from the same
    // collected rows.
    initialPredictions zip corrections map {

      case (i, c) =>

        // Contributions are weighted per source. The caller passes 1D for the initial predictor,
        // while the corrector's weight is its configured probability.
        val aggregateContributors = getSortedContributions(List(
          (initialPredictorProbability, i.contributors),
          (correctorProbability, c.contributors)
        ))

        // The response is the XOR of the two: a positive correction flips the initial answer and a
        // negative one keeps it. Confidence is taken from the corrector, not from the initial
        // predictor.
        i.copy(response = xor(i.response, c.response), confidence = c.confidence, contributors = aggregateContributors)
    }
  }

  /**
    * Combine with corrections to create new prediction, which is positive only where
    * the initial prediction is positive and the correction is negative
    *
    * @param initialPredictions Original predictions to be corrected
    * @param corrections Corrections to the original classifications
    * @return Corrected/corroborated predictions
    */
  def falsePositivesCombineFunction(initialPredictorProbability: Probability,
                                    initialPredictions: Data[BinaryPrediction],
                                    correctorProbability: Probability,
                                    corrections: Data[BinaryPrediction]): Data[BinaryPrediction] = {
    initialPredictions zip corrections map {
      case (i, c) =>

        val aggregateContributors = getSortedContributions(List(
          (initialPredictorProbability, i.contributors),
          (correctorProbability, c.contributors)
        ))

        // Worked cases: initial positive with correction negative gives positive. Initial positive
        // with correction positive gives negative. Initial negative always gives negative,
        // whatever the correction.
        i.copy(
          response = and(i.response, not(c.response)),
          confidence = c.confidence,
          contributors = aggregateContributors
        )
    }
  }

  /**
    * Combine with corrections to create new prediction, which is positive where
    * the initial prediction is positive or the correction flags a false negative
    *
    * @param initialPredictions Original predictions to be corrected
    * @param corrections Corrections to the original classifications
    * @return Corrected/corroborated predictions
    */
  def falseNegativesCombineFunction(initialPredictorProbability: Probability,
                                    initialPredictions: Data[BinaryPrediction],
                                    correctorProbability: Probability,
                                    corrections: Data[BinaryPrediction]): Data[BinaryPrediction] = {
    initialPredictions zip corrections map {
      case (i, c) =>

        val aggregateContributors = getSortedContributions(List(
          (initialPredictorProbability, i.contributors),
          (correctorProbability, c.contributors)
        ))

        // Worked cases: initial positive stays positive. Initial negative with correction positive
        // gives positive, and with correction negative stays negative.
        i.copy(
          response = or(i.response, c.response),
          confidence = c.confidence,
          contributors = aggregateContributors
        )
    }
  }

  /**
    * Combine by mismatching with corrections to create new prediction, using the negativeCorrections
    * for correcting the cases where initialPredictions are negative and positiveCorrections
    * for correcting the cases where initialPredictions are positive
    *
    * @param initialPredictions Original predictions to be corrected
    * @param positiveCorrections Corrections to the originally classified positives
    * @param negativeCorrections Corrections to the originally classified negatives
    * @return Corrected/corroborated predictions
    */
  def mismatchTwoModelCombineFunction(initialPredictorProbability: Probability,
                                      initialPredictions: Data[BinaryPrediction],
                                      positiveCorrectorProbability: Probability,
                                      positiveCorrections: Data[BinaryPrediction],
                                      negativeCorrectorProbability: Probability,
                                      negativeCorrections: Data[BinaryPrediction]): Data[BinaryPrediction] = {

    initialPredictions zip positiveCorrections zip negativeCorrections map {

      case ((i, p), n) =>

        val aggregateContributors = getSortedContributions(List(
          (initialPredictorProbability, i.contributors),
          (positiveCorrectorProbability, p.contributors),
          (negativeCorrectorProbability, n.contributors)
        ))

        // Confidence comes from whichever corrector decides the row. The positive corrector
        // applies to initially positive rows and the negative corrector to the rest, so each row
        // gets exactly one corrector's confidence.
        val conf = if (i.response == Response.Bool.Positive.value) p.confidence else n.confidence

        // For a positive initial prediction the result is not(p); for a negative one it is n. So
        // positive-and-p-negative stays positive, and negative-and-n-positive flips to positive.
        // Each corrector only matters on its own side of the initial split.
        i.copy(
          response = or(
            and(i.response, not(p.response)),
            and(not(i.response), n.response)
          ), confidence = conf,
          contributors = aggregateContributors
        )
    }
  }

  /**
    * Instantiate new SequentialCorrectionPredictor from PredictorResources
    * NOTE: responsibility of caller to make sure supplied PredictorResources is suitable for a
    *        SequentialCorrectionPredictor in both quantity and type of resources
    * @param globalPredictorResources Resources from which the predictor will be built
    * @param predictorId Predictor ID of this particular predictor node
    * @return SequentialCorrectionPredictor built from supplied resources
    */
  def apply(globalPredictorResources: Map[PredictorId, PredictorResources],
            predictorRoleLinkMap: Map[String, List[PredictorRolePairWithProbability]],
            predictorId: PredictorId): Predictor = {

    // Retrieve the predictor ID of the children predictor nodes
    val predictorRoleMap: Map[PredictorRoleEnum.Type, (PredictorId, Probability)] =
      // Map.apply throws NoSuchElementException if this node has no role list. With toMap, a
      // duplicated role keeps only its last entry.
      predictorRoleLinkMap(predictorId).map(p =>
        p.predictorRole -> (p.predictorId, p.probability)
      ).toMap

    // Retrieve the children predictor IDs (and probabilities) by role
    val initialPredictorId = predictorRoleMap.getOrElse(
      PredictorRoleEnum.BasePredictor,
      throw new EngineException("Positive predictor role not supplied")
    )

    val correctivePredictorId = predictorRoleMap.getOrElse(
      PredictorRoleEnum.Corrector,
      throw new EngineException("Positive predictor role not supplied")
    )

    // This role is always present in maps built by buildGlobalMaps, even without a secondary
    // corrector. Its absence is signalled by the predictorIdNotPresent ID, so a missing role here
    // means the map did not come from that method.
    val secondaryPredictorId = predictorRoleMap.getOrElse(
      PredictorRoleEnum.SecondaryCorrector,
      throw new EngineException("Secondary predictor role not supplied")
    )

    // Helper function to build children predictors
    def buildPredictorFromId(predictorId: PredictorId) = {

      val predictorResources = globalPredictorResources.getOrElse(
        predictorId, throw new Exception("Predictor resources not found")
      )

      // Resources without a node type are treated as Legacy. The cast assumes whatever is stored
      // under that key is a PredictorNodeTypeEnum value.
      val predictorNodeTypeEnum = predictorResources.toMap.getOrElse(
        com.zalralio.predictor.PredictorParts.predictorNodeTypeEnum, PredictorNodeTypeEnum.Legacy
      ).asInstanceOf[PredictorNodeTypeEnum.Type]

      // Children are built through the factory with the same global maps, so nested sequential
      // nodes are rebuilt recursively.
      MasterPredictor.predictorFactory(
        globalPredictorResources = globalPredictorResources,
        predictorRoleLinkMap = predictorRoleLinkMap,
        predictorNodeTypeEnum = predictorNodeTypeEnum,
        predictorId = predictorId
      )
    }

    // Build children predictors
    val initialPredictor = buildPredictorFromId(initialPredictorId._1)
    // The probability stays paired with the predictor because the constructor takes a (Predictor,
    // Probability) tuple.
    val correctivePredictor = (buildPredictorFromId(correctivePredictorId._1), correctivePredictorId._2)
    val secondaryCorrectivePredictor: Option[(Predictor, Double)] = {
      // The sentinel ID marks an absent secondary corrector. Its probability, written as 1D in
      // that case, is ignored.
      if(secondaryPredictorId._1 != predictorIdNotPresent) {
        Option((buildPredictorFromId(secondaryPredictorId._1), secondaryPredictorId._2))
      } else None
    }

    // Retrieve this node's resources
    val sequentialCorrectionPredictorResources = globalPredictorResources.getOrElse(
      predictorId, throw new Exception("Predictor resources not found")
    )

    // Build the combine function enum
    val combineFunctionEnum = sequentialCorrectionPredictorResources.toMap.getOrElse(
      com.zalralio.predictor.PredictorParts.combineFunction,
      throw new EngineException("Can't load combine function for sequential correction predictor")
    ).asInstanceOf[CombineFunctionEnum.Type]

    // Instantiate a new predictor object from the resources
    new SequentialCorrectionPredictor(
      initialPredictor,
      correctivePredictor,
      secondaryCorrectivePredictor,
      combineFunctionEnum
    )
  }
}
