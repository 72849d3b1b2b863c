/*
 * Checks the evaluation and model-building arithmetic. This covers confusion metrics from a scored
 * dataset, prediction summaries, numeric quality measures, and the polynomials, merges and
 * intervals beneath them. The fixtures c1, c2, scores, positives and negatives are shared by the
 * two merge tests. The polynomial test changes a symbol of its own tree partway through, so the
 * order of its asserts matters.
 */
package com.zalralio.predictor

import com.zalralio.predictor.Models._
import com.zalralio.predictor.model.TreeMerge
import com.zalralio.predictor.polys.TermTransforms
import com.zalralio.rddlike.ListData
import org.junit.Assert._
import org.junit.Test

class EvaluationTest {

  val spend = ColHead("spend", DataTypeEnum.Numeric)

  @Test def binaryPredictorIsEvaluatedOnKnownOutcomes(): Unit = {
    // Typed with the fixture colour map, so red and blue take codes 1 and 2 and the fixture merge
    // applies.
    val typed = DataLoader.postTraining(List(colour, size, spend), ignoreNulls = false, colours, Map.empty)(new ListData(List(
      Array("red", "15", "80"), Array("blue", "5", "10"), Array("red", "15", "20"), Array("blue", "5", "90"), Array("red", "16", "70"))))
    // spend, the third column and second numeric, above 50 is a positive outcome.
    val (data, metrics) = typed.computeTarget(new UnaryOpNode[Numeric, Boolean](new NumericRowNode(1, 2), _ > 50), None)
    // spend is over 50 in rows 1, 4 and 5, giving 3 positives and 2 negatives; the target column
    // is removed from the header.
    assertEquals((3L, 2L), (metrics.positiveCount, metrics.negativeCount))
    assertEquals(List(colour, size), data.header)

    val predictor = v02(mergedScores)
    predictor.collectData = true
    // With collectData set, the evaluation keeps the per-row data, including the score and
    // prediction columns read below.
    val evaluation = predictor.analyze(data, None, true)
    val predicted = evaluation.predictions.toArray.toList
    // Red rows (size 15 and 16, code 2) merge positive, and blue rows (size 5) merge negative.
    assertEquals(List(1, 0, 1, 0, 1), predicted.map(_.response))
    val collected = evaluation.intermediateObjects.collectedDataRDD
    val scoreIndex = collected.numericHeader.indexWhere(_.name == Consts.scoreColName)
    val predictionIndex = collected.categoricHeader.indexWhere(_.name == Consts.predictionColName)
    // The scores are the merged weights, 2.0 for positive rows and -1.5 for negative ones.
    assertEquals(List(2.0, -1.5, 2.0, -1.5, 2.0), collected.data.toArray.toList.map(_.numeric(scoreIndex)))
    assertEquals(predicted.map(_.response), collected.data.toArray.toList.map(_.categorical(predictionIndex)))

    predictor.collectData = false
    val (_, again) = predictor.predict(data, None, true, ResponseInfo(true, Some(4)), IdFormat.NoId, None)
    assertEquals(predicted, again.toArray.toList)
    val matrix = predictor.lastConfusionMatrix_A
    // Against outcomes 1, 0, 0, 1, 1, the predictions 1, 0, 1, 0, 1 give 2 true positives, 1 true
    // negative, 1 false positive and 1 false negative.
    assertEquals(ConfusionMatrix_A(2, 1, 1, 1, 0.0, Some(4)), matrix)
    // Precision is 2 / (2 + 1), sensitivity 2 / (2 + 1), specificity 1 / (1 + 1) and accuracy 3 /
    // 5.
    assertEquals(List(2.0 / 3, 2.0 / 3, 0.5, 0.6), List(matrix.precision, matrix.sensitivity, matrix.specificity, matrix.accuracy.value))
    // A boosted predictor of the same single predictor is counted against the rows' own outcomes too.
    val boosted = new BoostedPredictor(List(v02(mergedScores)), Map(ColHead("chunk_0", DataTypeEnum.Categorical) -> Map(1 -> 1.0, 0 -> -1.0)), 0.0, 0.0, 100, true)
    boosted.predict(data, None, true, ResponseInfo(true, Some(4)), IdFormat.NoId, None)
    assertEquals(matrix, boosted.lastConfusionMatrix_A)
  }

  @Test def summariesCountResponsesRangesConfidencesAndContributors(): Unit = {
    val predictions = List(
      BinaryPrediction(None, None, 1, Some(0.87), List(Contribution("a", 2.0), Contribution("b", 1.0)), outOfRange = false, newCombination = false),
      BinaryPrediction(None, None, 1, Some(0.12), List(Contribution("a", 1.0), Contribution("b", 0.5)), outOfRange = true, newCombination = false),
      BinaryPrediction(None, None, 0, None, List(Contribution("b", -1.0), Contribution("a", -0.5)), outOfRange = false, newCombination = false))
    assertEquals(ResponseSummary(Map(1 -> Count(2), 0 -> Count(1))), PredictionsSummary.responses(predictions))
    val infos = List(Datum.Info.OutOfRange("green", "colour"), Datum.Info.OutOfRange("pink", "colour"), Datum.Info.OutOfRangeAtIndex("9", 1))
    // Two infos name the colour column and one gives only an index, so colour is the only column
    // with a count.
    assertEquals(OutOfRangeSummary(2, 1, Map("colour" -> Count(2))), PredictionsSummary.outOfRange(predictions, infos))
    val distributions = PredictionsSummary.confidenceDistributions(predictions).distributions
    // With the default ten bins, 0.12 falls in the second bin and 0.87 in the ninth, whose upper
    // bound is 0.9.
    assertEquals(List(0, 1, 0, 0, 0, 0, 0, 0, 1, 0), distributions(1).bins.map(_.count))
    assertEquals(0.9, distributions(1).bins(8).interval._2, 1e-12)
    // The negative prediction has no confidence, so no bin for response 0 counts anything.
    assertTrue(distributions(0).bins.forall(_.count == 0))
    val fifths = PredictionsSummary.confidenceDistributions(predictions, 5).distributions(1).bins
    // With five bins of width 0.2, 0.12 lands in the first and 0.87 in the last, 0.8 to 1.0.
    assertEquals((List(1, 0, 0, 0, 1), (0.8, 1.0)), (fifths.map(_.count), fifths(4).interval))
    // Rank 0 collects each prediction's first contributor: a twice (2.0 + 1.0) and b once (-1.0);
    // rank 1 sums the second contributors the same way.
    assertEquals(ContributorRankSummaries(List(
      ContributorRankSummary(0, Map("a" -> (Count(2), Sum(3.0)), "b" -> (Count(1), Sum(-1.0)))),
      ContributorRankSummary(1, Map("b" -> (Count(2), Sum(1.5)), "a" -> (Count(1), Sum(-0.5)))))), PredictionsSummary.contributorRanks(predictions))
  }

  @Test def numericModelQualityComesFromTargetsAndPredictions(): Unit = {
    val pairs = new ListData(List(1.0 -> 1.5, 2.0 -> 2.0, 3.0 -> 2.5, 4.0 -> 5.0))
    // Each pair is target then prediction; the 1 enters the adjusted R squared as the predictor
    // count.
    val (rSquared, adjusted, meanAbsError, medianAbsDeviation, rms, normalizedRms) = NumericPredictor.getModelQualityMetrics(pairs, 1)
    // errors -0.5, 0, 0.5, -1: squares sum to 1.5 against 5 around the target mean 2.5
    assertArrayEquals(Array(0.7, 0.55, 0.5, 0.5), Array(rSquared, adjusted, meanAbsError, medianAbsDeviation), 1e-12)
    assertEquals(Math.sqrt(0.375), rms, 1e-12)
    // RMS is sqrt(1.5 / 4), and it is normalized by the target range 4 - 1 = 3.
    assertEquals(Math.sqrt(0.375) / 3, normalizedRms, 1e-12)

    val rows = new TypedDataset(new ListData(List(TypedRow(Array(1), Array.empty, Array(5.0), Array.empty), TypedRow(Array(Consts.blankDatum), Array.empty, Array(30.0), Array.empty),
      TypedRow(Array(1), Array.empty, Array(Consts.blankNumeric), Array.empty))), List(colour, size))
    // With size limited to 0 to 20, the first row is in range; the second has a blank colour and
    // size 30, so both columns are named; the third has a blank size.
    assertEquals(List(OutOfRange(false), OutOfRange(true, List("colour", "size")), OutOfRange(true, List("size"))),
      NumericPredictor.reportOutOfRange(rows, Map(0 -> (0.0, 20.0))).toArray.toList)
    // The values 1 and 3 around their mean of 2 give 1.0, dividing by the row count.
    assertEquals(1.0, NumericPredictor.getVariance(new TypedDataset(new ListData(List(TypedRow(Array(), Array(), Array(1.0), Array()),
      TypedRow(Array(), Array(), Array(3.0), Array()))), List(size)), 0), 0.0)
    // The range is the minimum and maximum of the values, whatever their order.
    assertEquals((1.0, 3.0), NumericPredictor.getRangeMap(new ListData(List(3.0, 1.0, 2.0))))
  }

  val c1 = ColHead("c1", DataTypeEnum.Categorical)
  val c2 = ColHead("c2", DataTypeEnum.Categorical)
  val scores = Map(c1 -> Map(1 -> Scores(0.5, 0.7), 2 -> Scores(-0.5, 0.3)), c2 -> Map(1 -> Scores(0.2, 0.4), 2 -> Scores(-0.2, 0.6)))
  // 100 rows: (1,1) 40 of them, (2,2) 30 and (1,2) 30.
  val positives = List(PairedData(1, 1, 0.75, 0.9, 30, 10))
  val negatives = List(PairedData(2, 2, 0.2, 0.9, 5, 25), PairedData(1, 2, 0.3, 0.9, 10, 20))

  @Test def mergePolynomialsGiveThePairShares(): Unit = {
    // MergeTree and TreeMerge must build the same polynomial from the same merge.
    val fromMerge = MergeTree(Merge(c1, c2, ColHead("m", DataTypeEnum.Categorical), 0.5, positives, negatives), None, None).toPolynomial(scores, 0)
    val fromTree = TreeMerge(Left(c1), Left(c2), ColHead("mf1", DataTypeEnum.Categorical), 0.5, positives, negatives).toPolynomial(Scores.convert(scores), 0)
    assertEquals(fromMerge, fromTree)
    // There are four symbols, one per code of c1 and c2; 40 rows fall in the positive pair and 60
    // in the negative ones.
    assertEquals((4, 40L, 60L), (fromTree.symbolCount, fromTree.posCount, fromTree.negCount))

    // x1 = c1 is 1, x2 = c1 is 2, x3 = c2 is 1, x4 = c2 is 2
    val eventProbabilities = Array(0.0, 0.7, 0.3, 0.4, 0.6)
    // onPositive is (0.4 / 0.28) * x1 * x3, so at x1 = 0.7 and x3 = 0.4 it gives the positive
    // share 0.4; onNegative likewise gives 0.6.
    assertEquals(0.4, Term.execute(fromTree.onPositive, eventProbabilities), 1e-12)
    assertEquals(0.6, Term.execute(fromTree.onNegative, eventProbabilities), 1e-12)
    val used = IndexedSeq(0 -> c1, 1 -> c2)
    // For a row with c1 = 1 and c2 = 2, the positive part is 0 and the negative part is 0.3, the
    // share of the (1, 2) pair.
    val (onPositive, onNegative) = Term.execute(fromTree.onPositive, fromTree.onNegative, fromTree.symbols, Scores.convert(scores), used, IndexedSeq.empty)(Array(1, 2))
    assertArrayEquals(Array(0.0, 0.3), Array(onPositive, onNegative), 1e-12)

    val x1 = fromTree.symbols.find(_.num == 1).get
    val x3 = fromTree.symbols.find(_.num == 3).get
    val Right(derivative: Term.Multiplication) = TermTransforms.partialDerivative(fromTree.onPositive, x1)
    assertEquals(List(x3), derivative.symbols.toList)
    // Differentiating drops x1 and keeps the constant 0.4 / 0.28.
    assertEquals(0.4 / 0.28, derivative.constant, 1e-12)
    // With two positive pairs, the product without x1 is dropped; a nested sum without x1 stays as a factor.
    val twoPairs = TreeMerge(Left(c1), Left(c2), ColHead("mf2", DataTypeEnum.Categorical), 0.5, positives :+ negatives.head, negatives.tail)
      .toPolynomial(Scores.convert(scores), 0).onPositive
    val Right(dx1: Term.Multiplication) = TermTransforms.partialDerivative(twoPairs, x1)
    assertEquals(List(x3), dx1.symbols.toList)
    // The derivative of a sum holding 2 * x1 * dx1 with respect to x1 must equal 2 * dx1.
    val Right(nested) = TermTransforms.partialDerivative(Term.Summation(0, Seq(dx1.simplify.multiply(2.0, x1)), 4), x1)
    assertEquals(2 * Term.execute(dx1, eventProbabilities), Term.execute(nested, eventProbabilities), 1e-12)
    // With the symbols set for the row, the positive polynomial reduces to its value.
    assertEquals(Left(0.0), TermTransforms.reduce(fromTree.onPositive))
    // This must follow the line above, since it changes a symbol shared with fromTree; later
    // reductions then leave x3 open.
    x3.probability = Double.NaN
    val Right(partial: Term.Multiplication) = TermTransforms.reduce(fromTree.onPositive)
    assertEquals(List(x3), partial.symbols.toList)
    // x1's value of 0.7 is folded into the constant.
    assertEquals(0.4 / 0.28 * 0.7, partial.constant, 1e-12)
  }

  @Test def mergeExecuteGuessesOnlyWhenAllowed(): Unit = {
    val merge = Merge(c1, c2, ColHead("m", DataTypeEnum.Categorical), 0.5, positives, negatives)
    // (1, 1) is the positive pair and (2, 2) a negative one, so both are found without guessing.
    assertEquals(MergedValue(Consts.mergePositive, false, false), merge.execute(1, 1, canGuess = false))
    assertEquals(MergedValue(Consts.mergeNegative, false, false), merge.execute(2, 2, canGuess = false))
    // (2, 1) is in neither list: without guessing it becomes outOfRangeValue with the last flag
    // set, and with guessing it becomes negative.
    assertEquals(MergedValue(Consts.outOfRangeValue, false, true), merge.execute(2, 1, canGuess = false))
    assertEquals(MergedValue(Consts.mergeNegative, false, true), merge.execute(2, 1, canGuess = true))
    // An out-of-range input value is also guessed negative, this time with both flags set.
    assertEquals(MergedValue(Consts.mergeNegative, true, true), merge.execute(Consts.outOfRangeValue, 1, canGuess = true))
    assertEquals(MergedValue(Consts.mergeNegative, false, false), merge.execute(1, 2, canGuess = true))
  }

  @Test def intervalsContainTheirBoundsAsTheFlagsSay(): Unit = {
    val halfOpen = interval(1, 0.0, 10.0)
    // The lower bound is included and the upper excluded, so 0.0 and 9.9 are in while -0.1 and
    // 10.0 are out.
    assertEquals(List(false, true, true, false), List(-0.1, 0.0, 9.9, 10.0).map(halfOpen.interval.contains))
    val point = Quantifiable.NumericQuantifiable.singlePointInterval(2, 5.0).interval
    assertEquals(List(true, false), List(5.0, 5.1).map(point.contains))
    // blankNumeric is not in an ordinary interval but is in the none interval, and NaN is held by
    // the NaN interval.
    assertFalse(halfOpen.interval.contains(Consts.blankNumeric))
    assertTrue(Quantifiable.NumericQuantifiable.noneInterval(3).interval.contains(Consts.blankNumeric))
    assertTrue(Quantifiable.NumericQuantifiable.nanInterval(4).interval.contains(Double.NaN))
    val ordinals = Quantifiable.OrdinalityQuantifiable
    // The total cover for ordinals holds both the minimum and the maximum value.
    assertTrue(List(ordinals.minValue, ordinals.maxValue).forall(ordinals.totalCover(5).get.interval.contains))
    // Overlapping intervals order the same way from either side.
    val (low, high) = (interval(1, 0.0, 7.0).interval, interval(1, 5.0, 10.0).interval)
    assertEquals((-1, 1), (low compare high, high compare low))
    val (lowBound, highBound) = (Interval(Bound(0.0, true), Bound(7.0, true)), Interval(Bound(5.0, true), Bound(10.0, true)))
    assertEquals((-1, 1), (lowBound compare highBound, highBound compare lowBound))
  }

  @Test def polynomialRewritesKeepTheirValue(): Unit = {
    // Symbols 1 to 3 on c1 read their values from p by index: 0.7, 0.3 and 0.4.
    val Seq(x1, x2, x3) = (1 to 3).map(i => Term.Symbol(i, c1, i, 4))
    val p = Array(0.0, 0.7, 0.3, 0.4)
    def product(c: Double, sums: Seq[Term.Summation], symbols: Term.Symbol*) = Term.Multiplication(c, sums, symbols, 4)
    def sum(c: Double, symbol: Term.Symbol) = Term.Summation(c, Seq(product(1, Nil, symbol)), 4)
    def value(t: Either[Double, Term]) = t.fold(identity, Term.execute(_, p))

    // 2 * x2 * (1 + x3) * (3 + x1)
    val nested = product(2, Seq(sum(1, x3), sum(3, x1)), x2)
    // Simplifying must keep the value 2 * 0.3 * 1.4 * 3.7.
    assertEquals(Term.execute(nested, p), Term.execute(nested.simplify, p), 1e-12)
    val squares = Term.Summation(0, Seq(product(1, Nil, x1, x1), product(1, Nil, x1), product(1, Seq(sum(1, x3)), x1)), 4)
    // x1 * x1 + x1 + x1 * (1 + x3) must keep its value when like terms are collapsed.
    assertEquals(Term.execute(squares, p), Term.execute(TermTransforms.collapseLikeTerms(squares), p), 1e-12)
    // Replacing x1 with 3 * x3 turns 2 * x1 * x2 into 6 * x3 * x2.
    assertEquals(2 * 3 * 0.4 * 0.3, Term.execute(TermTransforms.replace(product(2, Nil, x1, x2), Map(x1 -> product(3, Nil, x3))), p), 1e-12)

    // A product without x1 differentiates to the constant 0.0.
    assertEquals(Left(0.0), TermTransforms.partialDerivative(product(3, Nil, x2), x1))
    // x1 * x1 differentiates to 2 * x1 = 1.4.
    assertEquals(2 * 0.7, value(TermTransforms.partialDerivative(product(1, Nil, x1, x1), x1)), 1e-12)
    // x1 * (3 + x1) gives 3 + 2 * x1; x1 * (1 + x3) inside a sum gives 1 + x3.
    assertEquals(4.4, value(TermTransforms.partialDerivative(product(1, Seq(sum(3, x1)), x1), x1)), 1e-12)
    assertEquals(1.4, value(TermTransforms.partialDerivative(Term.Summation(0, Seq(product(1, Seq(sum(1, x3)), x1)), 4), x1)), 1e-12)
  }
}
