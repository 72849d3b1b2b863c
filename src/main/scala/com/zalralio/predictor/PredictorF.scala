package com.zalralio.predictor

import com.zalralio.rddlike.{AccumulatorProvider, RDDLike}
import com.zalralio.predictor.PredictorParts.Part

/**
 * Extends Serializable, so the var flags below are serialized with the instance; setting a flag
 * after a copy is made does not reach that copy. Type-class instances come in as implicits on each
 * call rather than being held as fields.
 */
abstract class PredictorF[F[_]] extends Serializable {
  /**
    * Determines whether to collect the prediction data when analyzing.
    *
    * Defaults to false since all prediction data can be large and collecting it will introduce considerable overhead.
    */
  var collectData = false

  /**
   * Null until an implementation assigns it, so callers must check for null; each assignment
   * replaces the previous matrix.
   */
  var lastConfusionMatrix: ConfusionMatrix = null

  /**
    * Setting dataAlreadyQuantified to true allows the user to pre-quantify the data and provide it via the
    * predict(QuantifiedDataF) method.
    *
    * Defaults to false.
    */
  var dataAlreadyQuantified = false

  /**
    * Runs predictions on the input test data using the trained model.
    *
    * If <code>idMap</code> is given, prediction tags are keyed by the mapped identifier rather than input Datum order.
    * If <code>canGuess</code> is true the model will attempt to make a prediction when it lacks information to do so.
    *
    * @param data The data on which to be predicted
    * @param idMap The map of data elements to unique identifiers
    * @return the quantification infos together with the predictions
    */
  def predict(data: TypedDatasetF[F],
              idMap: Option[Map[Datum, SValue]],
              canGuess: Boolean,
              hasResponse: Boolean,
              idFormat:IdFormat.Value,
              rawData: Option[F[Array[SValue]]])
             (implicit R:RDDLike[F], A:AccumulatorProvider[F]) : (List[Datum.Info],F[BinaryPrediction])

  /**
    * Runs predictions on the input test data using the trained model.
    *
    * If <code>canGuess</code> is true the model will attempt to make a prediction when it lacks information to do so.
    *
    * @param data The data on which to be predicted
    * @return the predictions
    */
  def predict(data: QuantifiedDataF[F],
              canGuess: Boolean,
              hasResponse: Boolean)(implicit R:RDDLike[F]): F[BinaryPrediction]

  /**
    * Evaluates the performance of the given TypedDatasetF and optionally uses the given map of Datum to identifiers.
    *
    * If <code>idMap</code> is given, prediction tags are keyed by the mapped identifier rather than input Datum order.
    *
    * @param data The test data used for evaluation
    * @param idMap a Map of data to unique identifiers
    * @return an Evaluation of the data
    */
  def analyze(data: TypedDatasetF[F],
              idMap: Option[Map[Datum,SValue]],
              hasResponse: Boolean)
             (implicit R:RDDLike[F], A:AccumulatorProvider[F]) : Evaluation[F]

  // begin stuff to save
  protected [zalralio] def resources: Map[Part, Any]

  /**
   * Together with resources these make up the state to save; anything a predictor needs after
   * reloading belongs in this group.
   */
  def requiredColumns:List[ColHead]
  def categoryMap:CategoryMap
  def ordinalMap:OrdinalMap
  // end stuff to save
}
