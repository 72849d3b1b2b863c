/*
 * Checks binary predictors end to end. Each test builds a model from the shared fixtures in
 * Models, writes its parts to a temporary jar or rebuilds it straight from the part map, and loads
 * it back through PredictionApi. It then compares the responses, contributors and confidences for
 * the red and blue rows. The fixture merge sends red with size 15 to merged code 1 (score 2.0) and
 * blue with size 5 to code 0 (score -1.5), so a plain model answers 1 then 0. Tree predictors go
 * through master, which gathers the role and resource maps a MasterPredictor is built from.
 */
package com.zalralio.predictor

import com.zalralio.predictor.Identifier.{RowID, UID}
import com.zalralio.predictor.Models._
import com.zalralio.predictor.api.{JavaPredictionApi, PredictionApi}
import com.zalralio.predictor.looping.ImprovementResult.TwoDMerge
import com.zalralio.predictor.math.Geometry.{Point, Polygon}
import com.zalralio.predictor.predictors._
import org.junit.Assert._
import org.junit.Test

class BinaryModelsTest {

  val header = List("id", "colour", "size")
  val rows = List(Seq("a", "red", "15"), Seq("b", "blue", "5"))

  /**
   * Round-trips the predictor through a jar file, so every assertion on the result also checks
   * that the parts serialize and load again; get throws if loading failed.
   */
  def load(predictor: Predictor) = PredictionApi.binary(saveJar(predictor.getResources.toMap)).get

  /** The same predictor rebuilt from its part map, without a jar. */
  def fromMap(predictor: Predictor) = JavaPredictionApi.javaPredictorFrom(PredictorSerializer.fromResources(predictor.getResources.toMap))

  /**
   * Keeps only the response codes and drops ids, contributors and confidences.
   */
  def responses(api: PredictionApi[BinaryPrediction]) = api.predictRaw(rows.iterator, header).map(_.prediction.response).toList

  /**
   * Red's weights are the primordial scores for colour code 1 (0.5) and size code 2 (1.0), listed
   * largest first; blue's come from colour code 2 and size code 1, the negatives.
   */
  val redContributors = List(Contribution("size", 1.0), Contribution("colour", 0.5))
  val blueContributors = List(Contribution("size", -1.0), Contribution("colour", -0.5))

  @Test def v02PredictsFromMergedEventScores(): Unit = {
    val api = load(v02(mergedScores))
    // With "id" as the id column each output carries a UID; red's confidence uses the mean
    // contributor weight, (1.0 + 0.5) / 2 = 0.75.
    val List(red, blue) = api.predict(rows.iterator, header, Some("id")).toList
    assertEquals(UID("a"), red.id.get)
    assertEquals(Response.Bool.Positive.value, red.prediction.response)
    assertEquals(redContributors, red.prediction.contributors)
    assertEquals(confidence(0.75), red.prediction.confidence.get, 1e-12)
    assertEquals(Response.Bool.Negative.value, blue.prediction.response)
    assertEquals(blueContributors, blue.prediction.contributors)

    // Without an id column the id is a RowID holding the whole raw row, here blue's.
    val rowIds = api.predict(rows.iterator, header, None).toList
    assertEquals(List("b", "blue", "5"), rowIds(1).id.get.asInstanceOf[RowID].value.get.toList)
    assertEquals(List(1, 0), responses(api))
  }

  @Test def v02WithoutEventScoresAnswersWithTheMergedColumn(): Unit = {
    // The older explicit-parameter writer stores no event scores for a null map.
    val p = v02(mergedScores)
    // The settings and the null event scores go to the explicit-parameter writer; the loaded model
    // must still give the same responses and contributors as the map-based jar.
    val jar = saveJarWith(PredictorSerializer.storeBasicPredictor(p.quantificationIntervals, p.ordinalIntervals, p.merges, null,
      p.primordialEvents, AppSettings(0.0, p.stableSelectionHeader, 0.0, 0.5, 100, 1.0), p.ranges, p.categoryMap, p.ordinalMap))
    val List(red, blue) = PredictionApi.binary(jar).get.predictRaw(rows.iterator, header).toList
    assertEquals((1, redContributors), (red.prediction.response, red.prediction.contributors))
    assertEquals((0, blueContributors), (blue.prediction.response, blue.prediction.contributors))
    // Blue's mean weight, (-1.0 - 0.5) / 2 = -0.75, gives its confidence.
    assertEquals(confidence(-0.75), blue.prediction.confidence.get, 1e-12)
  }

  @Test def v03WithATwoDMergeQuantifiesThroughItsPolygon(): Unit = {
    val x = ColHead("x", DataTypeEnum.Numeric)
    val y = ColHead("y", DataTypeEnum.Numeric)
    val xy = ColHead("xy", DataTypeEnum.Categorical)
    val square = Polygon(List(Point.TwoD(0.0, 0.0), Point.TwoD(10.0, 0.0), Point.TwoD(10.0, 10.0), Point.TwoD(0.0, 10.0)))
    val scores = Map(xy -> Map(1 -> 2.0, 0 -> -2.0))
    // Only the two-dimensional merge decides the xy code here, since the intervals, the
    // one-dimensional merges and the category map are cleared.
    val p = v03(scores).copy(quantificationIntervals = Map.empty, merges = Nil, primordialEvents = scores, stableSelectionHeader = List(x, y),
      ranges = Map(x -> (0.0, 100.0), y -> (0.0, 100.0)), categoryMapParam = Map.empty, improvementResults = List(TwoDMerge(x, y, List(square), xy)))
    // (5, 5) lies inside the square, so it gets code 1 and score 2.0; (50, 5) lies outside it but
    // inside the ranges and scores -2.0; x = 500 is past the 0 to 100 range, so that row is
    // flagged out of range and answers 0.
    val out = load(p).predictRaw(Iterator(Seq("5", "5"), Seq("50", "5"), Seq("500", "5")), List("x", "y")).map(_.prediction).toList
    assertEquals(List(1, 0, 0), out.map(_.response))
    assertEquals(List(confidence(2.0), confidence(-2.0)), out.take(2).map(_.confidence.get))
    assertEquals(List(false, false, true), out.map(_.outOfRange))
    assertTrue(out.forall(_.contributors.isEmpty))
  }

  @Test def boostedPredictorScoresItsBasicPredictors(): Unit = {
    val (predictors, chunkScores) = (List(v02(mergedScores), v02(Map.empty)),
      Map(ColHead("chunk_0", DataTypeEnum.Categorical) -> Map(1 -> 1.0, 0 -> -1.0), ColHead("chunk_1", DataTypeEnum.Categorical) -> Map(1 -> 0.5, 0 -> 2.0)))
    // Each basic predictor's answer is looked up in its own chunk column, chunk_0 for the first
    // and chunk_1 for the second, and the two chunk scores are added.
    val boosted = new BoostedPredictor(predictors, chunkScores, 0.0, 0.0, 100, true)
    val List(red, blue) = load(boosted).predictRaw(rows.iterator, header).map(_.prediction).toList
    // red: 1.0 + 0.5; blue: -1.0 + 2.0
    assertEquals(List(1, 1), List(red.response, blue.response))
    assertEquals(redContributors.toSet, red.contributors.toSet)
    // Blue's confidence still matches the first basic predictor's mean contributor weight of
    // -0.75.
    assertEquals(confidence(-0.75), blue.confidence.get, 1e-12)
    // Rebuilding from the part map must give the same responses as the jar.
    assertEquals(List(1, 1), responses(fromMap(boosted)))
    // The explicit-parameter writer stores no keepBlankTargetRowsParam entry.
    val written = saveJarWith(PredictorSerializer.storeBoostedPredictor(predictors.map(_.getResources.toMap), chunkScores, 0.0, 0.0, 100))
    assertEquals(List(1, 1), responses(PredictionApi.binary(written).get))
  }

  @Test def piecewiseBinaryRoutesEachRowToItsPartition(): Unit = {
    // The symbol stands for colour code 1, red; the partition whose predicate holds it at 1.0
    // takes red rows, and the one at 0.0 takes the rest.
    val red = Term.Symbol(0, colour, 1, 1)
    // Flips the merged scores: code 1 now scores -2.0 and code 0 scores 1.0, so blue's merged code
    // 0 comes out positive.
    val flipped = v03(Map(colourSize -> Map(1 -> -2.0, 0 -> 1.0)))
    val piecewise = PiecewisePredictor.Binary(List(Partition(List(red -> 1.0), v03(mergedScores)), Partition(List(red -> 0.0), flipped)),
      keepBlankTargetRowsParam = true, List(colour, size), colours, Map.empty, sizeIntervals, Map.empty)
    // Both rows come out positive only because blue goes to the flipped partition.
    assertEquals(List(1, 1), responses(load(piecewise)))
    assertEquals(List(1, 1), responses(fromMap(piecewise)))
    // Loaded on its own, the flipped model answers red 0 and blue 1, the reverse of the plain
    // model.
    assertEquals(List(0, 1), responses(PredictionApi.binary(saveJar(flipped.getResources.toMap)).get))
  }

  /** A corrector over the initial prediction column that always answers positive. */
  def alwaysPositive = {
    // The corrector reads the prediction column with the Errata origin; because both codes score
    // 1.0, every row comes out positive.
    val prediction = ColHead(Consts.predictionColName, DataTypeEnum.Categorical)
    prediction.origin = DataOrigin.Errata
    val scores = Map(prediction -> Map(1 -> 1.0, 0 -> 1.0))
    v02(scores).copy(quantificationIntervals = Map.empty, merges = Nil, primordialEvents = scores, stableSelectionHeader = List(prediction),
      ranges = Map.empty, categoryMapParam = Map.empty)
  }

  def master(root: Predictor) = {
    // The root's own resources are appended under rootPredictorId before the map is built, so the
    // MasterPredictor finds them under that id.
    val (roles, resources) = root.buildGlobalMaps(MasterPredictor.rootPredictorId)
    new MasterPredictor(roles.toMap, (resources :+ (MasterPredictor.rootPredictorId -> root.getResources)).toMap)
  }

  @Test def masterPredictorTreesRebuildFromTheirMaps(): Unit = {
    // With MISMATCH and an always-positive corrector, the base answers 1 and 0 become 0 and 1; red
    // keeps its contributors, but its confidence matches a mean weight of 1.0, the corrector's
    // score for every code.
    val sequential = master(new SequentialCorrectionPredictor(v02(mergedScores), (alwaysPositive, 0.5), None, CombineFunctionEnum.MISMATCH))
    val List(red, blue) = load(sequential).predictRaw(rows.iterator, header).map(_.prediction).toList
    assertEquals(List(0, 1), List(red.response, blue.response))
    assertEquals(confidence(1.0), red.confidence.get, 1e-12)
    assertEquals(redContributors, red.contributors)
    assertEquals(List(0, 1), responses(fromMap(sequential)))
    // A corrector that flags every row as a false negative turns the negative row positive.
    assertEquals(List(1, 1), responses(load(master(new SequentialCorrectionPredictor(v02(mergedScores), (alwaysPositive, 0.5), None, CombineFunctionEnum.FALSE_NEGATIVE)))))
    import Response.Bool.{Negative, Unknown}
    // Under three-valued combination, and on Unknown with Unknown, and or on Negative with Unknown
    // in either order, all stay Unknown.
    assertEquals((Unknown.value, Unknown.value, Unknown.value), (Response.Bool.and(Unknown.value, Unknown.value), Response.Bool.or(Negative.value, Unknown.value), Response.Bool.or(Unknown.value, Negative.value)))

    // The refiner scores both merged codes 1.0, so it answers positive for any row.
    val refiner = v02(Map(colourSize -> Map(1 -> 1.0, 0 -> 1.0)))
    val subset = master(new SubsetRefinementPredictor(v03(mergedScores), None, Some((refiner, 0.5)), CombineFunctionEnum.FALSE_NEGATIVE))
    val refined = load(subset).predictRaw(rows.iterator, header).map(_.prediction).toList
    // Only the negative row is refined.
    assertEquals(List(1, 1), refined.map(_.response))
    assertEquals(redContributors, refined.head.contributors)
    // Blue's refined weights are its own -0.5 and -1.0, each times 1.5, with colour now listed
    // first.
    assertEquals(List(Contribution("colour", -0.75), Contribution("size", -1.5)), refined(1).contributors)

    // A secondary corrector that is itself a node keeps its own subtree.
    val nested = new SequentialCorrectionPredictor(v02(mergedScores), (alwaysPositive, 0.6), Some((new SubsetRefinementPredictor(v03(mergedScores),
      Some((alwaysPositive, 0.7)), Some((refiner, 0.4)), CombineFunctionEnum.MISMATCH), 0.5)), CombineFunctionEnum.MISMATCH)
    // The nested tree's responses through a master jar must equal those of the in-memory Java
    // predictor.
    assertEquals(responses(JavaPredictionApi.javaPredictorFrom(nested)), responses(load(master(nested))))
  }

  @Test def loadingAndPredictingFailAsTheCodeSays(): Unit = {
    val api = load(v02(mergedScores))
    // The try yields the empty string when nothing is thrown, so a missing failure shows up as a
    // message mismatch; the header check fails even on an empty row iterator.
    val missing = try { api.predictRaw(Iterator.empty, List("id", "colour")); "" } catch { case e: EngineException => e.getMessage }
    assertEquals("Prediction dataset missing required columns: size", missing)
    // An id column that is absent from the header is reported as a data-related error.
    try { api.predict(rows.iterator, header, Some("uid")); fail() } catch { case e: EngineException => assertTrue(e.dataRelated) }
    // A part map whose version part is 7 is written fine but loads as a failed Try holding an
    // EngineException.
    val failure = PredictionApi.binary(saveJar(Map(PredictorParts.predictorVersion -> 7))).failed.get
    assertTrue(failure.isInstanceOf[EngineException])
    assertTrue(failure.getMessage.startsWith("Couldn't load predictor"))
  }
}
