package com.zalralio.predictor

import com.zalralio.predictor.Consts._
import com.zalralio.predictor.Term.{Multiplication, Summation, Symbol}
/**
  * Tree structure that builds up the instructions for the polynomial merges
  * @param instance the merge that represents the current stage
  * @param child1 the left child of the tree (can be another mergetree, or none)
  * @param child2 the right child of the tree (can be another mergetree, or none)
  */
case class MergeTree(instance:Merge, child1:Option[MergeTree], child2:Option[MergeTree])

object MergeTree {
  implicit class MergeTreeTransform(mergeTree: MergeTree) {
    /**
      * Builds the polynomials from the merge tree, starting from the bottom up
      * @param eventScores the mapping of from column values to the probabilities
      * @param symbolCount the symbol count for variable naming
      * @return a converted polynomial
      */
    def toPolynomial(eventScores:Map[ColHead, Map[Datum, Scores]], symbolCount:Int):ConvertedPolynomial = {
      var index:Int = symbolCount
      // first convert the child polynomials, if they exist
      val col1Poly = for (mt <- mergeTree.child1) yield {
        val poly = mt.toPolynomial(eventScores, index)
        // Threading the index through child1 and then child2 keeps symbol numbers unique across
        // the whole tree, so child2's numbering starts after child1's last symbol. Swapping these
        // two blocks would renumber every symbol.
        index = poly.symbolCount
        (mt.instance, poly)
      }
      val col2Poly = for (mt <- mergeTree.child2) yield {
        val poly = mt.toPolynomial(eventScores, index)
        index = poly.symbolCount
        (mt.instance, poly)
      }
      // the number of rows that are covered by this poly
      val merge = mergeTree.instance
      val combined = merge.positives ++ merge.negatives
      val rowCount = combined.map { pd => pd.posCount + pd.negCount}.sum
      // create dummy events for the leaves that are just event polynomials
      val eventMap1 = combined.map { pd => pd.d1 }.distinct.map { p =>
        // The index is incremented before use, so with symbolCount 5 the first leaf symbol is 6,
        // and the returned symbolCount is the last number actually used.
        index += 1
        ((merge.col1, p), Event(merge.col1, p, Symbol(index, merge.col1, p, index)))
      }.toMap
      val eventMap2 = combined.map { pd => pd.d2 }.distinct.map { p =>
        index += 1
        ((merge.col2, p), Event(merge.col2, p, Symbol(index, merge.col2, p, index)))
      }.toMap
      val symbols1 = eventMap1.map { case (_, e) => e.symbol }.toSet
      val symbols2 = eventMap2.map { case (_, e) => e.symbol }.toSet
      val posPoly = buildPoly(merge.positives, merge.col1, col1Poly.map(_._1), col1Poly.map(_._2), eventMap1, merge.col2, col2Poly.map(_._1), col2Poly.map(_._2), eventMap2, eventScores, rowCount)
      val negPoly = buildPoly(merge.negatives, merge.col1, col1Poly.map(_._1), col1Poly.map(_._2), eventMap1, merge.col2, col2Poly.map(_._1), col2Poly.map(_._2), eventMap2, eventScores, rowCount)
      // When a child tree exists, its symbols replace this column's leaf symbols. The leaf events
      // for that column are still numbered but are not reported.
      ConvertedPolynomial(posPoly, negPoly, col1Poly.map(_._2.symbols).getOrElse(symbols1) ++
        col2Poly.map(_._2.symbols).getOrElse(symbols2), index,
        merge.positives.map(p => p.posCount + p.negCount).sum, merge.negatives.map(p => p.posCount + p.negCount).sum)
    }

    /**
      * Builds the merged polynomial from either events or sub merge polynomials
      * @param combinations the combinations of events in the rows
      * @param col1 the column id for the first polynomial
      * @param merge1 the sub merge for the first polynomial, if it exists
      * @param subPoly1 the converted sub merge polynomial
      * @param eventMap1 the mapping from (columnId, datum) to events for those that don't have a sub merge
      * @param col2 the column id for the second polynomial
      * @param merge2 the sub merge for the second polynomial, if it exists
      * @param subPoly2 the converted sub merge polynomial
      * @param eventMap2 the mapping from (columnId, datum) to events for those that don't have a sub merge
      * @param eventScores the mapping of column values to probabilities
      * @param rowCount the number of rows in the training set for this merge
      * @return a merged summation expression
      */
    def buildPoly(combinations:List[PairedData], col1:ColHead, merge1:Option[Merge], subPoly1:Option[ConvertedPolynomial],
                  eventMap1:Map[(ColHead, Datum), Event], col2:ColHead, merge2:Option[Merge], subPoly2:Option[ConvertedPolynomial],
                  eventMap2:Map[(ColHead, Datum), Event], eventScores:Map[ColHead, Map[Datum, Scores]], rowCount:Double):Term.Summation = {
      val pairOps = for (pd <- combinations) yield {
        val pEUF = (pd.posCount.toDouble + pd.negCount.toDouble) / rowCount
        // pick the term for the first column: the sub merge result if there is one, else the event symbol
        val (term1: Term, pEF1) = (for (merge <- merge1; poly <- subPoly1) yield {
          subOp(pd.d1, merge, poly, rowCount)
        }).getOrElse((eventMap1((col1, pd.d1)).symbol, eventScores(col1)(pd.d1).probability))
        val (term2: Term, pEF2) = (for (merge <- merge2; poly <- subPoly2) yield {
          subOp(pd.d2, merge, poly, rowCount)
        }).getOrElse((eventMap2((col2, pd.d2)).symbol, eventScores(col2)(pd.d2).probability))
        // form the multiplication
        val terms = Seq(term1, term2)
        val pEpF = pEF1 * pEF2
        // C is the observed pair frequency over the frequency expected under independence. For
        // example, 30 of 100 rows with pEF1 0.5 and pEF2 0.4 gives C = 0.3 / 0.2 = 1.5. A zero
        // pEpF yields Infinity or NaN, not an exception.
        val C = pEUF / pEpF
        val maxNum = terms.map(_.maxNum).max
        Multiplication(C, terms.collect{ case s:Summation => s}, terms.collect{ case s:Symbol => s}, maxNum)
      }
      // The guard is needed because max on an empty list throws.
      Summation(0, pairOps, if (pairOps.nonEmpty) pairOps.map(_.maxNum).max else 0)
    }

    /**
      * Returns the correct term and probability for the next multiplication step
      * @param mergeResult the value that the column was merged into
      * @param merge the sub-merge that was applied
      * @param mergePolys the converted polynomial of the submerge
      * @param rowCount the row count to compute the probabilities
      * @return the term and the probability as to whether the result was positive or negative
      */
    def subOp(mergeResult:Datum, merge:Merge, mergePolys:ConvertedPolynomial, rowCount:Double):(Term, Probability) = {
      // work out the probability of the positive and negatives
      val probability:Probability = merge.positives.map { pd => pd.posCount.toDouble + pd.negCount }.sum / rowCount
      // The backticks match the existing constants instead of binding a new variable.
      mergeResult match {
        case `mergePositive` => (mergePolys.onPositive, probability)
        case `mergeNegative` => (mergePolys.onNegative, 1 - probability)
        case _ => throw EngineException("Bad merge definition")
      }
    }
  }
}
