/*
 * Pairs a row dataset of QuantifiedRow values with its column header list and builds new datasets
 * by dropping, keeping, appending or indexing columns. Each column operation rebuilds the header
 * and remaps every row's value array, so that position i in a row matches header(i), and each row
 * keeps its response. It can also count the values of one column and decode coded rows into SValue
 * arrays.
 */
package com.zalralio.predictor

import com.zalralio.rddlike._
import com.zalralio.predictor.DataTypeEnum._

class QuantifiedData(val data: Data[QuantifiedRow],
                     val header: List[ColHead],
                     var rowCount: Long = -1L
                    ) extends HasLazyCount[QuantifiedRow] {
  def this(data: Data[QuantifiedRow], header: List[ColHead]) = this(data, header, -1L)

  def excludeColumns(remove: Array[String]): QuantifiedData = {
    // Header [a,b,c] with remove ["b"] gives newHeader [a,c] and keepIndexes [0,2]. indexOf
    // returns the first match, so repeated headers all read the first such column.
    val newHeader = header.filter(v => !remove.contains(v.name))
    val keepIndexes: Array[Int] = newHeader.map(h => header.indexOf(h)).toArray
    new QuantifiedData(data.map(row => QuantifiedRow(keepIndexes.map(i => row.row(i)), row.response)), newHeader, countIfInitialized)
  }

  def excludeColumns(remove: List[ColHead]): QuantifiedData = {
    val newHeader = header.filter(v => !remove.contains(v))
    val keepIndexes: Array[Int] = newHeader.map(h => header.indexOf(h)).toArray
    new QuantifiedData(data.map(row => QuantifiedRow(keepIndexes.map(i => row.row(i)), row.response)), newHeader, countIfInitialized)
  }

  /**
   * Keeps the columns where the predicate holds by passing the other columns to excludeColumns.
   */
  def filterColumns(filter: ColHead => Boolean): QuantifiedData = {
    val remove = header.filter(h => !filter(h))
    excludeColumns(remove)
  }

  def filterColumns(keep: List[ColHead]): QuantifiedData = {
    val remove = header.filter(h => !keep.contains(h))
    excludeColumns(remove)
  }

  def addColumns(columnData: Data[Array[Datum]], names: Array[ColHead]): QuantifiedData = {
    // zip pairs rows by position, so both datasets must line up row for row. Each new row keeps
    // the left row's response.
    val newData = data.zip(columnData).map { case (r, c) => QuantifiedRow(r.row ++ c, r.response) }
    val newHead = header ++ names
    new QuantifiedData(newData, newHead)
  }

  def addColumns(quantifiedData: QuantifiedData): QuantifiedData = {
    val newData = data.zip(quantifiedData.data).map { case (r1, r2) => QuantifiedRow(r1.row ++ r2.row, r1.response) }
    val newHead = header ++ quantifiedData.header
    new QuantifiedData(newData, newHead, quantifiedData.countIfInitialized)
  }

  def addIndex(): QuantifiedData = {
    // The zero-based row index from zipWithIndex is cut to Int and placed before the other values.
    // The header gets a matching Categorical column at its front.
    val newData = data.zipWithIndex().map(di => QuantifiedRow((di._2 toInt) +: di._1.row, di._1.response))
    val head = ColHead(Consts.uniqueIdColumn, Categorical)
    new QuantifiedData(newData, head +: header, countIfInitialized)
  }

  lazy val categoricHeader: List[ColHead] = header.filter(_.dataType == Categorical)
  lazy val numericHeader: List[ColHead] = header.filter(_.dataType == Numeric)
  lazy val dateHeader: List[ColHead] = header.filter(_.dataType == Date)

  def getHistogram(index: Int) = {
    def mapadd(m: Map[Datum, Int], n: Map[Datum, Int]): Map[Datum, Int] = {
      n.foldLeft(m)((map, kv) => map.updated(kv._1, kv._2 + map.getOrElse(kv._1, 0)))
    }

    // Each partition builds a value-to-count map, and mapadd then merges these maps by adding
    // their counts. Values [x,y,x] give Map(x -> 2, y -> 1).
    data
      .map(row => row(index))
      .aggregate(Map[Datum, Int]())(
        (m, c) => m.updated(c, 1 + m.getOrElse(c, 0)),
        (m, n) => mapadd(m, n))
  }

  def decode(categoryMap: Map[ColHead, Map[Datum, SValue]],
             ordinalMap: Map[ColHead, Map[Ordinality, SValue]],
             ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
             intervals: IntervalMap,
             colMap: Option[Map[ColHead, ColHead]]
            ): Data[Array[SValue]] = {
    val intervalMapMap = intervals.toIntervalMapMap
    // There is one converter per header column, so decoder(i) is applied to row(i).
    val decoder = header.map(head => new CodeToSValueConverter(head, Some(intervalMapMap), colMap, categoryMap, ordinalMap, ordinalIntervals))
    // decoded columns followed by the response as the last value
    data.mapPartitions(rows =>
      rows.map(row =>
        decoder.indices.map(i => decoder(i)(row(i))).toArray ++ Array(row.response toString))
    )
  }
}

object QuantifiedData extends Serializable {
  def apply(data: Data[QuantifiedRow], header: List[ColHead], rowCount: Long = -1L): QuantifiedData =
    new QuantifiedData(data, header, -1L)
}
