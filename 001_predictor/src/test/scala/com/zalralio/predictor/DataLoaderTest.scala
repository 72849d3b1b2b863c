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
    assertArrayEquals(Array(2, 1, Consts.blankDatum), trained.map(_.categorical(0)))
    assertEquals(1.5, trained(0).numeric(0), 0.0)
    assertEquals(Consts.blankNumeric, trained(1).numeric(0), 0.0)
    assertTrue(trained(2).numeric(0).isNaN)
    assertEquals(new DateTime(2020, 1, 2, 0, 0, DateTimeZone.UTC).getMillis.toDouble, trained(0).date(0), 0.0)
    assertEquals(Consts.blankNumeric, trained(2).date(0), 0.0)

    val predict = DataLoader.postTraining(header, ignoreNulls = false, loaded.categoryMap, loaded.ordinalMap)
    val typed = predict(rows(Array("blue", "7", "2020-01-04"), Array("green", "8", "2020-01-05"), Array("", "9", ""))).data.toArray
    assertArrayEquals(Array(1, Consts.outOfRangeValue, Consts.blankDatum), typed.map(_.categorical(0)))
    assertArrayEquals(Array(7.0, 8.0, 9.0), typed.map(_.numeric(0)), 0.0)

    val (_, infos) = DataLoader.withIdMap(rows(Array("green", "8", "")), header, loaded.categoryMap, loaded.ordinalMap, IdFormat.NoId) match {
      case (data, _, info, _) => (data, info)
    }
    assertEquals(List(Datum.Info.OutOfRange("green", "colour")), infos)

    for (mean <- List(true, false)) {
      val misspelt = try { DataLoader.preTraining(rows(Array("red", "1.5", "")), header, ignoreNulls = false, ordinals = None,
        enableReplaceInvalidNumbers = Some(List("sise" -> mean))).apply(); "" } catch { case e: EngineException => e.getMessage }
      assertEquals("column sise does not exist", misspelt)
    }
  }
}
