/*
 * Tags datasets with phantom state types and provides distributed statistics helpers and the
 * contract for numeric predictors. quantifyOrdinals accepts only a dataset tagged Cleaned. It
 * swaps the ordinal slot of every row for values from FromEngine.quantify and returns the result
 * tagged Ordinal. The other helpers flag blank or out-of-range fields per row and compute min/max,
 * variance and model-quality metrics. They work over Data collections by folding each partition
 * first and then combining the partial results.
 */
package com.zalralio.predictor

import com.zalralio.predictor.CleanState.Cleaned
import com.zalralio.predictor.PredictorSerializer.PredictorResources
import com.zalralio.predictor.QuantificationState.Ordinal
import com.zalralio.rddlike._
import scalaz.Scalaz._
import scalaz.syntax.tag._
import scalaz._
/**
 * Marker traits are never instantiated; they only serve as scalaz @@ tags, so a signature can
 * demand a dataset in a given state at compile time.
 */
sealed trait CleanState
object CleanState {
  trait Cleaned extends CleanState
  trait Unclean extends CleanState
}
sealed trait QuantificationState
object QuantificationState {
  trait Ordinal extends QuantificationState
  trait Unquantified extends QuantificationState
}

object NumericPredictor {
  val currentVersion:Int = 2

  /**
   * Returns degree + 1 powers starting at power zero, e.g. value 2 and degree 3 give [1, 2, 4, 8].
   */
  def degreeify(value: Numeric, degree: Int): Array[Numeric] = {
    (0 to degree).map(pow => scala.math.pow(value, pow)).toArray
  }

  /**
   * Bounds are inclusive, so a value equal to either end is in range; Map.apply throws if the
   * index has no entry.
   */
  def checkNumericOutOfRange(indexRanges:Map[Int, (Numeric, Numeric)], index:Int, value:Numeric) : Boolean = {
    (value < indexRanges(index)._1) || (value > indexRanges(index)._2)
  }

  def quantifyOrdinals(dataset:TypedDataset @@ Cleaned, ordinalIntervals:Map[ColHead, List[QuantificationInterval2[Ordinality]]]) :TypedDataset @@ Ordinal = {
    val data = dataset.unwrap
    // With no ordinal columns the dataset passes through untouched and is only retagged.
    val q = if(data.ordinalHeader.nonEmpty) {
      val ordinalsOnly = data.filterColumns(data.ordinalHeader)
      val quantified = FromEngine.quantify(ordinalsOnly, Map.empty, ordinalIntervals, None)
      // Pairing by zip relies on quantify returning rows in the same order and count as its input;
      // only the ordinal part of each row is replaced.
      val combined = data.data.zip(quantified._1.data).map {
        case (t, q) => TypedRow(t.categorical, q.row, t.numeric, t.date, t.response)
      }

      new TypedDataset(combined, data.header, data.countIfInitialized)
    } else data
    Tag.of[Ordinal].apply(q)
  }

  /**
    * @param targetIndex index of the numeric target; it is skipped when checking the numeric ranges
    */
  def reportOutOfRange(data:TypedDataset, idxRanges: Map[Int, (Numeric, Numeric)], targetIndex: Int = -1) : Data[OutOfRange] = {
    data.data.map(tr => {
      val catsOR = tr.categorical.zipWithIndex.filter(iv => iv._1 == Consts.blankDatum || iv._1 == Consts.outOfRangeValue).map(_._2).toList.map(c => data.categoricHeader(c).name)
      val ordsOR = tr.ordinal.zipWithIndex.filter(iv => iv._1 == Consts.blankDatum || iv._1 == Consts.outOfRangeValue).map(_._2).toList.map(c => data.ordinalHeader(c).name)
      // Range checks run only when idxRanges is non-empty and skip targetIndex; the default of -1
      // matches no column, so every numeric column is checked.
      val numsOR = tr.numeric.zipWithIndex.filter(iv => iv._1 == Consts.blankNumeric || iv._1.isNaN || (idxRanges.nonEmpty && iv._2 != targetIndex && checkNumericOutOfRange(idxRanges, iv._2, iv._1))).map(_._2).toList.map(c => data.numericHeader(c).name)
      // dates are only checked for blank or NaN values
      val datsOR = tr.date.zipWithIndex.filter(iv => iv._1 == Consts.blankNumeric || iv._1.isNaN).map(_._2).toList.map(c => data.dateHeader(c).name)

      // The flag is true exactly when some column name was collected; names are listed as
      // categorical, ordinal, numeric, then date.
      OutOfRange(catsOR.nonEmpty || ordsOR.nonEmpty || numsOR.nonEmpty || datsOR.nonEmpty, catsOR ++ ordsOR ++ numsOR ++ datsOR)
    })
  }

  def getRangeMap(data:Data[Numeric]) :(Numeric, Numeric) = {
    // Each partition folds to one (min, max) pair; an empty partition yields (MaxValue, MinValue),
    // which is neutral for the outer fold, so empty data returns that pair.
    val partial = data.mapPartitions[(Numeric,Numeric)](numitr => {
      Iterator(numitr.foldLeft((Double.MaxValue, Double.MinValue)) {
        case((minv, maxv), num) => (scala.math.min(num, minv), scala.math.max(num, maxv))})
    })
    partial.toArray.foldLeft((Double.MaxValue, Double.MinValue)) {
      case ((minStats, maxStats), (minval, maxval)) => (scala.math.min(minval, minStats), scala.math.max(maxval, maxStats))
    }
  }

  /**
   * Population variance dividing by n, e.g. targets 1 and 3 give mean 2 and variance (1 + 1) / 2 =
   * 1; an empty dataset gives NaN.
   */
  def getVariance(partition:TypedDataset, numericTargetIndex:Int): Double = {
    val rowCount = partition.data.count
    val data = partition.data.mapPartitions(_.map(_.numeric(numericTargetIndex)))
    val mean = data.fold(0.0)(_ + _) / rowCount
    data.mapPartitions[Numeric](iter => iter.map(vec => (vec - mean) * (vec - mean)))
      .fold(0.0)(_ + _) / rowCount
  }

  def getModelQualityMetrics(targetsToPredictions:Data[(Numeric, Numeric)], parameterCount:Int) :(Double,Double,Double,Double,Double,Double)= {
    val targetValues = targetsToPredictions.map(_._1)
    // Cached because targets and errors feed several separate actions below.
    targetValues.cache()
    val error = targetsToPredictions.mapPartitions[Double](ptOfTargetPredict => ptOfTargetPredict.map(pt => pt._1 - pt._2))
    error.cache()
    val absError = error.mapPartitions[Double](pt => pt.map(scala.math.abs))
    absError.cache()

    val stats = targetValues.toDoubles.stats()
    val absErrorSquared = error.mapPartitions[Double](pt => pt.map(x => scala.math.pow(x, 2)))
    val aesStats = absErrorSquared.toDoubles.stats()
    val (rSquared, adjustedRSquared) = rSquaredCalc(parameterCount, targetValues, stats.mean, aesStats.sum, stats.count)
    val rmsError = scala.math.sqrt(aesStats.mean)
    // Divides by the target range, so constant targets give an infinite or NaN result.
    val normalizedRmsError = rmsError / (stats.max - stats.min)
    val medianAbsDeviation = medianAbsoluteDeviation(absError)
    (rSquared, adjustedRSquared, absError.toDoubles.mean, medianAbsDeviation, rmsError, normalizedRmsError)
  }

  /**
    * Computes R squared and adjusted R squared (NaN when the degrees of freedom are zero).
    */
  def rSquaredCalc(parameterCount: Int, targetValues:Data[Numeric], targetMean:Numeric, sumAbsErrorSquared:Double, sampleSize:Long): (Double, Double) = {
    // Total sum of squares about the mean; R squared is 1 - SSE / SST. For example, n = 11, p = 2
    // and R squared 0.9 give adjusted 1 - 0.1 * 10 / 8 = 0.875.
    val sumSquares = targetValues.mapPartitions(iter => {Iterator(iter.foldLeft(0.0)((b, a) => b + scala.math.pow(a - targetMean, 2)))}).fold(0.0)(_ + _)
    val rSquared = 1.0 - (sumAbsErrorSquared / sumSquares)
    val adjustedRSquared = if(sampleSize - parameterCount - 1 != 0) 1.0 - ((1.0 - rSquared) * (sampleSize - 1) / (sampleSize - parameterCount - 1)) else Double.NaN
    (rSquared, adjustedRSquared)
  }

  def medianAbsoluteDeviation(absError:Data[Numeric]) = {
    val withIndexes = absError.sortBy(x => x).zipWithIndex() //<(Numeric, Long)>
    val count = absError.count()
    // For odd counts the middle index is taken, e.g. 5 gives [2]; for even counts the two middle
    // values are averaged, e.g. 4 gives [1, 2].
    val medianIndexes = if (count % 2 == 1) List((count - 1) / 2) else List(count / 2 - 1, count / 2)
    val medianVals = withIndexes.filter(ei => medianIndexes.contains(ei._2)).map(_._1).toDoubles
    medianVals.mean()
  }
}
/**
 * Contract for a trained numeric model: predicting over typed rows, exposing its category and
 * ordinal maps and column lists, and yielding resources for serialization.
 */
trait NumericPredictor {
  //model version
  def version: Int

  def parameterCount: Int

  def predict(data: TypedDataset, canGuess: Boolean = false): Data[NumericPrediction]

  def categoryMap: CategoryMap

  def ordinalMap: OrdinalMap

  def requiredColumns: List[ColHead]

  def additionalColumns: List[String]

  def targetColumnName: String

  def getResources: PredictorResources
}
