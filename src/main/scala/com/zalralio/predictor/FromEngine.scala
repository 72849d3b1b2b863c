/*
 * Turns typed rows into interval codes and scores the coded rows. quantify sends every row through
 * quantifyRow, which codes the categorical, ordinal, numeric and date columns, in that header
 * order, as an interval code or as outOfRangeValue. twoDQuantify replaces pairs of numeric columns
 * with one categorical column computed by a polygon network. getRowScore sums per-column weight
 * maps, using pw for unseen codes, and mergeRowWithAccounting builds merged rows that carry
 * contributor weights. The remaining helpers turn log-odds weights into probabilities and compute
 * sensitivity and specificity.
 */
package com.zalralio.predictor;

import com.zalralio.predictor.net._
import com.zalralio.predictor.Consts._
import com.zalralio.rddlike.Data

import scala.collection.mutable.ArrayBuffer
import looping.ImprovementResult.TwoDMergeWithHoles

object FromEngine {

  /**
   * outOfRange is set when any column code had no weight or any accounted value was already out of
   * range; newCombination is set when any accounted value reports one.
   */
  case class RowScoreWithAccounting(values: Array[Datum], score: Weight, outOfRange: Boolean, newCombination: Boolean)

  /**
   * A serializable function object, so a scorer can be passed to data maps; it strips the
   * accounting and scores only the plain values.
   */
  class AccountedRowScorer(headerLength: Int, eventScores: Array[Map[Datum, Weight]], pw: Double)
    extends Function1[AccountedRow, RowScoreWithAccounting] with Serializable {
    def apply(row: AccountedRow): RowScoreWithAccounting = {
      val values: Array[Datum] = row.row.map(_.value)
      val rs = getRowScore(values, headerLength, eventScores, pw)

      // if an accounted value a part of the row is out of range, then the row itself is also
      RowScoreWithAccounting(values, rs.score, rs.outOfRange || row.row.exists(_.isOutOfRange), row.row.exists(_.newCombination))
    }
  }

  case class RowScore(score: Weight, outOfRange: Boolean)

  /**
   * Sums the weights of the first headerLength columns, each from that column's map. A code
   * missing from its map adds pw and sets outOfRange. Example: maps {a->1.0} and {b->0.5}, row (a,
   * c) and pw -0.2 give a score of 0.8, flagged. Columns past headerLength are ignored, and row
   * must hold at least headerLength entries.
   */
  def getRowScore(row: Array[Datum], headerLength: Int, eventScores: Array[Map[Datum, Weight]], pw: Weight): RowScore = {

    // Range.map is strict, so the closure has set this flag before RowScore is built.
    var outOfRange: Boolean = false
    val score: Double =
      Range(0, headerLength)
        .map(i => {
          val scores: Map[Datum, Weight] = eventScores(i)
          scores.getOrElse(row(i), {
            outOfRange = true; pw
          })
        }).sum

    RowScore(score, outOfRange)
  }

  /**
   * The output row holds the kept columns in the order of kept, then one value per merge in the
   * order of merges; response is carried over unchanged.
   */
  def mergeRowWithAccounting(row: AccountedRow, kept: List[ColIndex], merges: List[(Merge, Int, Int)], primordialScores: Map[ColHead, Map[Datum, Weight]], pw: Double, canGuess: Boolean): AccountedRow = {
    val newRow = ArrayBuffer[AccountedValue]()
    kept.foreach(c => newRow.append(row(c)))
    merges.foreach {
      case (m, col1Idx, col2Idx) => {
        val newVal = m.execute(row(col1Idx), row(col2Idx), canGuess)
        // Each inherited weight is averaged with pw, moving it halfway toward the population
        // weight: a weight of 1.0 with pw 0.0 becomes 0.5.
        var newAccounting = row(col1Idx).contributors.map(a => Contribution(a.contributor, (a.weight + pw) / 2)) ++ row(col2Idx).contributors.map(a => Contribution(a.contributor, (a.weight + pw) / 2))

        // Primordial columns also add their own weight for the raw value, using pw when that value
        // has no entry.
        if (primordialScores.contains(m.col1))
          newAccounting = newAccounting :+ Contribution(m.col1.name, primordialScores(m.col1).getOrElse(row(col1Idx).value, pw))
        if (primordialScores.contains(m.col2))
          newAccounting = newAccounting :+ Contribution(m.col2.name, primordialScores(m.col2).getOrElse(row(col2Idx).value, pw))

        newRow.append(AccountedValue(newVal.value, newAccounting, newVal.isOutOfRange, newVal.newCombination))
      }
    }
    AccountedRow(newRow.toArray, row.response)
  }

  def quantifyRow(row: TypedRow,
    rowLength: Int,
    categoricCount: Int,
    ordinalCount: Int,
    numericCount: Int,
    intervals: Map[Int, List[QuantificationInterval2[Numeric]]],
    ordinalIntervals: Map[Int, List[QuantificationInterval2[Ordinality]]],
    ranges: Option[Map[Int, (Numeric, Numeric)]],
    collectOorInfo: Boolean = false): (List[Datum.Info], QuantifiedRow) = {

    /**
     * Returns the interval code of the given numeric value, by looking it up in the intervals
     * structure provided and for the interval index.
     *
     * @param row the array to look up the value.
     * @param index the index to look up the value in the array.
     * @param intervalsIndex the index to look up the intervals structure.
     * @return interval code of the given numeric value.
     */
    def getCode(row: Array[Numeric], index: Int, intervalsIndex: Int): (List[Datum.Info], Datum) = {
      val colNumeric = row(index)

      val colIntervals = intervals.get(intervalsIndex)

      // no intervals (values) found or the interval doesn't contain any values
      if (colNumeric == blankNumeric &&
        (colIntervals.isEmpty || !colIntervals.get.exists(_.interval.contains(colNumeric))))
        Datum.noInfo -> blankDatum
      else if (colIntervals.isEmpty) // only for safety
        // Reached only for a non-blank value in a column that has no intervals.
        throw new EngineException("problem in quantification", false)
      else if (ranges.isDefined && colNumeric != blankNumeric &&
        (colNumeric < ranges.get(intervalsIndex)._1 || colNumeric > ranges.get(intervalsIndex)._2))
        if (collectOorInfo) List(Datum.Info.OutOfRangeAtIndex(colNumeric.toString, intervalsIndex)) -> outOfRangeValue else Datum.noInfo -> outOfRangeValue
      else {
        val interval = colIntervals.get.find(_.interval.contains(colNumeric))

        if (interval.isEmpty) {
          if (collectOorInfo) List(Datum.Info.OutOfRangeAtIndex(colNumeric.toString, intervalsIndex)) -> outOfRangeValue else Datum.noInfo -> outOfRangeValue
        } else Datum.noInfo -> interval.get.code
      }
    }

    // i is the header index. It is reduced by the sizes of the earlier groups to index each typed
    // array: with 2 categorical, 1 ordinal and 3 numeric columns, i = 4 reads row.numeric(1).
    val (infos, newRow) =
      (for (i <- 0.to(rowLength - 1)) yield {
        if (i < categoricCount) {
          // it is a categoric
          if (outOfRangeValue == row.categorical(i)) {
            if (collectOorInfo) List(Datum.Info.outOfRangeAtIndex(outOfRangeText, i)) -> outOfRangeValue else Datum.noInfo -> outOfRangeValue
          } else Datum.noInfo -> row.categorical(i)
        } else if (i < categoricCount + ordinalCount) {
          // it is a ordinal
          val ointervals = ordinalIntervals(i)

          val ordinality = row.ordinal(i - categoricCount)
          ointervals.find(q => q.interval.contains(ordinality)).map(q => Datum.noInfo -> q.code).getOrElse {
            if (collectOorInfo) List(Datum.Info.OutOfRangeAtIndex(ordinality.toString, i)) -> outOfRangeValue else Datum.noInfo -> outOfRangeValue
          }
        } else if (i < categoricCount + ordinalCount + numericCount) {
          // it is a numeric
          getCode(row.numeric, i - categoricCount - ordinalCount, i)
        } else {
          // it is a date
          getCode(row.date, i - categoricCount - ordinalCount - numericCount, i)
        }
      }).unzip

    // The per-column info lists are flattened; they are empty unless collectOorInfo is set.
    infos.toList.flatten -> QuantifiedRow(newRow.toArray, row.response)
  }

  def twoDQuantify(
    data: TypedDataset,
    merges: List[TwoDMergeWithHoles],
    rangeMap: RangeMap): TypedDataset = {
    // With no merges the dataset is returned unchanged.
    if (merges.isEmpty) data
    else {
      val mergeNeurons: List[(Neuron, TwoDMergeWithHoles)] =
        merges.map(m => {
          val col1Idx: Int = data.numericHeader.indexOf(m.col1)
          val col2Idx: Int = data.numericHeader.indexOf(m.col2)

          val polygonNeuron: Neuron = PolygonsToNet(m.shape, Neuron.Numeric(col1Idx, m.col1.name), Neuron.Numeric(col2Idx, m.col2.name))

          (polygonNeuron, m)
        })

      val newData: Data[Array[Datum]] =
        data.data.map(row => {
          mergeNeurons
            .map({
              case (neuron, merge) => {
                val index1: Int = data.numericHeader.indexOf(merge.col1)
                val index2: Int = data.numericHeader.indexOf(merge.col2)

                // A pair is coded by the polygon network only when both values lie within their
                // inclusive rangeMap bounds and neither is blank; otherwise the new column gets
                // outOfRangeValue.
                if (!(row.numeric(index1) > rangeMap(merge.col1)._2 ||
                  row.numeric(index1) < rangeMap(merge.col1)._1 ||
                  row.numeric(index2) > rangeMap(merge.col2)._2 ||
                  row.numeric(index2) < rangeMap(merge.col2)._1 ||
                  row.numeric(index1) == blankNumeric || row.numeric(index2) == blankNumeric)) {
                  neuron(row).toInt
                } else outOfRangeValue
              }
            }).toArray
        })

      // The new columns, named after the merges, are appended as categorical columns, and then
      // both source columns of every merge are dropped.
      data
        .addCategoricColumns(newData, merges.map(_.name))
        .excludeColumns(merges.flatMap(m => List(m.col1, m.col2)))
    }
  }

  def quantify(data: TypedDataset,
    intervals: IntervalMap,
    ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
    ranges: Option[Map[Int, (Numeric, Numeric)]] = None,
    collectOorInfo: Boolean = false): (QuantifiedData, Option[List[Datum.Info]]) = {

    val intervalsMap: Map[Int, List[QuantificationInterval2[Numeric]]] =
      // Interval keys are turned from column heads into header indices, the same index that
      // quantifyRow passes to getCode.
      intervals.map(p => data.header.indexOf(p._1) -> p._2)

    val ordIntervalsMap: Map[Int, List[QuantificationInterval2[Ordinality]]] =
      data.ordinalHeader.map(col => data.header.indexOf(col) -> ordinalIntervals(col)).toMap

    val dataRdd: Data[(List[Datum.Info], QuantifiedRow)] =
      data.data.map(row =>
        quantifyRow(row, data.header.length,
          data.categoricHeader.length,
          data.ordinalHeader.length,
          data.numericHeader.length,
          intervalsMap,
          ordIntervalsMap,
          ranges,
          collectOorInfo))

    // The codes are kept as a separate data map, and the row count is carried over from the source
    // dataset.
    val quantifiedData = QuantifiedData(dataRdd.map(_._2), data.header, data.countIfInitialized)

    (quantifiedData, if (collectOorInfo) (Some(dataRdd.flatMap(_._1).toArray.toList)) else None)
  }

  /**
   * Reads weight as base-2 log-odds: weight 0 gives 0.5 and weight 1 gives 2/3.
   */
  def weightToProbability(weight: Weight): Probability = Math.pow(2.0, weight) / (1.0 + Math.pow(2.0, weight))

  /**
   * Base-2 log of pos/neg: 8 positives and 2 negatives give 2.0, and weightToProbability(2.0) is
   * 0.8 = 8/10. A zero count gives an infinite weight.
   */
  def getPopulationWeight(pos: Long, neg: Long): Double = Math.log(pos.toDouble / neg) / Math.log(2.0)

  def sensitivity(truePositives: Long, falseNegatives: Long): Double = sensitivity(truePositives.toDouble, falseNegatives.toDouble)
  /**
   * TP/(TP+FN), or NaN when there are no actual positives; 30 and 10 give 0.75.
   */
  def sensitivity(truePositives: Double, falseNegatives: Double): Double =
    if (truePositives + falseNegatives != 0d) truePositives / (truePositives + falseNegatives) else Double.NaN

  def specificity(falsePositives: Long, trueNegatives: Long): Double = specificity(falsePositives.toDouble, trueNegatives.toDouble)
  /**
   * TN/(FP+TN), or NaN when there are no actual negatives; 5 false positives and 15 true negatives
   * give 0.75.
   */
  def specificity(falsePositives: Double, trueNegatives: Double): Double =
    if (trueNegatives + falsePositives != 0d) trueNegatives / (falsePositives + trueNegatives) else Double.NaN
}
