/*
 * Turns rows of string cells into typed rows (category codes, ordinal codes, numbers and UTC
 * dates) and collects a Datum.Info for each categorical or ordinal cell that has no code. Category
 * and ordinal maps are either built by scanning the data (`PreTraining`, `getMaps`) or passed in
 * by the caller (`postTraining`, `withIdMap`). Internally they run value to code; they are swapped
 * to code to value before being handed back. A `RowTyper` is built from a header and these maps,
 * then applied once per partition. Numeric columns can then have blank or NaN cells replaced with
 * a column mean or median, and the typed result is cached.
 */
package com.zalralio.predictor

import com.zalralio.rddlike.{Data, LazyLogging}
import scala.util.{Sorting, Try}
import scala.reflect.ClassTag
import org.joda.time.{DateTime, DateTimeZone}
import org.joda.time.format.DateTimeFormat

import Consts.{blankNumeric, NaN}
                
object DataLoader extends LazyLogging {

  class NotFoundException(msg: String) extends EngineException(msg)

  def withFailover(primary: TypedDataProvider, alternate: TypedDataProvider) =
    new CompositeTypedDataProvider(primary, alternate)

  /**
   * Builds an id lookup when `idFormat` is IdLookup and derives the ordinal map from the data,
   * using any supplied orderings. It keeps only `neededColumns` plus the id column. It returns, in
   * order: the typed data, the id map as code to value, the cell infos, the untouched input (only
   * when there is no id map), and the ordinal map as code to value.
   */
  def withRemappedOrdinals_doNotUseThisEver_likeSeriouslyDont(
                        transformedData: Data[Array[SValue]],
                        header: List[ColHead],
                        categoryMap: CategoryMap,
                        idFormat: IdFormat.Value,
                        ordinals: Option[List[(ColName, List[SValue])]],
                        neededColumns: List[ColHead]): (TypedDataset, Option[Map[Datum, SValue]],
                                                        List[Datum.Info],
                                                        Option[(Data[Array[SValue]], List[ColHead])],
                                                        OrdinalMap) = {
    // no validate, no filtering by categoryMap and ordinalMap
    val idColumn = if (idFormat == IdFormat.IdLookup) Some(PredictorStuff.identifyUidColumn(header)
      .getOrElse(throw new EngineException("Operation requires a unique id column", true)))
    else None
    // Only the id cells are projected before `getMaps`, so the category scan reads one column; its
    // first element (the category map) becomes the id lookup.
    val idMap = idColumn.map { id =>
      val index = header.indexOf(id)
      val idOnly = transformedData.map(row => Array(row(index)))
      getMaps(idOnly, List(id), List.empty)._1
    }
    val ordinalHeader = header.filter(_.dataType == DataTypeEnum.Ordinal)
    val ordinalIndices = ordinalHeader.map(header.indexOf).toArray
    val ordsOnly = transformedData.map(row => ordinalIndices.map(row.apply))
    val ordinalMap = getMaps(ordsOnly,ordinalHeader,ordinals.getOrElse(Nil))._2
    // Indices come from `header` order, so filtered rows keep the original column order whatever
    // order `neededColumns` has.
    val keepIndices = header.filter(h => neededColumns.contains(h) || idColumn.contains(h)).map(header.indexOf).toArray
    val filtered = transformedData.map(row => keepIndices.map(row.apply))
    val filteredHeader = keepIndices.map(header.apply).toList
    // RowTyper needs value-to-code maps: the caller's category map is swapped, while `idMap` and
    // `ordinalMap` already run that way because they came from `getMaps`.
    val rowTyper = RowTyper(filteredHeader,
      categoryMap.map{case (h,m) => h -> m.map(_.swap)} ++ idMap.getOrElse(Map.empty), ordinalMap)
    val (remapped,infos) = applyMapsAndConvertNumerics(filtered,filteredHeader,rowTyper)
    ( remapped,
      for (id <- idColumn; m <- idMap) yield m(id).map(_.swap),
      infos,
      if (idMap.isEmpty) Some((transformedData,header)) else None,
      ordinalMap.map{case (h,m) => h -> m.map(_.swap)})
  }

  def withIdMap(transformedData: Data[Array[SValue]],
                header: List[ColHead],
                categoryMap: CategoryMap,
                ordinalMap: OrdinalMap,
                idFormat: IdFormat.Value): (TypedDataset, Option[Map[Datum, SValue]],
                                              List[Datum.Info],
                                              Option[(Data[Array[SValue]],List[ColHead])]) = {
    // With IdLookup a unique id column is required; if none is found, the EngineException is
    // thrown at once.
    val idColumn = if (idFormat == IdFormat.IdLookup) Some(PredictorStuff.identifyUidColumn(header)
      .getOrElse(throw new EngineException("Operation requires a unique id column", true)))
    else None
    val idMap: Option[Map[ColHead, Map[SValue, Datum]]] =
      idColumn.map { id =>
        val index = header.indexOf(id)
        val idOnly = transformedData.map(row => Array(row(index)))
        getMaps(idOnly, List(id), List.empty)._1
      }
    // The swapped id map is merged into the category map here so that `filterUnwantedColumns`
    // keeps the id column through its `categoryMap.contains` test.
    val (filteredHeader,filterData) = filterUnwantedColumns(header,
               categoryMap ++ idMap.map(_.map{case (h,m) => h -> m.map(_.swap)}).getOrElse(Map.empty), ordinalMap)
    val rowTyper = RowTyper(filteredHeader,
      categoryMap.map{case (h,m) => h -> m.map(_.swap)} ++ idMap.getOrElse(Map.empty), ordinalMap.map{case (h,m) => h -> m.map(_.swap)})
    val (remapped,infos) = applyMapsAndConvertNumerics(filterData(transformedData),filteredHeader,rowTyper)
    ( remapped,
      for (id <- idColumn; m <- idMap) yield m(id).map(_.swap),
      infos,
      if (idMap.isEmpty) Some((transformedData,header)) else None)
  }

  /**
   * Only captures the arguments; the maps are computed and the data typed when the returned
   * provider's `apply` runs.
   */
  def preTraining(transformedData: Data[Array[SValue]],
                  schema: List[ColHead],
                  ignoreNulls: Boolean,
                  ordinals: Option[List[(ColName, List[SValue])]],
                  globalReplaceInvalidNumbers: Option[Boolean]=None,
                  enableReplaceInvalidNumbers: Option[List[(ColName, Boolean)]]=None): PreTraining =
    new PreTraining(transformedData,schema,ignoreNulls,ordinals,globalReplaceInvalidNumbers,enableReplaceInvalidNumbers)

  /**
   * The header filter and RowTyper are built once, and the returned function reuses them for every
   * dataset it types. Columns that are neither numeric, integer nor date, and have no category or
   * ordinal map, are dropped unless they are the keep column.
   */
  def postTraining(header: List[ColHead],
                   ignoreNulls: Boolean,
                   categoryMap: CategoryMap,
                   ordinalMap: OrdinalMap,
                   keepColumnName: String = "") : Data[Array[String]] => TypedDataset = {

    val (filteredHeader,filterData) = filterUnwantedColumns(header,categoryMap,ordinalMap,keepColumnName)
    // the keep column is typed as numeric
    val headerWithKeepConverted = filteredHeader.map {
      // Retyping the keep column as Numeric sends its cells through `NumericUtil.getNumeric` into
      // the numeric array instead of a category lookup.
      h => if (h.name == keepColumnName) h.copy(dataType = DataTypeEnum.Numeric) else h
    }
    val rowTyper = RowTyper(headerWithKeepConverted, categoryMap.map{case (h,m) => h -> m.map(_.swap)},ordinalMap.map{case (h,m) => h -> m.map(_.swap)})
    (data: Data[Array[SValue]]) => {
      // Lengths are checked against the full header before filtering, because projection by index
      // would misread rows of the wrong width.
      validate(data,header)
      applyMapsAndConvertNumerics(filterData(data),headerWithKeepConverted,rowTyper)._1
    }
  }

  /**
   * Traverses all the data and throws on the first row whose length differs from the header's;
   * empty data passes.
   */
  private def validate(data: Data[Array[SValue]], header: List[ColHead]) = {
    data.foreach { row =>
      val rowLength = row.length
      val headerLength = header.length
      if (rowLength != headerLength) throw new EngineException(s"row length is $rowLength but header length is $headerLength", true)
    }
  }

  private
  def filterUnwantedColumns(header: List[ColHead],
                            categoryMap: CategoryMap,
                            ordinalMap: OrdinalMap,
                            keepColumnName: String="") = {
    // `distinct` before `indexOf` means that a ColHead listed twice maps to one index, the first
    // position where it appears. Example: [A Numeric, B Categorical with no map, C Date] gives
    // indices [0, 2].
    val keepIndices = header.filter {
      h => h.dataType == DataTypeEnum.Numeric ||
           h.dataType == DataTypeEnum.Integer || 
           h.dataType == DataTypeEnum.Date ||
           categoryMap.contains(h) ||
           ordinalMap.contains(h) ||
           h.name == keepColumnName }.distinct.map(header.indexOf).filter(_ >= 0).toArray
    val filteredHeader = keepIndices map header.apply toList;
    def filterData(data: Data[Array[String]]) = data.map(row => keepIndices.map(row.apply))
    (filteredHeader,filterData _)
  }

  /**
   * Passing None makes the category map come wholly from the data, never from an earlier map.
   */
  private def getMaps(data: Data[Array[SValue]], header: List[ColHead], ordinals: List[(ColName, List[SValue])]): 
                                                         (Map[ColHead,Map[SValue,Datum]], Map[ColHead,Map[SValue,Ordinality]]) =
    ( computeOrEnhanceCategoryMap(data, header, None),
      getOrdinalMap(data, header, ordinals))

  /**
   * `!=` cannot detect NaN, since NaN compares unequal to everything, so boxed `equals` is used,
   * which treats NaN as equal to NaN.
   */
  def isValidNumber(f: Double): Boolean = f != blankNumeric && ! f.equals(NaN)
  
  // replace blank and NaN numerics with the column mean or median
  private def replaceInvalidNumbers(typedRDD: Data[TypedRow], 
                            header: List[ColHead], replacementStrats: List[(ColName,Boolean)]): Data[TypedRow] = {

    // Positions in this list match positions in `TypedRow.numeric`, because RowTyper fills that
    // array from the Numeric and Integer columns in header order.
    val numericHeader = header.filter(h => h.dataType == DataTypeEnum.Numeric || h.dataType == DataTypeEnum.Integer)

    def buildMeanMap(cols: List[ColName]): Map[Int,Double] = {
      def columnNamesToIndices(cols: List[String]) = cols map {
        col => {
          val idx = numericHeader.indexWhere(_.name == col)
          if (idx < 0) throw new EngineException(s"column $col does not exist",true)
          (numericHeader(idx),idx)
        }
      } toArray

      def calculateMeansForColumnIndices(colIndices: Array[(ColHead,Int)]) = {

        // Each partition folds to one (count, sum) pair per column, counting valid values only;
        // the partition results are then added together and each sum is divided by its count.
        // Example: 2, blank, 4 gives (2, 6.0), so the mean is 3.0.
        typedRDD.mapPartitions(iter => { Iterator(
          iter.foldLeft(colIndices.map(t => (0, 0.0))) {
            (b, row) => {
              val nextValues = colIndices.map(idx => row.numeric(idx._2))
              nextValues.zip(b).map {
                case (nextValue, (count, sum)) => {
                  (count + (if (isValidNumber(nextValue)) 1 else 0), (if (isValidNumber(nextValue)) (nextValue + sum) else sum))
                }
              }
            }
          })
        }).fold(colIndices.map(t => (0, 0.0))) {
          (b,a) => a.zip(b).map {
            case ((c1,s1),(c2,s2)) => (c1+c2,s1+s2)
        }}  map {
          // A column with no valid value gives 0.0/0, which is NaN.
          p => p match { case (i,d) => d/i }
        } zip colIndices map {
          p => p match { case (mean,(c,idx)) => (idx,mean) 
          }} toMap 
      }

      if (cols.nonEmpty) {
        calculateMeansForColumnIndices(columnNamesToIndices(cols))
      } else Map()
    }

    def buildMedianMap(cols: List[ColName]): Map[Int,Double] = {
      cols map {
        col => {
          val idx = numericHeader.indexWhere(_.name == col)
          if (idx < 0) throw new EngineException(s"column $col does not exist",true)
          // Only valid values are sorted and indexed, so blanks and NaNs never move the median.
          val thisColData = typedRDD.map(row => row.numeric(idx))
              .filter(isValidNumber).sortBy(x => x).zipWithIndex()
          val valueCount = thisColData.count()
          // With 5 values, halfway = round(2.5) = 3 and the count is odd, so index 2 is used. With
          // 4 values, halfway = 2, so indices 2 and 1 are averaged. With 0 values, indices 0 and
          // -1 match nothing, so the median is 0.0.
          val halfway: Long = (thisColData.count() / 2.0).round
          val medianIndices = if (valueCount % 2 == 0) List(halfway,halfway - 1) else List(halfway - 1)
          val median: Double = thisColData.filter(p => medianIndices.contains(p._2)).map(_._1).toArray.sum / medianIndices.length
          (idx,median)
        }
      } toMap
    }

    // A column flagged true uses the mean.
    val meanStrats: List[ColName] = replacementStrats.filter {
      case (col,strat) => strat
    } map { 
      case (col,_) => col
    }

    // A column takes the median only if no entry for it is flagged true, so a name listed with
    // both flags uses the mean.
    val medianStrats = replacementStrats.filter {
      case (col,_) => !(meanStrats contains col)
    } map { 
      case (col,_) => col
    }

    val replacementValues = buildMedianMap(medianStrats) ++ buildMeanMap(meanStrats) 

    val numericIndices = numericHeader.indices.toArray
    
    // Only the numeric array is rebuilt; a cell is replaced only when it is invalid and its index
    // has a replacement value. With no replacement values the data is returned unchanged.
    if (replacementValues.nonEmpty) typedRDD mapPartitions { _ map {
      row => new TypedRow(row.categorical, row.ordinal, numericIndices map (idx =>
        if (isValidNumber(row.numeric(idx))) row.numeric(idx)
        else replacementValues.find(_._1 == idx).map(_._2).getOrElse(row.numeric(idx))),row.date,row.response)
    }}
    else typedRDD
  }
  
  /**
   * `catMap` and `ordMap` map cell values to codes. `build` resolves column positions once and
   * returns a function that types one row.
   */
  case class RowTyper(header: List[ColHead], catMap: Map[ColHead,Map[SValue,Datum]], ordMap: Map[ColHead,Map[SValue,Ordinality]]) {
    def build: Array[SValue] => RowInfo = {
      val categoricalIndexes = 
        header.filter(_.dataType == DataTypeEnum.Categorical).map(col => (col,header.indexOf(col)))
      val ordinalIndexes = 
        header.filter(_.dataType == DataTypeEnum.Ordinal).map(ch => (ch, header indexOf ch)).toArray
      val numericIndexes = 
        header.filter(h => h.dataType == DataTypeEnum.Numeric || h.dataType == DataTypeEnum.Integer).map(header.indexOf).toArray
      val dateIndexes = 
        // Every Date column must carry a `dateFormat`; `.get` throws otherwise.
        header.filter(_.dataType == DataTypeEnum.Date).map(col => (col.dateFormat.get,header.indexOf(col))).toArray

      row => {
        val (catDatumInfos, categoricals) = 
          categoricalIndexes.map {
            case (col,idx) => { 
              // An empty cell becomes `blankDatum` with no info. A value missing from the map
              // becomes `outOfRangeValue` and records an out-of-range info. A categorical column
              // with no entry in `catMap` makes `catMap(col)` throw.
              if (row(idx).isEmpty) (Datum.noInfo, Consts.blankDatum) 
              else catMap(col).get(row(idx)).fold((List(Datum.Info.outOfRange(row(idx),col)),Consts.outOfRangeValue))((Datum.noInfo,_))
            }
          }.unzip
        val (ordDatumInfos, ordinals) = 
          ordinalIndexes.map {
            case (col,idx) => {
              if (row(idx).isEmpty) (Datum.noInfo, Consts.blankDatum)
              else ordMap(col).get(row(idx)).fold((List(Datum.Info.outOfRange(row(idx),col)),Consts.outOfRangeValue))((Datum.noInfo,_))
            }            
          }.unzip
        val numerics = numericIndexes.map(ni => NumericUtil.getNumeric(row(ni)))
        // A blank date becomes `blankNumeric`. An unparseable date becomes NaN. Anything else
        // becomes epoch milliseconds parsed in UTC.
        val dates = dateIndexes.map(di => if (row(di._2).isEmpty) blankNumeric else 
                          Try(DateTime.parse(row(di._2),DateTimeFormat.forPattern(di._1).withZone(DateTimeZone.UTC)).getMillis.toDouble).getOrElse(NaN)
                      )
        val trow = TypedRow(categoricals.toArray[Datum],ordinals.toArray[Ordinality],numerics,dates)
        (trow, (catDatumInfos ++ ordDatumInfos).flatten)
      }      
    }
  }

  class PreTraining(transformedData: Data[Array[SValue]],
                    header: List[ColHead],
                    ignoreNulls: Boolean,
                    ordinals: Option[List[(ColName, List[SValue])]],
                    globalReplaceInvalidNumbers: Option[Boolean],
                    enableReplaceInvalidNumbers: Option[List[(ColName, Boolean)]] = None) extends TypedDataProvider {

    /**
     * Every call rescans the data to rebuild both maps before typing it.
     */
    override def apply() = {
      val (categoryMap, ordinalMap) = getMaps(transformedData, header, ordinals getOrElse List.empty)
      val rowTyper = RowTyper(header, categoryMap, ordinalMap)
      val (remapped,infos) = applyMapsAndConvertNumerics(transformedData,header,rowTyper,
                                                 globalReplaceInvalidNumbers,enableReplaceInvalidNumbers)
      // Maps are swapped back to code-to-value form for LoadedData.
      LoadedData(remapped, categoryMap.map{case (h,m) => h -> m.map(_.swap)}, ordinalMap.map{case (h,m) => h -> m.map(_.swap)},infos, None)
    }
  }

  type RowInfo = (TypedRow, List[Datum.Info])
  /**
   * When both settings are given, the global flag wins and the per-column list is ignored. The
   * global flag covers only Numeric columns, not Integer ones. The typed data is cached, and every
   * row's infos are collected into one list.
   */
  private def applyMapsAndConvertNumerics(data: Data[Array[SValue]], header: List[ColHead], rowTyper: RowTyper, 
                                                    globalReplaceInvalidNumbers: Option[Boolean]=None, 
                                                    enableReplaceInvalidNumbers: Option[List[(ColName, Boolean)]]=None): 
                                                                       (TypedDataset, List[Datum.Info]) =
    applyMapsAndConvertNumerics(data)(rowTyper,identity _) unzip  match {  
      case (typedRDD, datumInfos) => {
        val newTypedRDD = globalReplaceInvalidNumbers.map {
          useMean => {
            val cols = if (useMean) header.filter(_.dataType == DataTypeEnum.Numeric).map(c => (c.name, true)) 
                       else header.filter(_.dataType == DataTypeEnum.Numeric).map(c => (c.name, false)) 
            replaceInvalidNumbers(typedRDD, header, cols)              
          }
        }.getOrElse{
          enableReplaceInvalidNumbers.map {
            settings => replaceInvalidNumbers(typedRDD, header, settings)
          }.getOrElse(typedRDD) 
        }
        val typedDataset = new TypedDataset(newTypedRDD, header)
        typedDataset.data.cache
        (typedDataset, datumInfos.toArray.toList.flatten)
      }
    }

  private
  def applyMapsAndConvertNumerics[A: ClassTag](data: Data[Array[SValue]])
             (rowTyper: RowTyper, f: RowInfo => A): Data[A] =
    // `build` runs once per partition, so column positions are worked out per partition rather
    // than per row.
    data.mapPartitions { iterator =>
      val typer = rowTyper.build
      iterator.map(typer.andThen(f))
    }

  /**
   * With an existing map (code to value), it is swapped and only the Categorical columns it lacks
   * are scanned; with None, every Categorical column is scanned.
   */
  private
  def computeOrEnhanceCategoryMap(rdd: Data[Array[SValue]], header: List[ColHead],
                                  categoryMapOption: Option[Map[ColHead,Map[Datum,SValue]]]) = {

    val categoricalIndexes = 
      header.filter(_.dataType == DataTypeEnum.Categorical).map(col => (col,header.indexOf(col)))

    val categoryMap = categoryMapOption.map { catMap =>
      val missingCategoricalHeads = header.filter(h => h.dataType == DataTypeEnum.Categorical && !catMap.contains(h))
      if (missingCategoricalHeads.nonEmpty) {
        val missingIndexes =
          missingCategoricalHeads.map(head => (head, header.indexOf(head)))
        val missingMap = missingIndexes.map { ci =>
          val distinctArray = rdd.map(row => row(ci._2)).distinct.toArray
          Sorting.quickSort(distinctArray)
          ci._1 -> distinctArray.zipWithIndex.map {
            // Values are sorted, so an empty string (which sorts first) takes position 0 and other
            // codes start at 1. Example: {"b", "", "a"} gives "" to blankDatum, a to 1 and b to 2.
            case (v,i) => (v, if (v.isEmpty) Consts.blankDatum else i)
          }.toArray.toMap
        }.toMap
        catMap.map{case (h,m) => h -> m.map(_.swap)} ++ missingMap
      }
      else catMap.map{case (h,m) => h -> m.map(_.swap)}
    }.getOrElse(categoricalIndexes.map { ci =>
      val distinctArray = rdd.map(row => row(ci._2)).distinct.toArray
      Sorting.quickSort(distinctArray)
      ci._1 -> distinctArray.zipWithIndex.map {
        case (v,i) => (v, if (v.isEmpty) Consts.blankDatum else i)
      }.toMap
    }.toMap)
    
    // Adding "" to every column's map means an empty cell always finds a code.
    categoryMap.map {case (h,valueMap) => h -> (valueMap + ("" -> Consts.blankDatum))}
  }

  private
  def getOrdinalMap(rdd: Data[Array[SValue]], header: List[ColHead],
                                              ordinals: List[(ColName, List[SValue])]): Map[ColHead,Map[SValue,Ordinality]] = {
    // An ordering whose name matches no header is dropped; a duplicated name binds to the first
    // matching header.
    val foundOrdinals = 
      ( for { p <- ordinals;
              h <- header.find(_.name == p._1) }
        yield h -> p._2 ) ++
      // An ordinal column with no supplied ordering has all its values unordered.
      header.filter(h => h.dataType == DataTypeEnum.Ordinal && !ordinals.exists(_._1 == h.name)).map(_ -> Nil)
    val suppliedOrdering = foundOrdinals.map {
      
      // Supplied values are coded by their position in the ordering, from 0 upward.
      p => ( p._1, p._2.zipWithIndex.toMap )
      
    }.toMap                                                                 
    
    val foundMap = 
      foundOrdinals.map { ord => {
      
        val colHead = ord._1
        val colIndex = header indexOf colHead
        val orderedValues = ord._2
        val unorderedMap = 
          // Distinct observed values not in the supplied ordering are brought to the driver,
          // sorted, and coded from `unorderedStartValue`, with empty mapped to `blankDatum`.
          // Example: ordering [low, high] and data {low, mid, ""} give "" to blankDatum and mid to
          // `unorderedStartValue` + 1.
          rdd.mapPartitions { _ map (row => row(colIndex)) }.distinct.toArray.
          filter(! orderedValues.contains(_)).
          sorted.
          zipWithIndex.
          map { case (sval,i) => (sval, if (sval.isEmpty) Consts.blankDatum else Consts.unorderedStartValue + i) }.
          toMap
            
        (colHead, unorderedMap)
        
      }}.toMap
  
    // Named columns and ordinal columns get an entry. RowTyper looks up ordMap(col) for every
    // non-empty ordinal cell, so each ordinal column needs one.
    suppliedOrdering.keys.map(h => h -> (suppliedOrdering(h) ++ foundMap(h))).toMap
  }
}
