/*
 * Checks how DataLoader turns string rows into typed rows. Categorical values become codes
 * recorded in a category map, and numbers and dates become doubles. Blanks, unparseable values and
 * unseen categories get the sentinel values from Consts. preTraining builds the maps from the
 * data, while postTraining and withIdMap reuse them on new rows.
 */
package com.zalralio.predictor

import com.zalralio.rddlike.ListData
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test

class DataLoaderTest {

  val colour = ColHead("colour", DataTypeEnum.Categorical)
  val size = ColHead("size", DataTypeEnum.Numeric)
  val day = ColHead("day", DataTypeEnum.Date, Some("yyyy-MM-dd"))

  def rows(values: Array[String]*) = new ListData(values.toList)

  @Test def rawRowsBecomeATypedDatasetBeforeAndAfterTraining(): Unit = {
    val header = List(colour, size, day)
    val loaded = DataLoader.preTraining(rows(Array("red", "1.5", "2020-01-02"), Array("blue", "", "2020-01-03"), Array("", "x", "")),
      header, ignoreNulls = false, ordinals = None).apply()

    // Codes follow sorted order; the blank sorts first and takes blankDatum.
    assertEquals(Map(Consts.blankDatum -> "", 1 -> "blue", 2 -> "red"), loaded.categoryMap(colour))
    val trained = loaded.data.data.toArray
    // In row order the codes are red 2, blue 1 and the blank code.
    assertArrayEquals(Array(2, 1, Consts.blankDatum), trained.map(_.categorical(0)))
    assertEquals(1.5, trained(0).numeric(0), 0.0)
    // A blank number becomes blankNumeric while the unparseable "x" becomes NaN, so the two stay
    // apart.
    assertEquals(Consts.blankNumeric, trained(1).numeric(0), 0.0)
    assertTrue(trained(2).numeric(0).isNaN)
    // The date is parsed with the column's yyyy-MM-dd pattern and stored as the epoch milliseconds
    // of UTC midnight.
    assertEquals(new DateTime(2020, 1, 2, 0, 0, DateTimeZone.UTC).getMillis.toDouble, trained(0).date(0), 0.0)
    assertEquals(Consts.blankNumeric, trained(2).date(0), 0.0)

    val predict = DataLoader.postTraining(header, ignoreNulls = false, loaded.categoryMap, loaded.ordinalMap)
    val typed = predict(rows(Array("blue", "7", "2020-01-04"), Array("green", "8", "2020-01-05"), Array("", "9", ""))).data.toArray
    // green is not in the training map, so it takes outOfRangeValue, while a blank still maps to
    // blankDatum.
    assertArrayEquals(Array(1, Consts.outOfRangeValue, Consts.blankDatum), typed.map(_.categorical(0)))
    assertArrayEquals(Array(7.0, 8.0, 9.0), typed.map(_.numeric(0)), 0.0)

    // Keeps only the third element of the result, the infos, which name the unseen value and its
    // column.
    val (_, infos) = DataLoader.withIdMap(rows(Array("green", "8", "")), header, loaded.categoryMap, loaded.ordinalMap, IdFormat.NoId) match {
      case (data, _, info, _) => (data, info)
    }
    assertEquals(List(Datum.Info.OutOfRange("green", "colour")), infos)

    // The misspelt column fails with the same message whether mean replacement is on or off.
    for (mean <- List(true, false)) {
      val misspelt = try { DataLoader.preTraining(rows(Array("red", "1.5", "")), header, ignoreNulls = false, ordinals = None,
        enableReplaceInvalidNumbers = Some(List("sise" -> mean))).apply(); "" } catch { case e: EngineException => e.getMessage }
      assertEquals("column sise does not exist", misspelt)
    }
  }

  @Test def ordinalAndIntegerColumnsAreTypedInTheirPlaces(): Unit = {
    val rank = ColHead("rank", DataTypeEnum.Ordinal)
    val count = ColHead("count", DataTypeEnum.Integer)
    val header = List(colour, size, rank, count)
    val raw = rows(Array("red", "1.5", "high", "3"), Array("blue", "", "low", "5"))
    // With no ordering supplied, ordinal values are numbered from unorderedStartValue in sorted order.
    val loaded = DataLoader.preTraining(raw, header, ignoreNulls = false, ordinals = None, globalReplaceInvalidNumbers = Some(true)).apply()
    val trained = loaded.data.data.toArray
    assertArrayEquals(Array(Consts.unorderedStartValue, Consts.unorderedStartValue + 1), trained.map(_.ordinal(0)))
    // numeric holds size then count, and only the blank size takes size's mean.
    assertArrayEquals(Array(1.5, 5.0), trained(1).numeric, 0.0)

    val (typed, _, ordinalMap, _) = TypedDataset(raw, header, ignoreNulls = false, None, None)
    assertEquals(Map(Consts.unorderedStartValue -> "high", Consts.unorderedStartValue + 1 -> "low"), ordinalMap(rank))
    val first = typed.data.toArray.head
    assertArrayEquals(Array(1.5, 3.0), first.numeric, 0.0)
    // Folding over the count column reads 3.0 for the first row, the value the line above finds
    // after size in the numeric array.
    assertEquals(3.0, new TypedRowIndex(header).fold(count)(_ => 0.0, _ => 0.0, identity, identity)(first), 0.0)
    // Only the categorical values carry over into quantified rows, and so only their header.
    assertEquals(List(colour), typed.filterColumns(List(colour, rank)).toQuantifiedData.header)
    // A number with comma grouping counts as numeric.
    assertTrue(NumericUtil.isNumeric("1,234"))
  }
}
