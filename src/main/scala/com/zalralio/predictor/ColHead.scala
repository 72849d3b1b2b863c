package com.zalralio.predictor

import com.zalralio.predictor.DataTypeEnum.Type
import scala.util.hashing.MurmurHash3

case class ColHead(name: ColName, dataType: Type, dateFormat: Option[String] = None) {
    /**
     * These vars sit outside the constructor, so they take no part in equals, hashCode or
     * toString, and copy() resets them to their defaults.
     */
    var origin = DataOrigin.Original
    var numericOrigin:Option[ColHead] = None           // When a column is to be quantified, its quantification is
                                                       // made into a separate numeric (double) column. This member
                                                       // links that newly created column to its origin column so
                                                       // that later aggregations allow reconstruction of the original
                                                       // column of quantified values.
}
object ColHead {
    /**
     * Orders by name only, so two heads with the same name but different types compare as equal,
     * and a sorted set keeps just one of them.
     */
    implicit val ordering:Ordering[ColHead] = Ordering.by[ColHead, ColName](_.name)
}

//======================================================================================================================
// Class:  QuantifiedRow
//======================================================================================================================
// A row of quantified data.
// hasOutOfRangeValue indicates that a row has a value that the quantification criteria doesn't know how to deal
// with.

case class QuantifiedRow(row:Array[Datum], response:Response.Bool) {
    def apply(index:Int) = this.row(index)

    /**
     * Computed once, on first access; later writes into the row array are not seen. A row counts
     * as out of range when any datum equals the Response.Bool.Unknown value.
     */
    lazy val hasOutOfRangeValue:Boolean = row.contains(Response.Bool.Unknown.value)

    override def toString: String = "(" + this.row.mkString(",") + ", " + this.response + ")"

    /**
     * Arrays compare by reference, so the case class default equality would never match two rows
     * built separately; this compares contents instead.
     */
    override def equals(obj: scala.Any): Boolean = obj match {
        case that:QuantifiedRow => this.row.sameElements(that.row) && this.response.equals(that.response)
        case _                  => false
    }

    /**
     * Hashes the array contents, to stay consistent with the equals above.
     */
    override def hashCode: Int = MurmurHash3.mix(MurmurHash3.arrayHash(row), response.value.hashCode())
}

//======================================================================================================================
// Class:  AccountedRow
//======================================================================================================================
// A row of accounted for values.
case class AccountedRow(row:Array[AccountedValue], response:Response.Bool) {

  def apply(index:Int) = this.row(index)

  // Clear string representation of your class.
  override def toString: String = "(" + this.row.map(_.toString).mkString("(", ",", ")") + "," + this.response + ")"

  /**
   * Compares by contents, as QuantifiedRow does, because arrays compare by reference.
   */
  override def equals(obj: scala.Any): Boolean = obj match {
    case that:AccountedRow  => this.row.sameElements(that.row) && this.response.equals(that.response)
    case _                  => false
  }

  override def hashCode: Int = MurmurHash3.mix(MurmurHash3.arrayHash(row), response.value.hashCode())
}

//======================================================================================================================
// Class:  AccountedValue
//======================================================================================================================
// A value with it's associated accountability.

case class AccountedValue(value:Datum,
                          contributors:List[Contribution],
                          isOutOfRange:Boolean,
                          newCombination:Boolean)

//======================================================================================================================
// Enum:  DataType
//======================================================================================================================
// Type of data that may be presented in a column of data provided to PredictionEngine.
object DataTypeEnum extends Enumeration {
    type Type = Value
    /**
     * Ids follow declaration order, so reordering or inserting values changes the id of every
     * value after that point.
     */
    val Unknown, Categorical, Numeric, Date, Integer, Ordinal = Value
}

object DataOrigin extends Enumeration {
    val Original, Quantification, Merge, Errata, UID, TwoDMerge = Value
}

/**
  * This holds the contributing header and the weight of contribution
  * of that field.  This has no awareness of the value that created
  * the contribution.
  *
  * @param contributor   The header of the column that contributed
  * @param weight        The weight of contribution
  */
case class Contribution(contributor:ColName, weight:Double)

//======================================================================================================================
// Class: PopulationMetrics
//======================================================================================================================
// Weight and percentage occurrence of positive responses in a population
object PopulationMetrics {
    def apply(positiveCount:Long, negativeCount:Long) =
        // With 30 positive and 70 negative, percentPositive is 0.3 and totalRows is 100. With both
        // counts zero, percentPositive is NaN.
        new PopulationMetrics(FromEngine.getPopulationWeight(positiveCount, negativeCount),
                              positiveCount.toDouble/(positiveCount + negativeCount),
                              positiveCount,
                              negativeCount,
                              positiveCount + negativeCount)
}
case class PopulationMetrics(populationWeight:Double,
                             percentPositive:Double,
                             positiveCount:Long,
                             negativeCount:Long,
                             totalRows:Long)

//======================================================================================================================
// Class: PopulationMetrics_2
//======================================================================================================================
// Like PopulationMetrics, with an additional alternate population size.
//
object PopulationMetrics_2 {
    def apply(positiveCount:Long, negativeCount:Long, alternatePopulationSize: Option[Double]) =
        // Same derivation as PopulationMetrics, e.g. 0 and 0 counts give a NaN percentPositive.
        new PopulationMetrics_2(FromEngine.getPopulationWeight(positiveCount, negativeCount),
                                positiveCount.toDouble/(positiveCount + negativeCount),
                                positiveCount,
                                negativeCount,
                                positiveCount + negativeCount,
                                alternatePopulationSize)
}

case class PopulationMetrics_2(populationWeight:Double,
    percentPositive:Double,
    positiveCount:Long,
    negativeCount:Long,
    totalRows:Long,
    alternatePopulationSize: Option[Double]) {

    def toLegacy: PopulationMetrics = {
        // Resolves to the five-argument case class constructor, not the two-count overload.
        // alternatePopulationSize is dropped.
        PopulationMetrics(this.populationWeight, this.percentPositive, this.positiveCount, this.negativeCount, this.totalRows)
    }
}
