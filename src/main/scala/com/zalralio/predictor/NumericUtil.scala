package com.zalralio.predictor

import org.joda.time.DateTimeZone
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

import scala.util.Try
import scala.util.matching.Regex

object NumericUtil extends Serializable {
  val BEGIN_EXCEPTIONS = Array("$", "£")

  val END_EXCEPTIONS = Array("%")

  def getNumeric(value: String): Numeric = {
    try if (value == null || value == "") {
      Consts.blankNumeric
    } else {
      removeExcepts(value).toDouble
    }
    catch {
      case e2: Throwable => Consts.NaN
    }
  }

  def initValidate(value: SValue): Boolean =
    // Uppercase E is left out of the class so "1.5E3" passes; lowercase letters, including e, are
    // all rejected.
    new Regex("[a-zA-DF-Z]").findAllIn(value).isEmpty

  // Drops thousands separators, one leading currency sign and one trailing percent sign;
  // a value in parentheses is read as negative.
  def removeExcepts(value: SValue): SValue = {
    if (value == null || value.length == 0)
      return null

    var foundStr: String = value.replace(",", "")
    var found: Boolean = false

    // Accounting notation: "(1,234)" becomes "-1234".
    if (foundStr.startsWith("(") && foundStr.endsWith(")")) {
      foundStr = "-" + foundStr.substring(1, foundStr.length - 1)
    }

    if (foundStr.charAt(0) == '-' && foundStr.length > 1) {
      if (BEGIN_EXCEPTIONS.contains(foundStr.charAt(1)+"")) {
        foundStr = "-"+foundStr.substring(2, foundStr.length)
      }
    }

    BEGIN_EXCEPTIONS.foreach(s => {
      // The flag strips only the first matching symbol, so "$£5" keeps "£5" and will not parse.
      if (foundStr.startsWith(s) && !found) {
        foundStr = foundStr.tail
        found = true
      }
    })

    found = false
    END_EXCEPTIONS.foreach(s => {
      if (foundStr.endsWith(s) && !found) {
        foundStr = foundStr.reverse.tail.reverse
        found = true
      }
    })

    foundStr
  }

  def main(args: Array[String]): Unit = {
    print(removeExcepts("$123%"))
  }

  def isNumeric(value: String): Boolean = {
    if (initValidate(value)) {
      try {
        removeExcepts(value).toDouble
        true
      } catch {
        case t: Throwable => false
      }
    } else {
      false
    }
  }

  def getDateAsNumeric(value: String, parser: DateTimeFormatter): Numeric = {
    if (value.isEmpty) Consts.blankNumeric
    else {
      Try(parser.parseDateTime(value))
        .map(n => n.getMillis.toDouble)
        .getOrElse(Consts.NaN)
    }
  }

  def getDateAsNumeric(value: String, format: String): Numeric = {
    // Fields without a zone are read as UTC.
    val parser = DateTimeFormat.forPattern(format).withZone(DateTimeZone.UTC)
    getDateAsNumeric(value, parser)
  }

  def compareWithTolerance(d1: Double, d2: Double, tolerance: Double): Boolean = {
    scala.math.abs(d1 - d2) <= tolerance
  }
}
