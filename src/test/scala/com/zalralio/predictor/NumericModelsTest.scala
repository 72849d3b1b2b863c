/*
 * Builds numeric predictors by hand, saves each as a model jar, loads it back and checks predicted
 * values, out-of-range flags and log-transform outputs against numbers worked out by hand. The
 * helpers chain getResources, saveJar and PredictionApi.numeric, and predict against the shared
 * header, so each row lists colour then size. Round trips through PredictorSerializer check that
 * loaded predictors predict and save again unchanged.
 */
package com.zalralio.predictor

import com.zalralio.predictor.Models._
import com.zalralio.predictor.api.{JavaPredictionApi, PredictionApi}
import com.zalralio.predictor.predictors.{LSMPredictor, Phase1, Phase1Updated, PiecewisePredictor}
import org.junit.Assert._
import org.junit.Test

class NumericModelsTest {

  val header = List("colour", "size")

  /**
   * Keeps only each row's response value, in row order, so a blanked row shows up as NaN in the
   * list.
   */
  def values(api: PredictionApi[NumericPrediction], rows: Seq[String]*) =
    api.predictRaw(rows.iterator, header).map(_.prediction.response.value).toList

  /**
   * Calls get on the load result, so a jar that fails to load throws here.
   */
  def load(predictor: NumericPredictor) = PredictionApi.numeric(saveJar(predictor.getResources.toMap)).get

  /** red scores 2, blue 4, and size adds 1 + size / 2; the model gives 10 + 2 * score. */
  val phase1 = Phase1(LSMPredictor(Array(10.0, 2.0), 1.0), None, Map(colour -> Map(1 -> 2.0, 2 -> 4.0)), Map.empty,
    Map(size -> LSMPredictor(Array(1.0, 0.5), 1.0)), Map.empty, 3.0, 1, 1, Map.empty, colours, Map.empty, Map.empty)

  @Test def phase1PredictsWithItsCorrector(): Unit = {
    // The corrector adds 1 for red; blue is unknown to it and scores its target mean, 0.
    val corrector = phase1.copy(model = LSMPredictor(Array(0.0, 1.0), 1.0), catFuncs = Map(colour -> Map(1 -> 1.0)), numFuncs = Map.empty, targetMean = 0.0)
    val withCorrector = phase1.copy(corrector = Some(corrector))
    // For red, 4 the score is 2 + (1 + 4 / 2) = 5, giving 10 + 2 * 5 = 20, and the corrector adds
    // 1; for blue, 6 the score is 4 + 4 = 8, giving 26 either way.
    assertEquals(List(21.0, 26.0), values(load(withCorrector), Seq("red", "4"), Seq("blue", "6")))
    assertEquals(List(20.0, 26.0), values(load(phase1), Seq("red", "4"), Seq("blue", "6")))
    val rebuilt = PredictorSerializer.numericFromResources(withCorrector.getResources.toMap)
    // A predictor rebuilt straight from resources, with no jar, keeps version 1 and the
    // corrector's extra 1.
    assertEquals((1, 21.0), (rebuilt.version, values(JavaPredictionApi.javaPredictorFrom(rebuilt), Seq("red", "4")).head))
    // A value outside the range blanks the whole row.
    val ranged = load(phase1.copy(rangeMap = Map(size -> (0.0, 10.0)))).predictRaw(Iterator(Seq("red", "50")), header).next().prediction
    assertTrue(ranged.response.value.isNaN && ranged.outOfRange.isOutOfRange)
  }

  @Test def phase1UpdatedRescalesFillsBlanksAndFlagsRanges(): Unit = {
    val api = load(updated)
    val out = api.predictRaw(Iterator(Seq("red", "15"), Seq("blue", ""), Seq("green", "12"), Seq("red", "30")), header).map(_.prediction).toList
    // blue's blank size takes the range midpoint; green is unseen and weighs log2(0.2 / 0.8) = -2.
    assertEquals(List(117.0, 95.0, 85.8), out.take(3).map(_.response.value))
    assertTrue(out(3).response.value.isNaN)
    // A filled blank size and an unseen colour are still flagged with their column, even though
    // those rows get a value.
    assertEquals(List(OutOfRange(false), OutOfRange(true, List("size")), OutOfRange(true, List("colour")), OutOfRange(true, List("size"))),
      out.map(_.outOfRange))

    val logged = updated.copy(logTransform = true, coeffs = Array(1.0, 0.5, 0.0), correctorCoeffs = Array.empty)
    val logApi = load(logged)
    assertEquals(List("lnTarget", "lnPrediction", "residual", "lnResidual", "ResidualOfLns"), logApi.additionalCols)
    // Appending a target column makes the log model fill additionalOutputs; the target 2 is
    // compared with the prediction exp(1.5), about 4.48.
    val withTarget = logApi.predictRaw(Iterator(Seq("red", "15", "2")), header :+ "target").next().prediction
    val prediction = Math.exp(1.5)
    assertEquals(prediction, withTarget.response.value, 1e-9)
    assertArrayEquals(Array(Math.log(2), 1.5, prediction - 2, Math.log(prediction - 2), 1.5 - Math.log(2)), withTarget.additionalOutputs.get, 1e-9)

    // A loaded predictor saves again as it was saved.
    val loaded = PredictorSerializer.numericFromPath(saveJar(updated.getResources.toMap)).get
    // Saving and loading twice checks that linearMoments and eventScores survive a load unchanged.
    val reloaded = PredictorSerializer.numericFromPath(saveJar(loaded.getResources.toMap)).get.asInstanceOf[Phase1Updated]
    assertArrayEquals(updated.linearMoments, reloaded.linearMoments, 0.0)
    assertEquals(updated.eventScores, reloaded.eventScores)
    // Without population metrics an unseen value has no weight, and the model still saves and loads.
    val unweighted = updated.copy(populationMetrics = None)
    assertEquals(List(117.0), values(load(unweighted), Seq("red", "15")))
    assertEquals(None, PredictorSerializer.numericFromResources(unweighted.getResources.toMap).asInstanceOf[Phase1Updated].populationMetrics)
  }

  @Test def piecewiseNumericPredictsEachRowWithItsPartition(): Unit = {
    val red = Term.Symbol(0, colour, 1, 1)
    // With every weight but the intercept zero, this partition predicts 50 for any row.
    val constant = updated.copy(coeffs = Array(50.0, 0.0, 0.0), correctorCoeffs = Array.empty, linearMoments = Array(3.0))
    // Rows whose red term is 1 use updated and the rest use constant, so red, 15 matches updated's
    // 117 and blue gets 50.
    val piecewise = PiecewisePredictor.Numeric(2, List(Partition(List(red -> 1.0), updated), Partition(List(red -> 0.0), constant)),
      Map.empty, Map.empty, List(colour, size))
    assertEquals(List(117.0, 50.0), values(load(piecewise), Seq("red", "15"), Seq("blue", "")))
    val rebuilt = PredictorSerializer.createPiecewiseNumericPredictor(piecewise.getResources.toMap)
    assertEquals(List(117.0, 50.0), values(JavaPredictionApi.javaPredictorFrom(rebuilt), Seq("red", "15"), Seq("blue", "")))
    val loaded = PredictorSerializer.numericFromPath(saveJar(piecewise.getResources.toMap)).get.asInstanceOf[PiecewisePredictor.Numeric]
    // Each loaded partition keeps its own moments: updated's (1, 2) and constant's (3).
    assertEquals(List(List(1.0, 2.0), List(3.0)), loaded.partitions.map(_.value.linearMoments.toList))
    assertEquals(piecewise.partitions.map(_.value.populationMetrics), loaded.partitions.map(_.value.populationMetrics))
  }

  @Test def numericLoadingAndPredictingFailAsTheCodeSays(): Unit = {
    // The input is empty, so the missing size column is caught from the header alone.
    val missing = try { load(updated).predictRaw(Iterator.empty, List("colour")); "" } catch { case e: EngineException => e.getMessage }
    assertEquals("Prediction dataset missing required columns: size", missing)
    // A jar holding only coefficients gives a failed result carrying an EngineException instead of
    // throwing.
    assertTrue(PredictionApi.numeric(saveJar(Map(PredictorParts.coeffs -> Array(1.0)))).failed.get.isInstanceOf[EngineException])
  }
}
