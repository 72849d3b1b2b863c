package com.zalralio.predictor

import com.zalralio.predictor.model.ModelVectorStrength
import scala.collection.immutable.HashSet

/**
 * The result of the merge function
 * 
 * @param value: merged value, can be out of range
 * @param isOutOfRange: is value merged or [[Consts.outOfRangeValue]]
 * @param newCombination: not observed in positives 
 * or negatives, prediction is a guess
 */

case class MergedValue
    (value: Datum, isOutOfRange: Boolean, newCombination: Boolean)
    
case class PairedData
    (d1: Datum, d2: Datum, targetProbability: Probability
    , confidence: Confidence, posCount: Long, negCount: Long) {
  def toDTO(converter1: Datum => SValue
      , converter2: Datum => SValue): PairedDataDTO =
    PairedDataDTO(converter1(d1), converter2(d2), targetProbability, confidence, posCount, negCount)
}

object PairedData {
  /**
   * Sorting by (d1, d2) needs an Ordering for Datum in scope; toString relies on this.
   */
  implicit def PairedDataOrdering: Ordering[PairedData] =
    Ordering.by{ pd => (pd.d1, pd.d2) }
}

case class PairedDataDTO
    (d1: SValue, d2: SValue, probability: Probability
    , confidence: Confidence, posCount: Long, negCount: Long, 
    strength: Option[ModelVectorStrength.Value] = None)

/**
 * Merge function definition: encodes a unique
 * mapping of pair of values to a new one
 */

case class Merge
    (col1: ColHead, col2: ColHead, name: ColHead
    , lambda: Double
    , positives: List[PairedData]
    , negatives: List[PairedData]) {
  
  private var col1Index: Int = -1
  private var col2Index: Int = -1
  
  /**
   * Positives supply true and false positives from their counts, and negatives supply false
   * negatives and true negatives; the score averages sensitivity and specificity, e.g. 0.8 and 0.6
   * give 0.7.
   */
  def score: Double = {
	  val (tp, fp) =
        positives
          .map(p => (p.posCount, p.negCount))
          .foldLeft((0L, 0L))((a, b) => (a._1 + b._1, a._2 + b._2))
	      
	  val (fn, tn) =
        negatives
          .map(n => (n.posCount, n.negCount))
          .foldLeft((0L, 0L))((a, b) => (a._1 + b._1, a._2 + b._2))
	      
      val sensitivity = FromEngine.sensitivity(tp, fn)
      val specificity = FromEngine.specificity(fp, tn)
	      
      ((sensitivity + specificity) / 2)
	}
  
  override def toString: String =
    col1 + "\t" + col2 + "\t" + name + " [" + 
      positives.toList.sorted.map(d => "{" + d.d1 + ", " + d.d2 + "}").mkString(", ") + 
      "],[" + negatives.toList.sorted.map(d => "{" + d.d1 + ", " + d.d2 + "}").mkString(", ")+ "]"
  
  /**
   * Evaluate the merge function of this merge unit.
   * Essentially a lookup with some admin.
   * @param val1: first argument, can be out of range
   * @param val2: second argument, can be out of range
   * @param canGuess: should the merge function
   * make a guess in case of an unobserved combination
   * in positives or negatives
   * @return [[MergedValue]] that includes merge flags
   */
  def execute
      (val1: Datum, val2: Datum, canGuess: Boolean): MergedValue = {
    // A pair listed in positives yields mergePositive even if the same pair also appears in
    // negatives.
    if (positives.exists(pd => pd.d1 == val1 && pd.d2 == val2))
      MergedValue(Consts.mergePositive, false, false)
    else if (canGuess) {
      // With guessing on, every pair not in positives maps to mergeNegative; the new-combination
      // flag is set only when the pair is absent from negatives too.
      val getGuess = !negatives.exists(pd => pd.d1 == val1 && pd.d2 == val2)
      MergedValue(Consts.mergeNegative, 
        val1 == Consts.outOfRangeValue || val2 == Consts.outOfRangeValue, getGuess)
    }
    else {
      if (negatives.exists(pd => pd.d1 == val1 && pd.d2 == val2)) 
        MergedValue(Consts.mergeNegative, false, false)
      else
        // Without guessing, an unseen pair yields outOfRangeValue flagged as a new combination,
        // but isOutOfRange stays false.
        MergedValue(Consts.outOfRangeValue, false, true)
    }
  }
  
  def execute
      (val1: AccountedValue, val2: AccountedValue, canGuess: Boolean): MergedValue = {
    val mv = execute(val1.value, val2.value, canGuess)
    // Flags already set on either input carry into the result, so they are never cleared by a
    // later merge.
    val isOutOfRange = mv.isOutOfRange || val1.isOutOfRange || val2.isOutOfRange
    val newCombination = mv.newCombination || val1.newCombination || val2.newCombination
    mv.copy(isOutOfRange = isOutOfRange, newCombination = newCombination)
  }
  
  def contains(col: ColHead) = col == col1 || col == col2
}

object Merge {

  def children(merges: List[Merge]): Map[ColHead, Set[ColHead]] =
    merges.foldLeft(Map[ColHead, Set[ColHead]]()) {
      (children, merge) =>
        // Merges sharing a name accumulate their input columns into one set, with duplicates
        // collapsing.
        children + (merge.name -> (children.getOrElse(merge.name, HashSet.empty[ColHead]) + merge.col1 + merge.col2))
    }
  
  def parents(merges: List[Merge]): Map[ColHead, ColHead] =
    merges.foldLeft(Map[ColHead, ColHead]()) {
      (parents, merge) =>
        // A column used by several merges keeps only the last merge's name as its parent.
        parents + (merge.col1 -> merge.name) + (merge.col2 -> merge.name)
    }
}

case class Scores(weight: Weight, probability: Probability) {
  /**
   * Scores holds no count, so the converted value gets -1 as observedCount.
   */
  def toScores_2: Scores_2 = Scores_2(weight, probability, -1L)
}

case class Scores_2
    (weight: Weight, probability: Probability, observedCount: Long)

object Scores {
  def convert(ces: Map[ColHead, Map[Datum, Scores]]): Map[ColHead, Map[Datum, Scores_2]] = {
    ces.map {es =>
        (es._1, es._2.map{s => (s._1, s._2.toScores_2)})
    }
  }
}

case class ConvertedPolynomial
    (onPositive: Term.Summation, onNegative: Term.Summation
   , symbols: Set[Term.Symbol], symbolCount: Int
   , posCount: Long, negCount: Long)

case class Event(column: ColHead, value: Datum, symbol: Term.Symbol)

case class MergeDTO
    (col1: ColName, col2: ColName, name: ColName
    , lambda: Double, positives: List[PairedDataDTO]
    , negatives: List[PairedDataDTO])
