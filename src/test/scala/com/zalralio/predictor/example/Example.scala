package com.zalralio.predictor.example

import com.zalralio.predictor.{BinaryPrediction, Models, NumericPrediction, PredictionRunner}
import com.zalralio.predictor.Identifier.UID
import com.zalralio.predictor.api.PredictionApi

import scala.collection.JavaConverters._
import scala.io.Source

/**
 * Saves a small hand-made binary model as a model jar, then predicts the rows of the CSV file
 * given as the argument (first line the header) and prints one line a row.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val model = Models.saveJar(Models.v02(Models.mergedScores).getResources.toMap)
    val lines = Source.fromFile(args(0)).getLines().map(_.split(",", -1).toList.asJava).toList
    val runner = new PredictionRunner(model, PredictionRunner.PredictionType.Binary)
    val printed = runner.predict(lines.tail.asJava, lines.head, lines.head.get(0), new PredictionRunner.PredictionVisitor[String] {
      def caseBinary(out: PredictionApi.Out[BinaryPrediction]): String = {
        val p = out.prediction
        val answer = if (p.outOfRange) "out of range" else s"${if (p.response == 1) "positive" else "negative"} ${p.confidence.getOrElse(0.0)}"
        s"${out.id.collect { case UID(uid) => uid }.get} $answer ${p.contributors.headOption.map(_.contributor).getOrElse("")}"
      }
      def caseNumeric(out: PredictionApi.Out[NumericPrediction]): String = out.toString
    })
    printed.asScala.foreach(println)
  }
}
