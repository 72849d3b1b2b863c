/*
 * Presents a tree of predictors, each stored under a string id, as a single Predictor. On
 * construction it looks up the resources stored under the "Root" id and reads their node type,
 * which defaults to Legacy. It then asks the companion's factory to build the root predictor. The
 * composite node types receive the full resource and role maps so they can build their own
 * children. Prediction and metadata calls go to that root, and serialization hands back the two
 * maps it was given.
 */
package com.zalralio.predictor.predictors

import com.zalralio.predictor.{Datum, _}
import com.zalralio.predictor.PredictorSerializer.{BinaryPredictorResources_v02, BinaryPredictorResources_v03, PredictorResources}
import com.zalralio.predictor.predictors.MasterPredictor.PredictorId
import com.zalralio.rddlike.Data

object PredictorRoleEnum extends Enumeration {
  type Type = Value
  val BasePredictor, PositivePredictor, NegativePredictor, Corrector, SecondaryCorrector = Value
}

/**
 * Links a child predictor id to the role it plays, together with a probability; lists of these are
 * the values of the role map.
 */
case class PredictorRolePairWithProbability
(predictorId : MasterPredictor.PredictorId, predictorRole : PredictorRoleEnum.Type, probability: Probability)

case class PredictorRolePair(predictorId : MasterPredictor.PredictorId, predictorRole : PredictorRoleEnum.Type)

/**
 * Both maps are shared by every node built from them; the role map is passed through to the
 * factory unchanged.
 */
class MasterPredictor (globalPredictorRoleMap : Map[String,List[PredictorRolePairWithProbability]],
                       globalPredictorResourceMap : Map[PredictorId,PredictorSerializer.PredictorResources]) extends Predictor {

  /**
   * Construction throws if the resource map has no entry under rootPredictorId, so every map given
   * here must contain "Root".
   */
  val rootPredictorResources : PredictorResources = globalPredictorResourceMap.getOrElse(MasterPredictor.rootPredictorId,throw new Exception(""))
  /**
   * Root resources with no node-type entry are built as Legacy, meaning a single basic predictor
   * made from those resources.
   */
  val rootPredictorNodeType : MasterPredictor.PredictorNodeTypeEnum.Type =
    rootPredictorResources.toMap.getOrElse(PredictorParts.predictorNodeTypeEnum, MasterPredictor.PredictorNodeTypeEnum.Legacy) match {
      case b =>
        b.asInstanceOf[MasterPredictor.PredictorNodeTypeEnum.Type]
    }
  val rootPredictor : Predictor = MasterPredictor.predictorFactory(
    globalPredictorResourceMap, globalPredictorRoleMap,rootPredictorNodeType, MasterPredictor.rootPredictorId)

  def predict(
               data: TypedDataset,
               idMap: Option[Map[Datum,SValue]],
               canGuess : Boolean,
               hasResponse : Boolean,
               idFormat : IdFormat.Value,
               rawData: Option[Data[Array[SValue]]]
             ): (List[Datum.Info],Data[BinaryPrediction]) = {
    // This overload only delegates, so lastConfusionMatrix_A is left as it was.
    rootPredictor.predict(data,idMap,canGuess,hasResponse,idFormat,rawData)
  }

  def predict(
               data: TypedDataset,
               idMap: Option[Map[Datum,SValue]],
               canGuess : Boolean,
               responseInfo: ResponseInfo,
               idFormat : IdFormat.Value,
               rawData: Option[Data[Array[SValue]]]
             ): (List[Datum.Info],Data[BinaryPrediction]) = {
    val predictions = rootPredictor.predict(data,idMap,canGuess,responseInfo,idFormat,rawData)
    // zip pairs predictions and responses by position, so the root's output must keep the row
    // order of data.
    val predictionsWithResponse = predictions._2.zip(data.getResponseData)
    // Recomputed on every call of this overload, replacing the matrix from any earlier call.
    lastConfusionMatrix_A = Predictor.getConfusionMatrix(predictionsWithResponse,responseInfo.blankTargetRowCount)
    predictions
  }

  override def predict(data: QuantifiedData, canGuess : Boolean, hasResponse : Boolean): Data[BinaryPrediction] = ???

  override def keepBlankTargetRowsParam: Boolean = rootPredictor.keepBlankTargetRowsParam

  override def requiredColumns: List[ColHead] = rootPredictor.requiredColumns

  override def categoryMap: CategoryMap = rootPredictor.categoryMap

  override def analyze(data: TypedDataset, idMap: Option[Map[Datum,SValue]], hasResponse: Boolean): Evaluation = ???

  override def ordinalMap: OrdinalMap = rootPredictor.ordinalMap

  /**
   * Returns the maps rather than the built root, so reloading runs the factory again from "Root".
   */
  override protected[zalralio] def getResources: PredictorResources = {
    new PredictorSerializer.MasterPredictorResources(globalPredictorRoleMap,globalPredictorResourceMap)
  }

}

object MasterPredictor extends Serializable {

  def predictorFactory(globalPredictorResources : Map[PredictorId,PredictorResources],
              predictorRoleLinkMap : Map[String,List[PredictorRolePairWithProbability]],
              predictorNodeTypeEnum : PredictorNodeTypeEnum.Type, predictorId : PredictorId) : Predictor = {
    // Node-type values with no case here, such as PositiveCorrector or MismatchCorrector, raise a
    // MatchError.
    predictorNodeTypeEnum match {
      case PredictorNodeTypeEnum.Legacy =>
        // Looking up an id that is missing from the map throws NoSuchElementException; Legacy
        // nodes accept only v02 or v03 binary resources.
        globalPredictorResources(predictorId) match {
          case v02resources : BinaryPredictorResources_v02 =>
            PredictorSerializer.createBasicPredictor(v02resources.toMap)
          case v03resources : BinaryPredictorResources_v03 =>
            PredictorSerializer.createBasicPredictor(v03resources.toMap)
          case resources =>
            throw new EngineException(s"Unexpected Type of predictor resources ${resources}")
        }
      case PredictorNodeTypeEnum.SequentialCorrection =>
        SequentialCorrectionPredictor(globalPredictorResources,predictorRoleLinkMap,predictorId)
      case PredictorNodeTypeEnum.SubsetRefinement =>
        SubsetRefinementPredictor(globalPredictorResources,predictorRoleLinkMap,predictorId)
    }
  }

  type PredictorId = String

  /**
   * Key under which the entry node of the tree is stored in the resource map.
   */
  val rootPredictorId : PredictorId = "Root"

  object PredictorNodeTypeEnum extends Enumeration {
    type Type = Value
    val Legacy : Type = Value
    val PositiveSubsetRefinement : Type = Value
    val MismatchCorrector : Type = Value
    val PositiveCorrector : Type = Value
    val NegativeCorrector : Type = Value
    val SubsetRefinement : Type = Value
    val SequentialCorrection : Type = Value
  }

}
