/*
 * Turns rows of raw string cells into coded rows split by column type, derives new datasets from
 * them, and decodes them back into strings. The companion's apply builds a code for every
 * categorical and ordinal value, either from the distinct values in the data or from a supplied
 * map, parses numeric cells, and parses dates in UTC as epoch milliseconds. Each TypedDataset
 * operation returns a new instance: it may filter rows, drop or append columns, set the boolean
 * response, or decode. Each new instance rebuilds its header grouped by type, so positions in
 * every row array must follow that grouped order. TypedRowIndex and TypedRowOps read values out of
 * single rows.
 */
package com.zalralio.predictor

import com.zalralio.predictor.NumericUtil._
import com.zalralio.predictor.Datum.Info
import com.zalralio.rddlike.{ArrayData, Data}
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

import scala.util.{Sorting, Try}

/**
 * Each column's value sits in the array for its type, at the column's position among that type's
 * columns. The response stays Unknown until computeTarget sets it to Positive or Negative.
 */
case class TypedRow(categorical: Array[Datum],
                    ordinal: Array[Ordinality],
                    numeric: Array[Numeric],
                    date: Array[Numeric],
                    response: Response.Bool = Response.Bool.Unknown) {

  override def toString(): String =
    s"(cat=[${categorical.mkString(",")}], ord=[${ordinal.mkString(",")}], num=[${numeric.mkString(",")}], date=[${date.mkString(",")}], resp=$response"
}

object TypedRowOps {

  // Folds over the categorical, ordinal, numeric and date values, in that order
  def fold[A](row: TypedRow)(z: A)(c: (A, Datum) => A, o: (A, Ordinality) => A, n: (A, Numeric) => A, d: (A, Numeric) => A): A =
    ((x: A) => row.categorical.foldLeft(x)(c))
      .andThen(x => row.ordinal.foldLeft(x)(o))
      .andThen(x => row.numeric.foldLeft(x)(n))
      .andThen(x => row.date.foldLeft(x)(d))(z)
}

class TypedRowIndex(headers: List[ColHead]) extends Serializable {

  // Position of each column within the array of its own data type
  @transient private lazy val typedIndex: Map[ColHead, Int] =
    // groupBy keeps header order inside each group, so a column's index here is its position in
    // that type's row array; Integer columns share the numeric array. With duplicate headers, toMap
    // keeps the last position.
    headers.groupBy(h => if (h.dataType == DataTypeEnum.Integer) DataTypeEnum.Numeric else h.dataType).values.flatMap(_.zipWithIndex).toMap

  @transient private lazy val byName: Map[String, ColHead] = headers.map(h => h.name -> h).toMap

  def byName(name: String): Option[ColHead] = byName.get(name)

  /**
   * Returns a reader for one column that picks the array from the column's type and the slot from
   * typedIndex. Integer columns read from the numeric array. A column absent from headers makes
   * typedIndex throw when the reader runs, not when it is built.
   */
  def fold[A](col: ColHead)(categorical: Datum => A,
                            ordinal: Ordinality => A,
                            numeric: Numeric => A,
                            date: Numeric => A): TypedRow => A = row =>
    col.dataType match {
      case DataTypeEnum.Categorical => categorical(row.categorical(typedIndex(col)))
      case DataTypeEnum.Ordinal => ordinal(row.ordinal(typedIndex(col)))
      case DataTypeEnum.Numeric | DataTypeEnum.Integer => numeric(row.numeric(typedIndex(col)))
      case DataTypeEnum.Date => date(row.date(typedIndex(col)))
    }
}

/**
 * countIfInitialized gives -1 until count has been forced. If rowCount was above -1 when the trait
 * was initialised, it is treated as already forced, and the first call computes the count from
 * data.
 */
trait HasLazyCount[T] extends Serializable {
  var rowCount: Long
  val data: Data[T]
  protected var countInitialized: Boolean = rowCount > -1L
  lazy val count: Long = { countInitialized = true; data.count() }
  def countIfInitialized: Long = if (countInitialized) count else -1L
}

trait HasLazyCountNew[T] extends Serializable {
  var rowCount: Long
  val data: Data[T]
  protected var countInitialized: Boolean = rowCount > -1L
  lazy val count: Long = { countInitialized = true; data.count() }
}

/**
 * headerVal may come in any order. header regroups it as categorical, ordinal, numeric (with
 * Integer) and then date, which is the order the row arrays are assumed to follow. rowCount
 * defaults to -1, meaning unknown.
 */
class TypedDataset(val data: Data[TypedRow],
                   headerVal: List[ColHead],
                   var rowCount: Long = -1L) extends HasLazyCount[TypedRow] {

  lazy val categoricHeader: List[ColHead] = headerVal.filter(c => c.dataType == DataTypeEnum.Categorical)
  lazy val ordinalHeader: List[ColHead] = headerVal.filter(c => c.dataType == DataTypeEnum.Ordinal)
  lazy val numericHeader: List[ColHead] = headerVal.filter(c => c.dataType == DataTypeEnum.Numeric || c.dataType == DataTypeEnum.Integer)
  lazy val dateHeader: List[ColHead] = headerVal.filter(c => c.dataType == DataTypeEnum.Date)

  /**
   * Every derived dataset is built from this grouped header, so a column's position in header can
   * differ from its position in headerVal. For example, (num a, cat b) becomes (cat b, num a).
   */
  lazy val header: List[ColHead] = categoricHeader ++ ordinalHeader ++ numericHeader ++ dateHeader

  /**
   * The new dataset starts with no known row count, because filtering changes it.
   */
  def filter(selector: TypedRow => Boolean): TypedDataset = {
    val newData = data.filter(selector)
    new TypedDataset(newData, header)
  }

  def filterColumns(filter: ColHead => Boolean): TypedDataset = {
    val remove = header.filter(!filter(_))
    excludeColumns(remove)
  }

  /**
   * Each kept column is mapped to its old slot within its type array, and each row is rebuilt from
   * those slots in header order. With duplicate heads, indexOf yields the first slot for both.
   * Names absent from the header are ignored.
   */
  def excludeColumnsByName(remove: List[ColName]): TypedDataset = {
    val newHeader = header.filter(h => !remove.contains(h.name))

    val colKeepIndexes = categoricHeader.filter(h => !remove.contains(h.name)).map(h => categoricHeader.indexOf(h)).toArray
    val ordKeepIndexes = ordinalHeader.filter(h => !remove.contains(h.name)).map(h => ordinalHeader.indexOf(h)).toArray
    val numKeepIndexes = numericHeader.filter(h => !remove.contains(h.name)).map(h => numericHeader.indexOf(h)).toArray
    val dateKeepIndexes = dateHeader.filter(h => !remove.contains(h.name)).map(h => dateHeader.indexOf(h)).toArray

    val newData = data.map { row =>
      row.copy(
        categorical = colKeepIndexes.map(idx => row.categorical(idx)),
        ordinal = ordKeepIndexes.map(idx => row.ordinal(idx)),
        numeric = numKeepIndexes.map(idx => row.numeric(idx)),
        date = dateKeepIndexes.map(idx => row.date(idx))
      )
    }

    new TypedDataset(newData, newHeader)
  }

  /**
   * Returns None when the head is not among the numeric or Integer columns. Otherwise it returns
   * one value per row, taken from the first matching slot.
   */
  def getNumericColumn(colHead: ColHead): Option[Data[Numeric]] = {
    val idx = numericHeader.indexWhere(c => c == colHead)
    if (idx != -1) Some(data.map(row => row.numeric(idx))) else None
  }

  /**
   * This works like excludeColumnsByName, but compares whole ColHead values instead of names.
   */
  def excludeColumns(remove: List[ColHead]): TypedDataset = {
    val keep = (h: ColHead) => !remove.contains(h)
    val newHeader = header.filter(keep)

    val colKeepIndexes = categoricHeader.filter(keep).map(h => categoricHeader.indexOf(h)).toArray
    val ordKeepIndexes = ordinalHeader.filter(keep).map(h => ordinalHeader.indexOf(h)).toArray
    val numKeepIndexes = numericHeader.filter(keep).map(h => numericHeader.indexOf(h)).toArray
    val dateKeepIndexes = dateHeader.filter(keep).map(h => dateHeader.indexOf(h)).toArray

    val newData = data.map { row =>
      row.copy(
        categorical = colKeepIndexes.map(idx => row.categorical(idx)),
        ordinal = ordKeepIndexes.map(idx => row.ordinal(idx)),
        numeric = numKeepIndexes.map(idx => row.numeric(idx)),
        date = dateKeepIndexes.map(idx => row.date(idx))
      )
    }

    new TypedDataset(newData, newHeader)
  }

  /**
   * This is the inverse of excludeColumns: only heads in keep survive, and they stay in this
   * dataset's grouped order, not in the order of keep.
   */
  def filterColumns(keep: List[ColHead]): TypedDataset = {
    val pred = (h: ColHead) => keep.contains(h)
    val newHeader = header.filter(pred)

    val colKeepIndexes = categoricHeader.filter(pred).map(h => categoricHeader.indexOf(h)).toArray
    val ordKeepIndexes = ordinalHeader.filter(pred).map(h => ordinalHeader.indexOf(h)).toArray
    val numKeepIndexes = numericHeader.filter(pred).map(h => numericHeader.indexOf(h)).toArray
    val dateKeepIndexes = dateHeader.filter(pred).map(h => dateHeader.indexOf(h)).toArray

    val newData = data.map { row =>
      row.copy(
        categorical = colKeepIndexes.map(idx => row.categorical(idx)),
        ordinal = ordKeepIndexes.map(idx => row.ordinal(idx)),
        numeric = numKeepIndexes.map(idx => row.numeric(idx)),
        date = dateKeepIndexes.map(idx => row.date(idx))
      )
    }

    new TypedDataset(newData, newHeader)
  }

  /**
   * zip pairs rows by position, so categoricData must line up with data row for row. The new heads
   * go to the end of the header. They line up with the appended slots only when every one of them
   * is Categorical, because the header is regrouped by type.
   */
  def addCategoricColumns(categoricData: Data[Array[Datum]], newCols: List[ColHead]): TypedDataset = {
    val newData = data.zip(categoricData).map(p => TypedRow(p._1.categorical ++ p._2, p._1.ordinal, p._1.numeric, p._1.date, p._1.response))
    val newHeader = header ++ newCols

    new TypedDataset(newData, newHeader)
  }

  /**
   * As with addCategoricColumns, the new heads must be Numeric or Integer so that regrouping
   * places them after the existing numeric columns, where their values are appended.
   */
  def addNumericColumns(numericData: Data[Array[Numeric]], newCols: List[ColHead]): TypedDataset = {
    val newData = data.zip(numericData).map(p => TypedRow(p._1.categorical, p._1.ordinal, p._1.numeric ++ p._2, p._1.date, p._1.response))
    val newHeader = header ++ newCols

    new TypedDataset(newData, newHeader)
  }

  def addNumericColumn(column: Data[Numeric], name: ColHead): TypedDataset = {
    val newData = data.zip(column).map(p => TypedRow(p._1.categorical, p._1.ordinal, p._1.numeric :+ p._2, p._1.date, p._1.response))
    val newHeader = header :+ name

    new TypedDataset(newData, newHeader)
  }

  /**
   * Only this adder checks the column type. A non-categorical head throws before any data is
   * touched.
   */
  def addCategoricColumn(column: Data[Datum], name: ColHead): TypedDataset = {
    if (name.dataType == DataTypeEnum.Categorical) {
      val newData = data.zip(column).map(p => TypedRow(p._1.categorical :+ p._2, p._1.ordinal, p._1.numeric, p._1.date, p._1.response))
      val newHeader = header :+ name
      new TypedDataset(newData, newHeader)
    } else
      throw new Exception(s"Cannot append column ${name.name} because it is not a Categorical Column")

  }

  /**
   * Both datasets are zipped row by row and each type array is concatenated. The response comes
   * from this dataset. The known row count is kept, since zipping does not change it.
   */
  def addColumns(newData: TypedDataset): TypedDataset = {
    val addedData = data.zip(newData.data).map { p =>
      TypedRow(
        p._1.categorical ++ p._2.categorical,
        p._1.ordinal ++ p._2.ordinal,
        p._1.numeric ++ p._2.numeric,
        p._1.date ++ p._2.date,
        p._1.response
      )
    }

    new TypedDataset(addedData, header ++ newData.header, countIfInitialized)
  }

  /**
   * A category counts as rare when it occurs at most log2 of the row count times. For example,
   * 1024 rows give a threshold of 10, so a value seen 10 times is reported and one seen 11 times
   * is not. Each column takes its own pass over the data.
   */
  def reportRareCategories: Map[ColHead, Map[Datum, Int]] = {

    val catIndices = categoricHeader.zipWithIndex

    catIndices.map(ci => {
      categoricHeader(ci._2) ->
        getCategoricHistogram(ci._2).filter(arr => arr._2 <= Math.log(count) / Math.log(2))
    }).toMap
  }

  /**
   * rareCats must hold every categorical column, or the lookup throws. An empty set leaves that
   * column unchanged. A listed value is replaced by the blank code, and the ordinal, numeric, date
   * and response values pass through as they are.
   */
  def replaceCategoricalValuesWithBlanks(rareCats: Map[ColHead, Set[Datum]]): TypedDataset = {
    val catIndices = categoricHeader.zipWithIndex.map(h => h._2 -> rareCats(h._1))
    val newData = data.mapPartitions { iter =>
      iter.map { row =>
        TypedRow(catIndices.map { idx_values =>
          val (idx, values) = idx_values
          if (values.nonEmpty && values.contains(row.categorical(idx)))
            Consts.blankDatum
          else
            row.categorical(idx)
        }.toArray, row.ordinal, row.numeric, row.date, row.response)
      }
    }

    new TypedDataset(newData, header)
  }

  /**
   * Ordinal and date values are not carried into the result; only the categorical codes and the
   * response are.
   */
  def toQuantifiedData: QuantifiedData = {
    if (numericHeader.nonEmpty) throw new EngineException("Can't convert typed dataset to quantified if it contains numeric columns", false)

    new QuantifiedData(data.map(r => QuantifiedRow(r.categorical, r.response)), categoricHeader, countIfInitialized)
  }

  /**
   * Collects all rows to the driver and wraps them in an in-memory ArrayData. The row count is not
   * kept.
   */
  def toArrayData: TypedDataset = {
    new TypedDataset(new ArrayData(data.toArray), header)
  }

  def cache(): Data[TypedRow] = {
    data.cache()
  }

  def getResponseData: Data[Response.Bool] = {
    data.map(row => row.response)
  }

  /**
   * Counts each code in one categorical slot. Each partition builds its own map, and mapadd then
   * sums the maps. For example, {a:2} and {a:1, b:1} become {a:3, b:1}.
   */
  def getCategoricHistogram(index: Int): Map[Datum, Int] = {

    def mapadd[A](m: Map[A, Int], n: Map[A, Int]): Map[A, Int] = {
      n.foldLeft(m) {
        case (map, (k, v)) => map.updated(k, v + map.getOrElse(k, 0))
      }
    }

    data.map(row => row.categorical(index)).aggregate(Map[Datum, Int]())((m, c) => m.updated(c, m.getOrElse(c, 0) + 1), mapadd)
  }

  /**
   * The zero-based row index is put in front as a new first categorical value, and its head is put
   * at the front of the header to match. toInt wraps indexes beyond Int.MaxValue.
   */
  def addIndex(): TypedDataset = {
    val newData = data.zipWithIndex().map { pair =>
      val i = pair._2.toInt
      TypedRow(i +: pair._1.categorical, pair._1.ordinal, pair._1.numeric, pair._1.date, pair._1.response)
    }

    val uidHead = ColHead(Consts.uniqueIdColumn, DataTypeEnum.Categorical)
    uidHead.origin = DataOrigin.UID

    new TypedDataset(newData, uidHead +: header, countIfInitialized)
  }

  /**
   * Sets each row's response from selector, counts positives and negatives, and may drop the
   * columns the selector read. getUsedColumns gives positions in the grouped header.
   */
  def computeTarget(selector: CalcNode[Boolean],
                    timeSeriesColMap: Option[Map[ColHead, ColHead]],
                    consumeUsedColumns: Boolean = true): (TypedDataset, PopulationMetrics_2) = {
    def getCounts(dt: Data[TypedRow]) = {
      // Each partition folds to a (positive, negative) pair, and the pairs are then summed. Any
      // response that is not Positive counts as negative.
      dt.mapPartitions(iter => Iterator(iter.foldLeft((0, 0)) {
        case ((p, n), row) =>
          if (row.response == Response.Bool.Positive) (p + 1, n) else (p, n + 1)
      })).reduce((a, b) => (a._1 + b._1, a._2 + b._2))
    }

    val newData = data.map(arr => arr.copy(response = if (selector(arr)) Response.Bool.Positive else Response.Bool.Negative))
    val (posCount, negCount) = getCounts(newData)
    val dataset = if (consumeUsedColumns) {
      // Time-series columns whose mapped source is a target column are dropped too. For example,
      // with a map of lag1 to sales and a selector reading sales, both sales and lag1 are removed.
      val remove = timeSeriesColMap.map { tsc =>
        val targetCols = selector.getUsedColumns.toList.map(i => header(i))
        val timeSeriesCols = targetCols.flatMap(t => tsc.filter(_._2 == t)).map(_._1)
        targetCols ++ timeSeriesCols
      }.getOrElse {
        selector.getUsedColumns.toList.map(i => header(i))
      }
      new TypedDataset(newData, header).excludeColumns(remove)
    } else
      new TypedDataset(newData, header)
    dataset.data.cache()
    val metrics = PopulationMetrics_2(posCount, negCount, None)
    (dataset, metrics)
  }

  /**
   * The boolean result is stored as the categorical code of Positive or Negative in a new last
   * column, marked with the Errata origin. The row count is kept.
   */
  def addCalculatedBooleanColumn(function: CalcNode[Boolean], colName: ColName): TypedDataset = {
    val newData = data.map(row => {
      TypedRow(row.categorical :+ (if (function(row)) Response.Bool.Positive.value else Response.Bool.Negative.value),
        row.ordinal,
        row.numeric,
        row.date,
        row.response)
    })

    val head = ColHead(colName, DataTypeEnum.Categorical)
    head.origin = DataOrigin.Errata

    val newHeader = header :+ head

    new TypedDataset(newData, newHeader, countIfInitialized)
  }

  /**
   * Gives one string row per record, in grouped order: categorical, ordinal, numeric, date, and
   * the response last if includeResponse is set. Categorical codes go through a converter per
   * column. Ordinal codes are looked up directly in ordinalMap, which throws for a column or code
   * it lacks. Numbers and dates use toString.
   */
  def decode(categoryMap: Map[ColHead, Map[Datum, SValue]],
             ordinalMap: Map[ColHead, Map[Ordinality, SValue]],
             colMap: Option[Map[ColHead, ColHead]],
             intervalMap: Option[IntervalMap],
             ordinalIntervalMap: Map[ColHead, List[QuantificationInterval2[Ordinality]]],
             includeResponse: Boolean): Data[Array[SValue]] = {

    val cIndexes = categoricHeader.indices.toArray

    val decoderMap = categoricHeader.map { col =>
      col -> new CodeToSValueConverter(col, intervalMap.map(_.toIntervalMapMap), colMap, categoryMap, ordinalMap, ordinalIntervalMap)
    }.toMap[ColHead, CodeToSValueConverter]

    data.map { row =>
      val cats = cIndexes.map(i => decoderMap(categoricHeader(i))(row.categorical(i)))
      val ords = ordinalHeader.indices.map(i => ordinalMap(ordinalHeader(i))(row.ordinal(i)))
      val nums = row.numeric.map(_.toString)
      val dats = row.date.map(_.toString)

      cats ++ ords ++ nums ++ dats ++
        (if (includeResponse) Array[SValue](row.response.toString) else Array[SValue]())
    }
  }

}

object TypedDataset extends Serializable {

  def apply(data: Data[TypedRow], header: List[ColHead], rowCount: Long = -1L): TypedDataset =
    new TypedDataset(data, header, rowCount)

  /**
   * Codes raw rows whose cells follow header order. rdd is cached because it is read once for the
   * distinct values of each categorical and ordinal column and again for the conversion. Every
   * Date column must carry a dateFormat, or dateFormat.get throws. Alongside the dataset it
   * returns the code-to-value maps and the out-of-range infos, which are collected to the driver.
   */
  def apply(rdd: Data[Array[SValue]],
            header: List[ColHead],
            ignoreNulls: Boolean,
            categoryMapOption: Option[Map[ColHead, Map[Datum, SValue]]],
            ordinalColumns: Option[List[(ColName, List[SValue])]]): (TypedDataset, CategoryMap, Map[ColHead, Map[Ordinality, SValue]], List[Info]) = {

    rdd.cache()

    // These are positions in the raw header, not in the grouped one, because raw rows are laid out
    // in header order.
    val categoricalIndexes = header.filter(c => c.dataType == DataTypeEnum.Categorical).map(col => col -> header.indexOf(col))

    var categoryMap = getCategoryMap(rdd, header, categoricalIndexes, categoryMapOption)

    if (ignoreNulls)
      // Blank cells are turned into blankDatum before the lookup below, so this affects only the
      // returned map.
      categoryMap = categoryMap.map(p => p._1 -> (p._2 - ""))

    val ordinalMap = getOrdinalMap(rdd, header, ordinalColumns.getOrElse(List.empty))

    val ordinalIndexes = header.filter(c => c.dataType == DataTypeEnum.Ordinal).map(col => col -> header.indexOf(col)).toArray
    val numericIndexes = header.filter(c => c.dataType == DataTypeEnum.Numeric || c.dataType == DataTypeEnum.Integer).map(col => header.indexOf(col)).toArray
    val dateIndexes = header.filter(c => c.dataType == DataTypeEnum.Date).map(col => col.dateFormat.get -> header.indexOf(col)).toArray

    val (datumInfos, typedRDD) = rdd.mapPartitions(iterator => {
      // Formatters are built per partition and set to UTC, so the same text always gives the same
      // milliseconds whatever the machine's zone.
      val dateFormatters = dateIndexes.map(di => di -> DateTimeFormat.forPattern(di._1).withZone(DateTimeZone.UTC)).toMap
      iterator.map { row =>
        val (catDatumInfos, categoricals) = categoricalIndexes.map(ci => {
          if (row(ci._2).isEmpty) {
            Datum.noInfo -> Consts.blankDatum
          } else {
            // A value absent from the map, which can happen when a supplied map is used, is coded
            // as the out-of-range code and logged as an Info.
            categoryMap(ci._1).get(row(ci._2)).fold {
              List(Info.outOfRange(row(ci._2), ci._1)) -> Consts.outOfRangeValue
            } {
              d => Datum.noInfo -> d
            }
          }
        }).unzip

        val (ordDatumInfos, ordinals) = ordinalIndexes.map(oi => {
          if (row(oi._2).isEmpty) {
            Datum.noInfo -> Consts.blankDatum
          } else {
            ordinalMap(oi._1).get(row(oi._2)).fold {
              List(Info.outOfRange(row(oi._2), oi._1)) -> Consts.outOfRangeValue
            } {
              d => Datum.noInfo -> d
            }
          }
        }).unzip

        // Empty date cells give the blank numeric value. Text that fails to parse gives NaN
        // instead of throwing.
        val trow = TypedRow(categoricals.toArray,
          ordinals.toArray,
          numericIndexes.map(ni => getNumeric(row(ni))),
          dateIndexes.map(di =>
            if (row(di._2).isEmpty)
              Consts.blankNumeric
            else
              Try(dateFormatters(di).parseDateTime(row(di._2)).getMillis.toDouble).getOrElse(Consts.NaN)
          ))

        (catDatumInfos ++ ordDatumInfos).flatten -> trow
      }
    }).unzip

    val typedDataset = new TypedDataset(typedRDD, header)
    typedDataset.data.cache()

    (typedDataset,
      categoryMap.map(p => p._1 -> p._2.map(pp => pp._2 -> pp._1)),
      ordinalMap.map(p => p._1 -> p._2.map(pp => pp._2 -> pp._1)),
      datumInfos.toArray.toList.flatten)
  }

  /**
   * Returns a value-to-code map for each categorical column. A supplied map is given as
   * code-to-value and is inverted here; if one value has two codes, the later pair wins.
   */
  private def getCategoryMap(rdd: Data[Array[SValue]],
                             header: List[ColHead],
                             categoricalIndexes: List[(ColHead, Int)],
                             categoryMapOption: Option[Map[ColHead, Map[Datum, SValue]]]): Map[ColHead, Map[SValue, Datum]] = {
    categoryMapOption.map { catMap =>
      // A supplied map may omit columns. Those columns are coded from the data the same way as
      // when no map is supplied.
      val missingCategoricalHeads = header.filter(head => head.dataType == DataTypeEnum.Categorical && !catMap.contains(head))
      if (missingCategoricalHeads.nonEmpty) {
        val missingIndexes = missingCategoricalHeads.map(head => head -> header.indexOf(head))
        val missingMap = missingIndexes.map { ci =>
          // Distinct values are sorted and numbered by position. Empty text sorts first and takes
          // the blank code instead of 0. For example, {"b", "a", ""} gives "" the blank code, "a"
          // 1 and "b" 2.
          val distinctArray = rdd.map(row => row(ci._2)).distinct.toArray
          Sorting.quickSort(distinctArray)
          ci._1 -> distinctArray.zipWithIndex.map(p => (p._1,
            if (p._1.isEmpty) Consts.blankDatum
            else p._2)).toArray.toMap
        }.toMap
        catMap.map { case (head, valueMap) => head -> valueMap.map(p => p._2 -> p._1) } ++ missingMap
      } else
        catMap.map { case (head, valueMap) => head -> valueMap.map(p => p._2 -> p._1) }
    }.getOrElse {
      categoricalIndexes.map { ci =>
        val distinctArray = rdd.map(row => row(ci._2)).distinct.toArray
        Sorting.quickSort(distinctArray)
        ci._1 -> distinctArray.zipWithIndex.map(p => (p._1,
          if (p._1.isEmpty) Consts.blankDatum
          else p._2)).toMap
      }.toMap
    }
  }

  /**
   * Supplied values take their list position, starting at 0. Ordering names that match no header
   * are dropped.
   */
  def getOrdinalMap(rdd: Data[Array[SValue]],
                    header: List[ColHead],
                    ordinals: List[(ColName, List[SValue])]): Map[ColHead, Map[SValue, Ordinality]] = {
    val foundOrdinals = ordinals.flatMap(p => header.find(_.name == p._1).map(_ -> p._2)) ++
      // An ordinal column with no supplied ordering has all its values unordered.
      header.filter(h => h.dataType == DataTypeEnum.Ordinal && !ordinals.exists(_._1 == h.name)).map(_ -> Nil)
    val suppliedOrdering = foundOrdinals.map(p => (p._1, p._2.zipWithIndex.toMap)).toMap
    // Values absent from the supplied ordering are numbered from unorderedStartValue, sorted alphabetically
    val foundMap = foundOrdinals.map { ord =>
      val colHead = ord._1
      val colIndex = header.indexOf(colHead)
      val orderedValues = ord._2
      // For example, an ordering of ["low", "high"] with data values "mid", "ext" and "" gives low
      // 0 and high 1. Then "" takes the blank code, "ext" takes unorderedStartValue+1 and "mid"
      // takes unorderedStartValue+2.
      val unorderedMap = rdd.mapPartitions(iter => iter.map(row => row(colIndex)))
        .distinct
        .toArray
        .filter(sval => !orderedValues.contains(sval))
        .sorted
        .zipWithIndex.map(p => (p._1,
        if (p._1.isEmpty) Consts.blankDatum
        else Consts.unorderedStartValue + p._2)).toMap

      (colHead, unorderedMap)
    }.toMap
    // Named columns and ordinal columns get a map. The unordered part excludes supplied values, so
    // the two maps never overlap.
    suppliedOrdering.keys.map(h => h -> (suppliedOrdering(h) ++ foundMap(h))).toMap
  }
}
