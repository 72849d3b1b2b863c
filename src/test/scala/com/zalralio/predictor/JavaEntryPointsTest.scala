/*
 * Checks the Java-facing loaders. JavaPredictionApi builds predictors from a map of part names to
 * Base64 texts. PredictionRunner loads from a jar path or such a map, hands each output to a
 * PredictionVisitor, and returns the visitor's strings in row order.
 */
package com.zalralio.predictor

import com.zalralio.predictor.Identifier.{RowID, UID}
import com.zalralio.predictor.Models._
import com.zalralio.predictor.PredictionRunner.{PredictionType, PredictionVisitor}
import com.zalralio.predictor.api.{JavaPredictionApi, PredictionApi}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class JavaEntryPointsTest {

  val header = List("id", "colour", "size").asJava
  val rows = List(List("a", "red", "15").asJava, List("b", "blue", "5").asJava).asJava

  def binaryParts = v02(mergedScores).getResources.toMap

  @Test def mapsOfPartsLoadLikeJars(): Unit = {
    val binary = JavaPredictionApi.binary(partTexts(binaryParts)).get
    val predictions = binary.predict(rows, header, "id")
    // The result can be read more than once.
    for (_ <- 1 to 2) assertEquals(List(UID("a") -> 1, UID("b") -> 0), predictions.asScala.toList.map(o => o.id.get -> o.prediction.response))
    try { binary.predict(rows, header, "uid"); fail() } catch { case e: EngineException => assertEquals("header does not contain uid", e.getMessage) }

    val numeric = JavaPredictionApi.numeric(partTexts(updated.getResources.toMap)).get
    // Red with size 15 gives 100 + 10 * 1.0 + 2 * (15 - 10) / 5 + 5 = 117.
    assertEquals(List(117.0), numeric.predictRaw(List(List("red", "15").asJava).asJava, List("colour", "size").asJava).asScala.map(_.prediction.response.value).toList)

    // Without the merges part, loading gives a failed Try holding an EngineException.
    val withoutMerges = JavaPredictionApi.binary(partTexts(binaryParts - PredictorParts.merges))
    assertTrue(withoutMerges.failed.get.isInstanceOf[EngineException])
  }

  val visitor = new PredictionVisitor[String] {
    // Renders a UID as itself, a row id as its values joined by |, and anything else as -.
    def id(out: PredictionApi.Out[_]) = out.id match {
      case Some(UID(uid)) => uid
      case Some(RowID(Some(row))) => row.mkString("|")
      case _ => "-"
    }
    def caseBinary(out: PredictionApi.Out[BinaryPrediction]) = s"${id(out)} ${out.prediction.response}"
    def caseNumeric(out: PredictionApi.Out[NumericPrediction]) = s"${id(out)} ${out.prediction.response.value}"
  }

  @Test def predictionRunnerHandsEachOutputToTheVisitor(): Unit = {
    val binary = new PredictionRunner(saveJar(binaryParts), PredictionType.Binary)
    // NoId renders as -, RowIsId as the joined row, and the "id" column as the UID.
    assertEquals(List("- 1", "- 0"), binary.predict(rows, header, PredictionRunner.IdFormat.NoId, visitor).asScala.toList)
    assertEquals(List("a|red|15 1", "b|blue|5 0"), binary.predict(rows, header, PredictionRunner.IdFormat.RowIsId, visitor).asScala.toList)
    assertEquals(List("a 1", "b 0"), binary.predict(rows, header, "id", visitor).asScala.toList)

    val numeric = new PredictionRunner(partTexts(updated.getResources.toMap), PredictionType.Numeric)
    // Blue with size 5 gives 100 - 10 + 2 * (5 - 10) / 5 + 5 = 93.
    assertEquals(List("a 117.0", "b 93.0"), numeric.predict(List(List("a", "red", "15").asJava, List("b", "blue", "5").asJava).asJava, header, "id", visitor).asScala.toList)
    // On a one-row sublist, the part-map runner is tried with RowIsId and the jar runner with an
    // id column.
    assertEquals(List(List("a|red|15 1"), List("a 117.0")), List(
      new PredictionRunner(partTexts(binaryParts), PredictionType.Binary).predict(rows.subList(0, 1), header, PredictionRunner.IdFormat.RowIsId, visitor).asScala.toList,
      new PredictionRunner(saveJar(updated.getResources.toMap), PredictionType.Numeric).predict(rows.subList(0, 1), header, "id", visitor).asScala.toList))
  }
}
