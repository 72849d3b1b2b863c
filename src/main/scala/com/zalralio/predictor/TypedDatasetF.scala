/*
 * Wraps a distributed collection of TypedRow values together with a column header, and every
 * transformation returns a new dataset instead of changing this one. Each row holds its values in
 * four typed arrays (categorical, ordinal, numeric, date) whose positions follow the matching
 * per-type header lists, and header is rebuilt from those lists in that fixed order. Column
 * removal works out, per type, which positions to keep and projects every row through them, while
 * column addition zips rows with another collection, so the two must line up element by element.
 */
package com.zalralio.predictor

import com.zalralio.rddlike._
import com.zalralio.rddlike.syntax._

/**
 * rowCount defaults to -1; derived datasets that keep the same rows pass countIfInitialized on,
 * while row filters and column projections leave it at the default.
 */
class TypedDatasetF[F[_]: RDDLike](
    val data: F[TypedRow],
    headerVal : List[ColHead],
    var rowCount : Long = -1) extends HasLazyCount[F, TypedRow] {

  val R = implicitly[RDDLike[F]]

  def filter (selector: TypedRow => Boolean) : TypedDatasetF[F] = {
    val newData = data.filter(selector)
    // Rows may be dropped here, so the old count is not carried over.
    new TypedDatasetF[F](newData, this.header)
  }
  
  /**
   * Inverts the predicate so the work can be done by excludeColumns.
   */
  def filterColumns(filter: ColHead => Boolean): TypedDatasetF[F] = {
    val remove = header.filter(h => !filter(h)) 
    excludeColumns(remove)
  }

  def excludeColumnsByName(remove: List[ColName]): TypedDatasetF[F] = {
    val newHeader = header.filter(v => !remove.contains(v.name))
    // Keep indexes are positions within each per-type list, found with indexOf, which returns the
    // first match. For example, with categoricHeader [a, b, c] and b removed, the result is [0,
    // 2]. Matching here is by name, whereas excludeColumns compares whole ColHead values.
    val colKeepIndexes = categoricHeader.filter(h => !remove.contains(h.name)).map { h => categoricHeader.indexOf(h) }.toArray
    val ordKeepIndexes = ordinalHeader.filter(h => !remove.contains(h.name)).map { h => ordinalHeader.indexOf(h) }.toArray
    val numKeepIndexes = numericHeader.filter(h => !remove.contains(h.name)).map { h => numericHeader.indexOf(h) }.toArray
    val dateKeepIndexes = dateHeader.filter(h => !remove.contains(h.name)).map { h => dateHeader.indexOf(h) }.toArray
    // Each kept index reads from the row's array of the same type, and copy leaves the response
    // untouched.
    val newData = data.map(row => row.copy(categorical = colKeepIndexes.map(i => row.categorical(i)),
      ordinal = ordKeepIndexes.map(i => row.ordinal(i)), numeric = numKeepIndexes.map(i => row.numeric(i)),
      date = dateKeepIndexes.map(i => row.date(i))))

    new TypedDatasetF[F](data = newData, headerVal = newHeader)
  }

  def excludeColumns(remove: List[ColHead]): TypedDatasetF[F] = {
    val newHeader = header.filter(v => !remove.contains(v))
    val colKeepIndexes = categoricHeader.filter(h => !remove.contains(h)).map { h => categoricHeader.indexOf(h) }.toArray
    val ordKeepIndexes = ordinalHeader.filter(h => !remove.contains(h)).map { h => ordinalHeader.indexOf(h) }.toArray
    val numKeepIndexes = numericHeader.filter(h => !remove.contains(h)).map { h => numericHeader.indexOf(h) }.toArray
    val dateKeepIndexes = dateHeader.filter(h => !remove.contains(h)).map { h => dateHeader.indexOf(h) }.toArray
    val newData = data.map(row => row.copy(categorical = colKeepIndexes.map(i => row.categorical(i)),
      ordinal = ordKeepIndexes.map(i => row.ordinal(i)), numeric = numKeepIndexes.map(i => row.numeric(i)),
      date = dateKeepIndexes.map(i => row.date(i))))

    new TypedDatasetF[F](data = newData, headerVal = newHeader)
  }

  def filterColumns(keep: List[ColHead]): TypedDatasetF[F] = {
    // The new header keeps this dataset's column order, not the order of the keep list.
    val newHeader = header.filter(h => keep.contains(h))
    val colKeepIndexes = categoricHeader.filter(h => keep.contains(h)).map { h => categoricHeader.indexOf(h) }.toArray
    val ordKeepIndexes = ordinalHeader.filter(h => keep.contains(h)).map { h => ordinalHeader.indexOf(h) }.toArray
    val numKeepIndexes = numericHeader.filter(h => keep.contains(h)).map { h => numericHeader.indexOf(h) }.toArray
    val dateKeepIndexes = dateHeader.filter(h => keep.contains(h)).map { h => dateHeader.indexOf(h) }.toArray
    val newData = data.map(row => row.copy(categorical = colKeepIndexes.map(i => row.categorical(i)),
      ordinal = ordKeepIndexes.map(i => row.ordinal(i)), numeric = numKeepIndexes.map(i => row.numeric(i)),
      date = dateKeepIndexes.map(i => row.date(i))))

    new TypedDatasetF[F](data = newData, headerVal = newHeader)
  }

  def addCategoricColumns(categoricData: F[Array[Datum]], newCols : List[ColHead]) = {
    // New values are appended after the existing categoricals. Since headers are regrouped by
    // type, newCols must be categorical to land at the same positions.
    val newData = data.zip(categoricData) map { p =>
      TypedRow(p._1.categorical ++ p._2, p._1.ordinal, p._1.numeric, p._1.date, p._1.response)
    }
    val newHeader = header ++ newCols
    new TypedDatasetF[F](newData, newHeader)
  }

  def addNumericColumns(numericData: F[Array[Numeric]], newCols : List[ColHead]) = {
    // As with the categorical case, newCols should be Numeric or Integer so that numericHeader
    // lines up with the appended values.
    val newData = data.zip(numericData) map { p =>
      TypedRow(p._1.categorical, p._1.ordinal, p._1.numeric ++ p._2,  p._1.date, p._1.response)
    }
    val newHeader = header ++ newCols
    new TypedDatasetF[F](newData, newHeader)
  }

  def addNumericColumn(column : F[Numeric], name : ColHead) = {
    val newData = data.zip(column) map { p =>
      // A single value is appended per row, which matches the single head appended to the header.
      TypedRow(p._1.categorical, p._1.ordinal, p._1.numeric :+ p._2, p._1.date, p._1.response)
    }
    val newHeader = header :+ name
    new TypedDatasetF[F](newData, newHeader)
  }

  def addColumns(newData: TypedDatasetF[F]): TypedDatasetF[F] = {
    val addedData = data.zip(newData.data).map({ p =>
      TypedRow(p._1.categorical ++ p._2.categorical,
        p._1.ordinal ++ p._2.ordinal,
        p._1.numeric ++ p._2.numeric,
        p._1.date ++ p._2.date,
        p._1.response)
    })
    // The row count is kept because zipping pairs rows one to one.
    new TypedDatasetF[F](addedData, header ++ newData.header, countIfInitialized)
  }

  def toQuantifiedData = {
    if (numericHeader.nonEmpty) throw new EngineException(s"Can't convert typed dataset to quantified if it contains numeric columns", dataRelated = false)
    // Only the categorical values and the response are carried into QuantifiedRow, so ordinal and
    // date values are dropped.
    new QuantifiedDataF[F](data.map(r => QuantifiedRow(r.categorical, r.response)), categoricHeader, countIfInitialized)
  }

  def getCategoricHistogram(index : Int) : Map[Datum, Int] = {
    // Each partition folds its codes into a count map, and the combiner adds one map's counts into
    // the other. For example, codes [x, y, x] give {x -> 2, y -> 1}.
    data.map[Datum](row => row.categorical(index)).aggregate(Map[Datum, Int]())(
      (m, c) => m.updated(c, m.getOrElse(c, 0) + 1),
      (m, n) => n.foldLeft(m){
        case (acc, (k,v)) => acc.updated(k, v + acc.getOrElse(k,0))
      })
  }
  
  def addIndex() : TypedDatasetF[F]= {
    // The Long row index is narrowed with toInt and placed at categorical position 0. This matches
    // uidHead, a Categorical head prepended to the header, which comes first in categoricHeader.
    val newData = data.zipWithIndex.map{case (r,i) => TypedRow(i.toInt +: r.categorical, r.ordinal, r.numeric, r.date, r.response)}
    val uidHead = ColHead(Consts.uniqueIdColumn, DataTypeEnum.Categorical)
    uidHead.origin = DataOrigin.UID
    new TypedDatasetF[F](newData, uidHead +: header, countIfInitialized)
  }

  def computeTarget(selector: CalcNode[Boolean], timeSeriesColMap: Option[Map[ColHead, ColHead]], consumeUsedColumns: Boolean = true)(implicit AP: AccumulatorProvider[F]): (TypedDatasetF[F], PopulationMetrics) = {
    // return new dataset and its population metrics
    val posAccumulator = AP.accumulator[Int](0)
    // These accumulators are only updated as the mapped rows below are evaluated.
    val negAccumulator = AP.accumulator[Int](0)

    val newData = data.map(arr => {
      val res: Boolean = selector(arr)
      if (res) posAccumulator += 1 else negAccumulator += 1
      arr.copy(response = if (res) Response.Bool.Positive else Response.Bool.Negative)
    })

    // Without this action the map would not have run, and the counts read further down would still
    // be 0.
    newData.count() // trigger computation to update accumulators

    val result = if (consumeUsedColumns) {
      val remove = timeSeriesColMap.map(tsc => {
        // getUsedColumns yields indexes into header, and applying the header list to each index
        // gives the ColHead.
        val targetCols = selector.getUsedColumns.toList.map(header)
        // This also removes any series column mapped to a target column. For example, with {lag1
        // -> price} and price used by the selector, both price and lag1 are removed.
        val timeSeriesCols = targetCols.flatMap(t => tsc.filter(_._2 == t)).map(_._1)
        targetCols ++ timeSeriesCols
      }).getOrElse(selector.getUsedColumns.toList.map(header))
      new TypedDatasetF[F](newData, header).excludeColumns(remove)
    } else new TypedDatasetF[F](newData, header)
    
    result.data.cache()
    val metrics = PopulationMetrics(positiveCount = posAccumulator.value, negativeCount = negAccumulator.value)
    (result, metrics)
  }

  def addCalculatedBooleanColumn(function: CalcNode[Boolean], colName: ColName): TypedDatasetF[F] = {
    // The result is stored as a categorical code, Positive or Negative. The head appended below is
    // Categorical, so it lines up as the last categorical position.
    val newData = this.data.map(row =>
      TypedRow(row.categorical :+ (if (function(row)) Response.Bool.Positive else Response.Bool.Negative), row.ordinal, row.numeric, row.date, row.response))
    val head = ColHead(colName, DataTypeEnum.Categorical)
    head.origin = DataOrigin.Errata
    val newHeader = this.header :+ head
    new TypedDatasetF[F](newData, newHeader, countIfInitialized)
  }

  // inverse transformation
  def decode(categoryMap: Map[ColHead, Map[Datum, SValue]], ordinalMap: Map[ColHead, Map[Ordinality, SValue]], colMap: Option[Map[ColHead, ColHead]],
    intervalMap: Option[IntervalMap], ordinalIntervalMap: Map[ColHead, List[QuantificationInterval2[Ordinality]]], includeResponse: Boolean): F[Array[SValue]] = {
    // Output values follow header order (categorical, ordinal, numeric, date), then the response
    // string if includeResponse is set.
    val cIndexes = categoricHeader.indices.toArray
    val decoderMap = categoricHeader.map(col => (col,
      new CodeToSValueConverter(
        column = col,
        intervalMapMapOption = intervalMap.map(_.toIntervalMapMap),
        colMap = colMap,
        categoryMap = categoryMap,
        ordinalMap = ordinalMap,
        ordinalIntervals = ordinalIntervalMap))).toMap
    data.map(row => {
      val cats = cIndexes.map(i => decoderMap(categoricHeader(i))(row.categorical(i)))
      val ordIndices = ordinalHeader.indices
      // Ordinal codes are looked up in ordinalMap directly. Map apply throws if a column or code
      // is missing.
      val ords = ordIndices.map(i => ordinalMap(ordinalHeader(i))(row.ordinal(i)))
      val nums = row.numeric.map(_.toString)
      val dats = row.date.map(_.toString)
      cats ++ ords ++ nums ++ dats ++ (if (includeResponse) Array(row.response.toString) else Array.empty[SValue])
    })
  }

  // lazy init
  lazy val categoricHeader: List[ColHead] = headerVal.filter(x => x.dataType == DataTypeEnum.Categorical)
  lazy val ordinalHeader : List[ColHead] = headerVal.filter(x => x.dataType == DataTypeEnum.Ordinal)

  /**
   * Integer columns share the numeric array with Numeric columns.
   */
  lazy val numericHeader: List[ColHead] = headerVal.filter(h => h.dataType == DataTypeEnum.Numeric || h.dataType == DataTypeEnum.Integer)
  lazy val dateHeader: List[ColHead] = headerVal.filter(x => x.dataType == DataTypeEnum.Date)
  /**
   * This grouping order defines where each typed array sits in the header, and every method that
   * appends or prepends columns relies on it.
   */
  lazy val header: List[ColHead] = categoricHeader ++ ordinalHeader ++ numericHeader ++ dateHeader
}
