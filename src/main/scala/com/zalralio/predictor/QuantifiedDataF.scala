package com.zalralio.predictor

import com.zalralio.rddlike._
import com.zalralio.rddlike.syntax._

class QuantifiedDataF[F[_]: RDDLike](
                                   val data: F[QuantifiedRow],
                                   val header: List[ColHead],
                                   var rowCount:Long = -1
                                 ) extends HasLazyCount[F, QuantifiedRow]{
  // If we know rowCount use it when re-creating the QuantifiedData
  // Otherwise we can't ever assign it because data is immutable

  import DataTypeEnum._

  def this(data: F[QuantifiedRow], header: List[ColHead])(implicit ev: RDDLike[F]) =
    this(data, header, -1L)

  lazy val categoricHeader = header.filter(_.dataType == Categorical)
  lazy val numericHeader = header.filter(_.dataType == Numeric)
  lazy val dateHeader = header.filter(_.dataType == DataTypeEnum.Date)

  val R = implicitly[RDDLike[F]]
  /*!
   * \brief  Create a new Data table excluding the given columns
   * \param  remove  An array of column names to exclude
   * \return A new QuantifiedData instance without the excluded columns
   */
  def excludeColumns(remove:Array[String]) = {
    val newHeader = header.filter(v => !remove.contains(v.name))
    // Positions are computed once, outside the row map, so every row is cut down to the kept
    // columns in header order.
    val keepIndexes = newHeader.map { h => header.indexOf(h) }.toArray
    // Dropping columns leaves the row count unchanged, so a known count carries over.
    new QuantifiedDataF(
      data.map(row => QuantifiedRow(keepIndexes.map(i => row.row(i)), row.response)),
      newHeader,
      countIfInitialized
    )
  }

  def excludeColumns(remove: List[ColHead]) = {
    val newHeader = header.filter(v => !remove.contains(v))
    val keepIndexes = newHeader.map { h => header.indexOf(h) }.toArray
    new QuantifiedDataF[F](
      data.map(row => QuantifiedRow(keepIndexes.map(i => row.row(i)), row.response)),
      newHeader,
      countIfInitialized
    )
  }

  // Keep the columns for which filter evaluates to true
  def filterColumns(filter: ColHead => Boolean) = {
    val remove = header.filter(h => !filter(h))
    excludeColumns(remove)
  }

  def filterColumns(keep: List[ColHead])= {
    val remove = header.filter(h => !keep.contains(h))
    excludeColumns(remove)
  }

  def addColumns(columnData: F[Array[Datum]], names: Array[ColHead]) = {
    val newData = (data zip columnData).map(r => QuantifiedRow(r._1.row ++ r._2, r._1.response))
    val newHead = header ++ names
    // No count is passed, so -1 marks it unknown.
    new QuantifiedDataF(newData, newHead)
  }

  // Assumes both datasets have the same keys in the same order
  def addColumns(quantifiedData: QuantifiedDataF[F]) = {
    val newData = (data zip quantifiedData.data).map(r => QuantifiedRow(r._1.row ++ r._2.row, r._1.response))
    val newHead = header ++ quantifiedData.header
    // Rows are paired by position, and the count is taken from the other dataset.
    new QuantifiedDataF[F](newData, newHead, quantifiedData.countIfInitialized)
  }

  def addIndex() ={
    // The row index goes in as the first column, matching the id header put first; toInt wraps
    // past Int.MaxValue.
    val newData  = (data zipWithIndex).map(pair => QuantifiedRow(pair._2.toInt +: pair._1.row, pair._1.response))
    val head = ColHead(Consts.uniqueIdColumn, Categorical)
    new QuantifiedDataF[F](newData, head +: header, countIfInitialized)
  }

  def getHistogram(index:Int) : Map[Datum,Int] = {

    // Merges two count maps by summing the counts of shared keys
    def mapadd[K](m: Map[K, Int], n: Map[K, Int]): Map[K, Int] =
      n.foldLeft(m) {
        case (map, (k, v)) =>
          map.updated(k, v + map.getOrElse(k, 0))
      }

   // Each partition counts its own values, then partition maps are merged, e.g. {a:2} and {a:1,
   // b:1} give {a:3, b:1}.
   val h = data.map(row => row(index)).aggregate(Map[Datum,Int]())(
     (m,c) => m.updated(c, m.getOrElse(c, 0) + 1),
     (m,n) => mapadd(m,n)
   )
    h
  }

  def decode(
              categoryMap: CategoryMap,
              ordinalMap: Map[ColHead, Map[Ordinality, SValue]],
              ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
              intervals: IntervalMap,
              colMap: Option[Map[ColHead,ColHead]]
            ): F[Array[SValue]] = {

    val intervalMapMap = intervals.toIntervalMapMap

    val decoder = header.map(head => new CodeToSValueConverter(head, Some(intervalMapMap), colMap, categoryMap, ordinalMap, ordinalIntervals))
    // Each output array holds the decoded columns followed by the response as a string, one entry
    // more than the header.
    data.mapPartitions (
      (rows) => rows.map (row => decoder.indices.map(index => decoder(index)(row(index))).toArray ++ Array[SValue](row.response.toString))
    )
  }
}
