/*
 * Turns a coded Datum back into display text (SValue) for a single column. The constructor reads
 * the column's data type and origin once and picks the decoding function: a category map lookup,
 * plain toString, a numeric or date interval, or an ordinal range. When useConsts is set, apply
 * first matches the blank and out-of-range codes to their fixed texts and only falls back to that
 * function otherwise. Ordinal decoding is in the companion object so it can be called without a
 * converter.
 */
package com.zalralio.predictor

class CodeToSValueConverter(
    column: ColHead,
    intervalMapMapOption: Option[IntervalMapMap],
    timeSeriesColMap: Option[Map[ColHead, ColHead]],
    categoryMap: CategoryMap,
    ordinalMap: Map[ColHead, Map[Ordinality, SValue]],
    ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]])
  extends (Datum => SValue) with Serializable {
  import CodeToSValueConverter._

  // Precondition: intervalMapMapOption is defined if the column is numeric or a date

  var useConsts = false

  var method: (Datum => SValue) = null
  var catMap: Map[Datum, SValue] = null
  var intervals: Map[Datum, Interval2[Numeric]] = null
  var ordinalInts: List[QuantificationInterval2[Ordinality]] = null
  var ordMap: Map[Ordinality, SValue] = null

  column.dataType match {
    case DataTypeEnum.Categorical =>
      column.origin match {
        case DataOrigin.Original =>
          useConsts = true
          method = fromCatMap
          // timeSeriesColMap sends a column to the column whose categories it uses; with no map,
          // or no entry for the column, the column itself is the key.
          catMap = categoryMap(timeSeriesColMap.map(_.getOrElse(column,column))
                               .getOrElse(column))
        case DataOrigin.Quantification =>
          useConsts = true
          method = fromCatMap
          catMap = categoryMap(timeSeriesColMap.map(_.getOrElse(column,column))
                               .getOrElse(column))
        // UID, Merge and Errata leave useConsts false, so their blank and out-of-range codes are
        // printed through toString.
        case DataOrigin.UID =>
          method = fromValue
        case DataOrigin.Merge =>
          method = fromValue
        case DataOrigin.Errata =>
          method = fromValue
        case _ =>
          throw new EngineException("Attempted to map an unknown category type", false)
      }
    case DataTypeEnum.Numeric =>
      intervals = intervalMapMapOption.get.apply(column)
      useConsts = true
      method = fromIntervals _
    case DataTypeEnum.Date =>
      useConsts = true
      // The date interval is re-fetched on each call, converted to Long bounds with
      // DateTimeQuantifiable and then printed.
      method = ((value: Datum) => {
        intervalMapMapOption.get.apply(column).apply(value).map(_.toLong)(Quantifiable.DateTimeQuantifiable).toString
      })
    case DataTypeEnum.Ordinal =>
      ordinalInts = ordinalIntervals(column)
      ordMap = ordinalMap(column)
      useConsts = true
      method = fromOrdinal _
    case _ => throw new EngineException("Attempted to map an unknown column type", false)
  }

  /**
   * Checking the constants first keeps blank and out-of-range codes away from map lookups that
   * would throw for them.
   */
  override def apply(v1: Datum): SValue =
    if (useConsts) {
      fromConsts(v1).getOrElse(method(v1))
    } else {
      method(v1)
    }

  private def fromCatMap(value: Datum): SValue = {
    // A code missing from the map raises an EngineException naming the value and the column.
    categoryMap(timeSeriesColMap.map(_.getOrElse(column,column)).getOrElse(column)).getOrElse(value,
      throw new EngineException("Missing value " + value + " from categoryMap for column " + column, false)
    )
  }

  private def fromValue(value: Datum): String = value.toString

  private def fromIntervals(value: Datum): String = intervals(value).toString

  private def fromOrdinal(value: Datum): String =
    decodeOrdinal(value, ordinalInts, ordMap, column, ordinalMap, ordinalIntervals)

  private def fromConsts(datum: Datum): Option[SValue] = {
    datum match {
      case Consts.blankDatum =>
        Some(Consts.blankText)
      case Consts.outOfRangeValue =>
        Some(Consts.outOfRangeText)
      case _ => None
    }
  }
}

object CodeToSValueConverter extends Serializable {
  def decodeOrdinal(
    value: Datum,
    ordinalInts: List[QuantificationInterval2[Ordinality]],
    ordMap: Map[Ordinality, SValue],
    column: ColHead,
    ordinalMap: Map[ColHead, Map[Ordinality, SValue]],
    ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]]): String = {
    (for {
      interval <- ordinalInts.find(_.code == value).map(_.interval)
      // Exclusive bounds step one inward to the nearest included ordinality, so an interval (2,5]
      // looks up labels 3 and 5.
      from <- ordMap.get(if (interval.lowerBound.inclusive)
                           interval.lowerBound.value
                         else
                           interval.lowerBound.value + 1)
      to <- ordMap.get(if (interval.upperBound.inclusive)
                         interval.upperBound.value
                       else
                         interval.upperBound.value - 1)
    } yield {
      // An interval that covers a single ordinality prints just its label.
      if (from == to) from
      else {
        // The gap uses the raw bounds: bounds 2 and 5 give diff 3, so the result is "from <-->
        // to"; a diff of 1 gives "from,  to" with two spaces.
        val diff = interval.upperBound.value - interval.lowerBound.value
        from + (if (diff > 1) {
          " <" + ("-" * (diff - 1).intValue()) + ">"
        } else {
          ", "
        }) + " " + to
      }
    }).getOrElse(
      value match {
        case Consts.outOfRangeValue => Consts.outOfRangeText
        case _ =>
          sys.error(s"Unfound ordinal in ordinal map for datum $value, in interval ${ordinalInts.find(_.code == value).map(_.interval)}, column $column, ordinal map for column: ${ordinalMap(column)}, ordinalIntervals ${ordinalIntervals(column)}")
      }
    )
  }
}
