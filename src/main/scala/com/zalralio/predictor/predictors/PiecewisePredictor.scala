/*
 * Routes each incoming row to one of several sub-predictors by testing it against partition
 * definitions, then scores that row on its own with the chosen predictor. getPartitionFunction
 * turns a partition's list of (symbol, probability) terms into a row predicate. It resolves header
 * indexes and intervals once per dataset. On each predict call, Numeric and Binary build one
 * predicate per partition and take the first partition whose predicate holds. Partition order
 * therefore decides overlaps, and a row that no partition admits raises an exception.
 */
package com.zalralio.predictor.predictors

import com.zalralio.predictor.DataTypeEnum._
import com.zalralio.predictor.PredictorSerializer._
import com.zalralio.predictor._
import com.zalralio.rddlike._

object PiecewisePredictor extends LazyLogging {
  // A row belongs to the partition when none of the partition's terms rules it out
  def getPartitionFunction(partitionData: TypedDataset, partitionDef: List[(Term.Symbol, Probability)],
                            numericIntervals: Map[ColHead, List[QuantificationInterval2[com.zalralio.predictor.Numeric]]],
                            ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]]) = {

    // Header positions and intervals are resolved once per dataset here, not once per row.
    // `indexOf` gives -1 when the column is absent from the incoming header, and the row access
    // then fails when a row is tested.
    val prep =
      // Each term becomes a tuple of symbol, probability, typed header index and the one interval
      // that fits its column type. The other two interval slots stay None.
      partitionDef
        .map { case (symbol, probability) =>
          val colHead = symbol.column
          val code = symbol.value
          // The index is taken within the header list of the column's own type, because the row
          // accessors (`categorical`, `ordinal`, `numeric`, `date`) are indexed per type.
          val colTypedIndex = colHead.dataType match {
            case Categorical => partitionData.categoricHeader.indexOf(colHead)
            case Ordinal => partitionData.ordinalHeader.indexOf(colHead)
            case DataTypeEnum.Numeric => partitionData.numericHeader.indexOf(colHead)
            case Date => partitionData.dateHeader.indexOf(colHead)

          }

          val numericInterval =
            // `Map.apply` throws when the column has no interval list. A code with no matching
            // interval stays None and only fails later, when a row is tested.
            if (colHead.dataType == DataTypeEnum.Numeric) numericIntervals(colHead).find(_.code == code) else None

          val dateInterval =
            // Date columns take their intervals from the numeric interval map, not from a separate
            // date map.
            if (colHead.dataType == Date) numericIntervals(colHead).find(_.code == code) else None

          val ordinalInterval =
            if (colHead.dataType == Ordinal) ordinalIntervals(colHead).find(_.code == code) else None

          (symbol, probability, colTypedIndex, numericInterval, dateInterval, ordinalInterval)
        }

    (r: TypedRow) => !prep.exists { case (symbol, probability, i, numericInterval, dateInterval, ordinalInterval) =>
      // A term rules the row out in two cases: its probability is 0 and the row hits the term's
      // value or interval, or its probability is nonzero and the row misses it. For example,
      // (color=red, 0.0) excludes red rows, while (color=red, 0.7) excludes every non-red row. An
      // empty term list makes `exists` false, so the partition admits every row.
      symbol.column.dataType match {
        case Categorical =>
          // The comparison is exact, so any nonzero probability, however small, takes the else
          // branch.
          if (probability == 0d) {
            r.categorical(i) == symbol.value
          } else {
            r.categorical(i) != symbol.value
          }
        case Ordinal =>
          // Only this lookup marks the failure as data-related.
          val interval = ordinalInterval.getOrElse(throw new EngineException(s"Corrupted Piecewise predictor: Unable to locate interval for ${symbol.column.name}@${symbol.value}", dataRelated = true))
          if (probability == 0d) {
            interval.interval.contains(r.ordinal(i))
          } else {
            !interval.interval.contains(r.ordinal(i))
          }
        case DataTypeEnum.Numeric =>
          // Unlike the ordinal case, this exception is not flagged as data-related.
          val interval = numericInterval.getOrElse(throw new EngineException(s"Unable to locate interval for ${symbol.column.name}@${symbol.value}"))
          if (probability == 0d) {
            interval.interval.contains(r.numeric(i))
          } else {
            !interval.interval.contains(r.numeric(i))
          }
        case Date =>
          val interval = dateInterval.getOrElse(throw new EngineException(s"Unable to locate interval for ${symbol.column.name}@${symbol.value}"))
          if (probability == 0d) {
            interval.interval.contains(r.date(i))
          } else {
            !interval.interval.contains(r.date(i))
          }
      }
    }
  }

  /**
   * Piecewise regression: each partition key is a term list and each value a Phase1Updated model.
   * requiredColumns is the union passed in, while per-partition columns come from the models.
   */
  case class Numeric(version: Int, partitions: List[Partition[List[(Term.Symbol, Probability)], Phase1Updated]], numericIntervals: NumericIntervalMap, ordinalIntervals: OrdinalIntervalMap,
                     requiredColumns: List[ColHead]) extends NumericPredictor {
    /**
     * Shared metadata below is read only from the first partition's model; the other partitions
     * are not consulted.
     */
    def head = partitions.head.value
    /**
     * This throws on an empty partition list, as `head` does.
     */
    def parameterCount = partitions.map(_.value.parameterCount).max

    def categoryMap = head.categoryMap
    def ordinalMap = head.ordinalMap
    def additionalColumns = head.additionalColumns
    def targetColumnName = head.targetColumnName

    /**
     * Per-partition lists are built in partition order, so index k in coeffs, means, rangeMaps and
     * so on matches partitionKeys(k). eventScores keeps only partitions whose resources are
     * Phase1UpdatedPredictorResources, so its length can differ. The call throws if any partition
     * lacks population metrics. Versions below 2 get one empty linearMoments array per partition.
     */
    override def getResources: PredictorResources = {
      PiecewiseNumericResources(version = version,
        coeffs = partitions.map(_.value.coeffs), correctorCoeffs = partitions.map(_.value.correctorCoeffs),
        requiredColumns = requiredColumns, partitionColumns = partitions.map(_.value.requiredColumns),
        eventScores = partitions.map(_.value.getResources).collect{case x: Phase1UpdatedPredictorResources => x }.map(_.eventScores),
        categoryMeans = partitions.map(_.value.means), categoryStdDevs = partitions.map(_.value.stdDevs),
        categoryMap = categoryMap, ordinalMap = ordinalMap, ordinalIntervals = partitions.map(_.value.ordinalIntervals),
        logTransform = head.logTransform, targetColumnName = targetColumnName,
        partitionKeys = partitions.map(_.key), numericIntervals = numericIntervals, ordinalIntervals2 = ordinalIntervals,
        rangeMaps = partitions.map(_.value.rangeMap), populationMetrics = partitions.map(_.value.populationMetrics.getOrElse(throw new EngineException("missing population metrics"))),
        linearMoments = if(version >= 2) partitions.map(_.value.linearMoments) else partitions.map(p => Array.empty[Double]))
    }

    /**
     * Predicates are rebuilt on every call because header indexes depend on the incoming dataset's
     * header.
     */
    override def predict(incomingData: TypedDataset, canGuess: Boolean): Data[NumericPrediction] = {
      val prep = partitions.map {
        p => (PiecewisePredictor.getPartitionFunction(incomingData, p.key, numericIntervals, ordinalIntervals), p.value)
      }
      // flatMap concatenates each row's prediction array, so the output follows input row order.
      incomingData.data.flatMap { (row: TypedRow) =>
        // The first partition in list order that admits the row wins, so overlapping partitions
        // depend on their order. A row that no partition admits aborts the whole prediction.
        val rowPredictor = prep.collect{case (p, predictor) if p(row) => predictor}.headOption.getOrElse(throw new Exception(s"No predictor found for row: $row"))
        // Each row is scored as its own one-row dataset under the original header.
        val (_, predictions) = rowPredictor.internalPredict(new TypedDataset(new ArrayData(Array(row)), incomingData.header), dataHasIndex = true)
        predictions.toArray
      }
    }
  }

  /**
   * Partition values are general Predictors, and the category, ordinal and interval maps are held
   * as fields rather than read from a sub-predictor.
   */
  case class Binary(partitions: List[Partition[List[(Term.Symbol, Probability)], Predictor]], keepBlankTargetRowsParam: Boolean,
                    requiredColumns: List[ColHead], categoryMap: CategoryMap, ordinalMap: OrdinalMap, numericIntervalMap: NumericIntervalMap,
                    ordinalIntervalMap: OrdinalIntervalMap) extends Predictor {

    /**
     * This overload forwards the plain hasResponse flag and records no confusion matrix.
     * `toArray.toList` collects every row's result in memory before the lists are split.
     */
    override def predict(data: TypedDataset, idMap: Option[Map[Datum, SValue]], canGuess: Boolean, hasResponse: Boolean, idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]]): (List[Datum.Info], Data[BinaryPrediction]) = {
      val prep = partitions.map {
        p => (PiecewisePredictor.getPartitionFunction(data, p.key, numericIntervalMap, ordinalIntervalMap), p.value)
      }

      val predictionsWithInfoList = data.data.map { (row: TypedRow) =>
        val rowPredictor = prep.collect{case (p, predictor) if p(row) => predictor}.headOption.getOrElse(throw new Exception(s"No predictor found for row: $row"))
        rowPredictor.predict(new TypedDataset(new ArrayData(Array(row)), data.header), idMap, canGuess, hasResponse, idFormat, rawData)
      }.toArray.toList

      // Info lists and prediction arrays are concatenated separately, both in row order.
      val predictionsInfoList = predictionsWithInfoList.flatMap(_._1)
      val predictionsArray = predictionsWithInfoList.flatMap(_._2.toArray)

      (predictionsInfoList, new ListData(predictionsArray))
    }

    /**
     * Serialization is delegated to the piecewise-binary builder from the imported
     * PredictorSerializer.
     */
    override protected[zalralio] def getResources: PredictorResources = createPredictorResources_piecewiseBinary(this)

    override def analyze(data: TypedDataset, idMap: Option[Map[Datum, SValue]], hasResponse: Boolean): Evaluation = ???

    /**
     * This overload forwards ResponseInfo to each sub-predictor. When responses exist, it also
     * stores a confusion matrix over all rows in `lastConfusionMatrix_A`.
     */
    override def predict(data: TypedDataset, idMap: Option[Map[Datum, SValue]], canGuess: Boolean, responseInfo: ResponseInfo, idFormat: IdFormat.Value, rawData: Option[Data[Array[SValue]]]): (List[Datum.Info], Data[BinaryPrediction]) = {
      val prep = partitions.map {
        p => (PiecewisePredictor.getPartitionFunction(data, p.key, numericIntervalMap, ordinalIntervalMap), (p.value, p.id))
      }

      val predictionsWithInfoList = data.data.map { (row: TypedRow) =>
        // Each partition's id is carried along with its predictor, and selection uses the same
        // first-match rule as above.
        val (rowPredictor, segmentId) = prep.collect{case (pfunc, (predictor, id)) if pfunc(row) => (predictor, id)}.headOption.getOrElse(throw new Exception(s"No predictor found for row: $row"))
        rowPredictor.predict(new TypedDataset(new ArrayData(Array(row)), data.header), idMap, canGuess, responseInfo, idFormat, rawData)
      }.toArray.toList

      val predictionsInfoList = predictionsWithInfoList.flatMap(_._1)
      val predictions = new ListData(predictionsWithInfoList.flatMap(_._2.toArray))

      // The blank-target row count from ResponseInfo is passed to the matrix builder alongside the
      // zipped prediction and response pairs.
      if (responseInfo.hasResponse) {
        // `zip` pairs by position, so predictions must stay in the same order as the rows of
        // `data`.
        lastConfusionMatrix_A = Predictor.getConfusionMatrix(predictions.zip(data.getResponseData), responseInfo.blankTargetRowCount)
      }

      (predictionsInfoList, predictions)

    }

    override def predict(data: QuantifiedData, canGuess: Boolean, hasResponse: Boolean): Data[BinaryPrediction] = ???
  }

}
