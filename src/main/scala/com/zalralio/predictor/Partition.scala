/*
 * Filters a typed dataset down to the rows that match a partition definition. The row test comes
 * from PiecewisePredictor, built from the numeric and ordinal interval maps, and each Spark-style
 * partition of rows is filtered lazily. Partition pairs a key with a value, with an id of -1 by
 * default.
 */
package com.zalralio.predictor

import com.zalralio.predictor.predictors.PiecewisePredictor

case class Partition[A, B](key: A, value: B, id: Int = -1)

object Partition {
  type Predicate = List[(Term.Symbol, Probability)]
}

object Partitioning {
  def extract(partitionData: TypedDataset,
              partitionDef: List[(Term.Symbol, Probability)],
              numericIntervals: Map[ColHead, List[QuantificationInterval2[Numeric]]],
              ordinalIntervals: OrdinalIntervalMap): TypedDataset = {

    val inPartition: TypedRow => Boolean = PiecewisePredictor.getPartitionFunction(
      partitionData, partitionDef, numericIntervals, ordinalIntervals
    )
    val partition = partitionData.data.mapPartitions(it => it.filter(inPartition))
    new TypedDataset(partition, partitionData.header)
  }
}
