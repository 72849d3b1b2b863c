/*
 * Wraps a predictor so Java callers can use it: Java lists of string rows and a header are
 * converted to Scala sequences, passed to the inherited predict or predictRaw, and the results are
 * returned as Java iterables. The companion object loads a serialized binary or numeric predictor
 * from a path or a resource map. It then builds the wrapper by passing that predictor's columns,
 * maps and predict call into the constructor. Any loading failure stays inside the returned Try.
 */
package com.zalralio.predictor.api

import java.lang.{Iterable => JIterable}
import java.util.{Iterator => JIterator, List => JList}

import com.zalralio.predictor._

import scala.collection.JavaConverters._
import scala.util.Try

class JavaPredictionApi[P <: Prediction](
  requiredColumns    : List[ColHead],
  categoryMap        : CategoryMap,
  ordinalMap         : OrdinalMap,
  additionalColumns  : List[String],
  targetColumnName   : String,
  predict : TypedDataset => (List[Datum.Info], List[P])
) extends PredictionApi[P](
  requiredColumns, categoryMap, ordinalMap, additionalColumns, targetColumnName, predict
) {
  import PredictionApi._

  def predict(
    data: JList[JList[String]], header: JList[String], idColumn: String
  ): JIterable[Out[P]] = header.contains(idColumn) match {
    case true  => new JIterable[Out[P]] {
      // Each call to iterator converts the rows again and reruns prediction, so the iterable can
      // be traversed repeatedly, predicting anew on each pass.
      def iterator : JIterator[Out[P]] = predict(
        data.asScala.toIterator map (_.asScala.toSeq), header.asScala.toList, Some(idColumn)
      ).asJava
    }
    case false => throw new EngineException(s"header does not contain $idColumn", true)
  }

  def predict(
    data: JList[JList[String]], header: JList[String]
  ): JIterable[Out[P]] =
    new JIterable[Out[P]] {
      // Passing None as the id column name means the outputs carry no id.
      def iterator : JIterator[Out[P]] = predict(
        data.asScala.toIterator map (_.asScala.toSeq), header.asScala.toList, None
      ).asJava
    }

  def predictRaw(
    data: JList[JList[String]], header: JList[String]
  ): JIterable[Out[P]] =
    new JIterable[Out[P]] {
      // Uses the same per-iterator conversion as predict, but calls the two-argument predictRaw
      // instead.
      def iterator : JIterator[Out[P]] = predictRaw(
        data.asScala.toIterator map (_.asScala.toSeq), header.asScala.toList
      ).asJava
    }

}

object JavaPredictionApi {

  def javaPredictorFrom(predictor: Predictor): JavaPredictionApi[BinaryPrediction] =
    new JavaPredictionApi[BinaryPrediction](
      requiredColumns   = predictor.requiredColumns,
      categoryMap       = predictor.categoryMap,
      ordinalMap        = predictor.ordinalMap,
      additionalColumns = Nil,
      targetColumnName  = "",
      predict           = {(data: TypedDataset) =>
        // The predictor is called with IdFormat.NoId and fixed flags, and its infos are kept. The
        // numeric wrapper below returns Nil for infos instead.
        val (infos, predictions) = predictor.predict(data, None, true, false, IdFormat.NoId, None)
        (infos, predictions.toArray.toList)
      }
    )

  def binary(path: String): Try[JavaPredictionApi[BinaryPrediction]] =
    PredictorSerializer fromPath path map javaPredictorFrom

  def binary(resources: java.util.Map[String, String]): Try[JavaPredictionApi[BinaryPrediction]] =
    // The Java map is converted to an immutable Scala map before deserializing.
    PredictorSerializer fromResourceMap (resources.asScala.toMap) map javaPredictorFrom

  def javaPredictorFrom(predictor: NumericPredictor): JavaPredictionApi[NumericPrediction] =
    new JavaPredictionApi[NumericPrediction](
      requiredColumns   = predictor.requiredColumns,
      categoryMap       = predictor.categoryMap,
      ordinalMap        = predictor.ordinalMap,
      additionalColumns = predictor.additionalColumns,
      targetColumnName  = predictor.targetColumnName,
      predict           = {(data: TypedDataset) =>
        (Nil, predictor.predict(data, canGuess = true).toArray.toList)
      }
    )

  def numeric(path: String): Try[JavaPredictionApi[NumericPrediction]] =
    PredictorSerializer numericFromPath path map javaPredictorFrom

  def numeric(resources: java.util.Map[String, String]): Try[JavaPredictionApi[NumericPrediction]] =
    PredictorSerializer numericFromResourceMap (resources.asScala.toMap) map javaPredictorFrom

}
