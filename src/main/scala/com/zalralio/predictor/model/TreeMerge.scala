/*
 * Models one node of a binary merge tree, where each side is either a raw column or a child merge,
 * and records which value pairs merged to a positive or a negative outcome. Recursive walks
 * flatten the tree into a map keyed by name or into a post-order list, score it from summed pair
 * counts, and replay a value pair through execute. toPolynomial converts the tree into a symbolic
 * polynomial, threading one symbol counter through both children first and then through this
 * level's events, so every symbol number stays unique. buildPoly and subOp are helpers that only
 * toPolynomial calls.
 */
package com.zalralio.predictor.model

import com.zalralio.predictor._
import com.zalralio.predictor.Term._

import scala.util.matching.Regex

case class TreeMerge(col1: Either[ColHead, TreeMerge], col2: Either[ColHead, TreeMerge], name: ColHead,
                     lambda: Double, positives: List[PairedData], negatives: List[PairedData]) {
  /**
   * getId matches the whole name against this pattern, so "mf12" yields 12; a name that does not
   * match throws MatchError, and a bare "mf" throws NumberFormatException.
   */
  val idPattern: Regex = "mf(\\d*)".r

  /**
   * Convenience method which returns a "column name" for merge
   */
  def getCol1: ColHead = this.col1 match {
    case Left(c) => c
    // A child merge stands for its column through its own name.
    case Right(m) => m.name
  }

  /**
   * Convenience method which returns a "column name" for merge
   */
  def getCol2: ColHead = this.col2 match {
    case Left(c) => c
    case Right(m) => m.name
  }

  /**
   * Returns an integer id of the merge
   */
  def getId: Int = this.name.name match {
    case this.idPattern(id) => id.toInt
  }

  /**
   * S score is computed as an average of a sensitivity and specificity.
   */
  def score: Double = {
    // For positive pairs, posCount counts as true positives and negCount as false positives; pairs
    // with counts (3,1) and (2,0) give tp=5 and fp=1.
    val (tp, fp) = this.positives.map(p => p.posCount -> p.negCount).foldLeft(0L -> 0L)((a, b) => (a._1 + b._1) -> (a._2 + b._2))
    // For negative pairs, posCount counts as false negatives and negCount as true negatives.
    val (fn, tn) = this.negatives.map(n => n.posCount -> n.negCount).foldLeft(0L -> 0L)((a, b) => (a._1 + b._1) -> (a._2 + b._2))
    val sensitivity = FromEngine.sensitivity(tp, fn)
    val specificity = FromEngine.specificity(fp, tn)

    (sensitivity + specificity) / 2.0
  }

  /**
   * Returns true if column is a part of this merge
   *
   * @param col Column
   */
  def contains(col: ColHead): Boolean = {
    // Only the two direct columns are compared; columns nested inside child merges are not
    // searched.
    col == this.getCol1 || col == this.getCol2
  }

  /**
   * Flattens tree merge into map
   */
  def getMap: Map[ColHead, TreeMerge] = {
    // Child entries come before this node and keys are merge names, so a duplicate name keeps the
    // entry added last.
    val list1 = this.col1 match {
      case Left(_) => Map[ColHead, TreeMerge]()
      case Right(m) => m.getMap ++ Map(m.name -> m)
    }

    val list2 = this.col2 match {
      case Left(_) => Map[ColHead, TreeMerge]()
      case Right(m) => m.getMap ++ Map(m.name -> m)
    }

    list1 ++ list2 ++ Map(this.name -> this)
  }

  /**
   * Flattens tree merge into a list of tree merges
   */
  def getList: List[TreeMerge] = {
    // Post-order traversal: the col1 subtree, then the col2 subtree, then this node, so every
    // child precedes its parent.
    val list1 = this.col1 match {
      case Left(_) => List[TreeMerge]()
      case Right(m) => m.getList
    }

    val list2 = this.col2 match {
      case Left(_) => List[TreeMerge]()
      case Right(m) => m.getList
    }

    (list1 ++ list2) :+ this
  }

  /**
   * Simulates merge.
   */
  def execute(val1: Datum, val2: Datum, canGuess: Boolean): MergedValue = {
    val canMakeEducatedGuess = {
      // An educated guess is possible only when guessing is allowed and the pair is not already a
      // known negative.
      if (canGuess) !this.negatives.exists(pd => pd.d1 == val1 && pd.d2 == val2)
      else false
    }

    // A known positive pair wins whether or not guessing is allowed.
    if (this.positives.exists(pd => pd.d1 == val1 && pd.d2 == val2)) {
      MergedValue(Consts.mergePositive, isOutOfRange = false, newCombination = false)
    } else if (canGuess) {
      // With guessing on, every non-positive pair becomes negative; it is flagged out of range if
      // either input is the out-of-range value, and counts as new only when the pair is not a
      // known negative.
      MergedValue(Consts.mergeNegative, isOutOfRange = val1 == Consts.outOfRangeValue || val2 == Consts.outOfRangeValue, newCombination = canMakeEducatedGuess)
    } else if (this.negatives.exists(pd => pd.d1 == val1 && pd.d2 == val2)) {
      MergedValue(Consts.mergeNegative, isOutOfRange = false, newCombination = false)
    } else {
      // Without guessing, an unseen pair yields the out-of-range value and is marked as a new
      // combination.
      MergedValue(Consts.outOfRangeValue, isOutOfRange = false, newCombination = true)
    }
  }

  /**
   * Converts merge mergeFunction to polynomial
   *
   * @param eventScores Event scores
   * @param symbolCount Initial symbol counter passed to recursive calls
   */
  def toPolynomial(eventScores: Map[ColHead, Map[Datum, Scores_2]], symbolCount: Int): ConvertedPolynomial = {

    // Value of index will change
    var index = symbolCount
    // Children are converted before this level, col1 before col2, each starting from the counter
    // the previous step left behind.
    val col1Poly = this.col1 match {
      case Left(_) => None
      case Right(m) =>
        val poly = m.toPolynomial(eventScores, index)
        index = poly.symbolCount
        Some(m -> poly)
    }

    val col2Poly = this.col2 match {
      case Left(_) => None
      case Right(m) =>
        val poly = m.toPolynomial(eventScores, index)
        index = poly.symbolCount
        Some(m -> poly)
    }

    val combined = this.positives ++ this.negatives
    // Total rows across all pairs; buildPoly and subOp use it as the denominator for every
    // probability.
    val rowCount = combined.map(p => p.posCount + p.negCount).sum.toDouble

    // Map paired data events at this level to events
    val eventMap1 = combined.map(_.d1).distinct.map(p => {
      val col = this.getCol1

      // Symbol numbers continue from the children; if index is 4 and there are two distinct d1
      // values, they get 5 and 6, and the d2 values continue from 7.
      index = index + 1
      (col, p) -> Event(col, p, Term.Symbol.apply(index, col, p, index))
    }).toMap

    // Map paired data events at this level to events
    val eventMap2 = combined.map(_.d2).distinct.map(p => {
      val col = this.getCol2
      index = index + 1
      (col, p) -> Event(col, p, Term.Symbol.apply(index, col, p, index))
    }).toMap

    // Both sums share the same event maps and rowCount, so positive and negative terms refer to
    // the same symbols.
    val combinedPolysForPositive = buildPoly(this.positives, this.getCol1, col1Poly.map(_._1), col1Poly.map(_._2), eventMap1,
      this.getCol2, col2Poly.map(_._1), col2Poly.map(_._2), eventMap2, eventScores, rowCount)
    val combinedPolysForNegative = buildPoly(this.negatives, this.getCol1, col1Poly.map(_._1), col1Poly.map(_._2), eventMap1,
      this.getCol2, col2Poly.map(_._1), col2Poly.map(_._2), eventMap2, eventScores, rowCount)

    // When a side is a child merge, its own symbols are reported instead of the symbols created
    // for that side at this level.
    ConvertedPolynomial(
      onPositive = combinedPolysForPositive,
      onNegative = combinedPolysForNegative,
      symbols =
        col1Poly.map(_._2.symbols).getOrElse(eventMap1.map(_._2.symbol).toSet) ++
          col2Poly.map(_._2.symbols).getOrElse(eventMap2.map(_._2.symbol).toSet),
      symbolCount = index,
      posCount = this.positives.map(p => p.posCount + p.negCount).sum,
      negCount = this.negatives.map(p => p.posCount + p.negCount).sum
    )
  }

  /**
   * Builds a summation of products, one product per paired data point
   */
  private def buildPoly(combinations: List[PairedData], col1: ColHead, merge1: Option[TreeMerge],
                        subPoly1: Option[ConvertedPolynomial], eventMap1: Map[(ColHead, Datum), Event],
                        col2: ColHead, merge2: Option[TreeMerge], subPoly2: Option[ConvertedPolynomial],
                        eventMap2: Map[(ColHead, Datum), Event], eventScores: Map[ColHead, Map[Datum, Scores_2]],
                        rowCount: Double): Summation = {
    val pairOps = combinations.map(pd => {
      // The pair's share of all rows; counts 3 and 1 over rowCount 20 give 0.2.
      val pEUF = (pd.posCount.toDouble + pd.negCount) / rowCount

      // A child-merge side contributes its sub-polynomial through subOp; a raw column contributes
      // its event symbol and scored probability, and a value missing from either map throws
      // NoSuchElementException.
      val (term1, prob1) = merge1.flatMap(merge => subPoly1.map(poly => subOp(pd.d1, merge, poly, rowCount))).getOrElse {
        (eventMap1((col1, pd.d1)).symbol, eventScores(col1)(pd.d1).probability)
      }

      val (term2, prob2) = merge2.flatMap(merge => subPoly2.map(poly => subOp(pd.d2, merge, poly, rowCount))).getOrElse {
        (eventMap2((col2, pd.d2)).symbol, eventScores(col2)(pd.d2).probability)
      }

      val terms = Seq(term1, term2)
      val pEpF = prob1 * prob2

      // The joint share divided by the product of marginals; 0.2 / (0.5 * 0.4) gives 1.0.
      val C = (pEUF) / (pEpF)

      // Max symbol num from multiplication subterms
      val maxNum: Int = terms.map(_.maxNum).max

      // The two terms are split by type, with summations and symbols passed in separate lists.
      Term.Multiplication.apply(C, terms.collect { case s@Summation(_, _, _) => s }, terms.collect { case s@Symbol(_, _, _, _) => s }, maxNum)
    })

    // An empty pair list gives an empty sum with maxNum 0, because max fails on an empty list.
    Term.Summation.apply(0.0, pairOps, if (pairOps.nonEmpty) pairOps.map(_.maxNum).max else 0)
  }

  /**
   * Picks the sub-merge polynomial and its probability for a merge result
   *
   * @param mergeResult Value from positive/negative
   * @param merge       Merge
   * @param mergePolys  Converted polys
   * @param rowCount    Total row count
   */
  private def subOp(mergeResult: Datum, merge: TreeMerge, mergePolys: ConvertedPolynomial, rowCount: Double): (Term, Probability) = {
    // The share of this level's rows that fall into the child's positive pairs.
    val probability = merge.positives.map(pd => pd.posCount.toDouble + pd.negCount).sum / rowCount

    // A positive result takes onPositive with p, a negative result takes onNegative with 1 - p,
    // and any other value throws.
    if (mergeResult == Consts.mergePositive) (mergePolys.onPositive, probability)
    else if (Consts.mergeNegative == mergeResult) (mergePolys.onNegative, 1 - probability)
    else throw new EngineException("Bad merge definition")
  }

  /**
   * Maps to DTO
   */
  def toDTO(intervalMapMap: Option[IntervalMapMap],
            timeSeriesColMap: Option[Map[ColHead, ColHead]],
            categoryMap: CategoryMap,
            ordinalMap: Map[ColHead, Map[Ordinality, SValue]],
            ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]]): MergeDTO = {

    // Each column gets its own converter built from the same lookup maps.
    val converter1 = new CodeToSValueConverter(
      column = this.getCol1,
      intervalMapMapOption = intervalMapMap,
      timeSeriesColMap = timeSeriesColMap,
      categoryMap = categoryMap,
      ordinalMap = ordinalMap,
      ordinalIntervals = ordinalIntervals
    )

    val converter2 = new CodeToSValueConverter(
      column = this.getCol2,
      intervalMapMapOption = intervalMapMap,
      timeSeriesColMap = timeSeriesColMap,
      categoryMap = categoryMap,
      ordinalMap = ordinalMap,
      ordinalIntervals = ordinalIntervals
    )

    // Every pair converts its first value with converter1 and its second with converter2.
    MergeDTO(
      col1 = this.getCol1.name,
      col2 = this.getCol2.name,
      name = this.name.name,
      lambda = this.lambda,
      positives = this.positives.map(_.toDTO(converter1, converter2)),
      negatives = this.negatives.map(_.toDTO(converter1, converter2))
    )
  }

  /**
   * Child merges are reduced to their names through getCol1 and getCol2.
   */
  def toLegacy(): Merge = Merge(
    this.getCol1,
    this.getCol2,
    this.name,
    this.lambda,
    this.positives,
    this.negatives
  )
}
