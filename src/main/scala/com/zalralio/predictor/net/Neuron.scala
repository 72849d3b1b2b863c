/*
 * Builds and evaluates trees of scoring units over a typed row: leaves return a constant or read
 * one column, and a Node combines its children as a weighted sum, an exact-equality test, a 0/1
 * threshold step or a sigmoid, chosen by how many inputs it holds. The companion's factories turn
 * comparisons, intervals, Boolean logic and event aggregation into Node trees with fixed weights.
 * Weights are neurons too, usually Const, and are evaluated per row alongside the arguments.
 * strRep renders a tree as nested brackets for display.
 */
package com.zalralio.predictor.net

import com.zalralio.predictor._

/**
 *  Basic computational unit of the network.
 *  Represents a mapping from n-dimensional dataset to a scalar value
 */
trait Neuron extends (TypedRow ⇒ Double ) with Serializable {
  /**
   * Nodes render as indented nested brackets; column leaves and constants render as their name or
   * value.
   */
  def strRep: String
}

object Neuron extends Serializable {
  def apply(weights: List[Neuron], inputs: List[Double], arguments: List[Neuron]) =
    new Node(weights, inputs, arguments)

  def apply(value: Double) = Const(value)

  /**
   * Picks the leaf class from the column's data type, and takes its index from that type's own
   * header, since each type is stored in a separate row array. Any other type throws
   * EngineException.
   */
  def apply(head: ColHead, data: TypedDataset) = head.dataType match {
    case DataTypeEnum.Categorical ⇒
      Categorical(data.categoricHeader.indexOf(head), head.name)
    case DataTypeEnum.Ordinal ⇒
      Ordinal(data.ordinalHeader.indexOf(head), head.name)
    case DataTypeEnum.Numeric ⇒
      Numeric(data.numericHeader.indexOf(head), head.name)
    case DataTypeEnum.Date ⇒
      Date(data.dateHeader.indexOf(head), head.name)
    case _ ⇒ throw new EngineException("unknown data type")
  }

  /**
   * aggregates outputs of feature-neurons over respective events-dataset
   */
  def aggregate(neurons: List[(ColHead, Neuron)], events: Map[ColHead, Map[Datum, Double]],
    optimalThresh: Double, data: TypedDataset) = {
    // Each column becomes a weighted sum of equality tests, one per event value, weighted by that
    // event's score, so it yields the total score of the event values equal to the feature
    // neuron's output. A column missing from events makes the Map lookup throw.
    val eventNeurons = neurons map {
      case (colHead, neuron) ⇒
        val colEvents = events(colHead).toList
        Neuron(colEvents map { e ⇒ Neuron(e._2) }, Nil, colEvents map { e ⇒ equal(e._1, neuron) })
    }
    // Sums the per-column scores with weight 1 and steps at optimalThresh: column scores 0.4 and
    // 0.3 against a threshold of 0.6 give 0.7 > 0.6, so 1.
    Neuron(neurons map { _ ⇒ Neuron(1.0) }, optimalThresh :: Nil, eventNeurons)
  }

  /**
   *  represents a numeric interval causal relationship
   */
  def numericInterval(index: Int, colName: ColName, interval: QuantificationInterval2[com.zalralio.predictor.Numeric]) =
    Neuron.interval(
      interval.interval.lowerBound.value, Numeric(index, colName), interval.interval.upperBound.value,
      interval.interval.lowerBound.inclusive, interval.interval.upperBound.inclusive)

  /**
   * A weighted sum with no inputs: each matching interval adds code + 1, and the constant term
   * adds -1. If the value falls only in the interval with code 2, the result is 3 - 1 = 2; if it
   * falls in none, the result is -1; overlapping matches add together.
   */
  def numericIntervals(index: Int, colName: ColName, intervals: List[QuantificationInterval2[com.zalralio.predictor.Numeric]]) =
    Neuron(intervals.map(ival ⇒ Neuron.apply(ival.code + 1)) :+ Neuron(-1d),
      Nil, intervals.map(ival ⇒ numericInterval(index, colName, ival)) :+ Neuron(1d))

  /**
   *  represents a date interval causal relationship
   */
  def dateInterval(index: Int, colName: ColName, interval: QuantificationInterval2[com.zalralio.predictor.Numeric]) =
    Neuron.interval(
      interval.interval.lowerBound.value, Date(index, colName), interval.interval.upperBound.value,
      interval.interval.lowerBound.inclusive, interval.interval.upperBound.inclusive)

  /**
   * Same encoding as numericIntervals, applied to a date column.
   */
  def dateIntervals(index: Int, colName: ColName, intervals: List[QuantificationInterval2[com.zalralio.predictor.Numeric]]) =
    Neuron(intervals.map(ival ⇒ Neuron.apply(ival.code + 1)) :+ Neuron(-1d),
      Nil, intervals.map(ival ⇒ dateInterval(index, colName, ival)) :+ Neuron(1d))

  /**
   *  represents an ordinal interval causal relationship
   */
  def ordinalInterval(index: Int, colName: ColName, interval: QuantificationInterval2[Ordinality]) =
    Neuron.interval(
      interval.interval.lowerBound.value, Ordinal(index, colName), interval.interval.upperBound.value,
      interval.interval.lowerBound.inclusive, interval.interval.upperBound.inclusive)

  /**
   * Same encoding as numericIntervals, applied to an ordinal column.
   */
  def ordinalIntervals(index: Int, colName: ColName, intervals: List[QuantificationInterval2[Ordinality]]) =
    Neuron(intervals.map(ival ⇒ Neuron.apply(ival.code + 1)) :+ Neuron(-1d),
      Nil, intervals.map(ival ⇒ ordinalInterval(index, colName, ival)) :+ Neuron(1d))

  /**
   *  represents a propositional AND Boolean function (with optional negations)
   */
  def conjunction(ands: List[Neuron], andNots: List[Neuron] = Nil) = Neuron(
    ands.map(x ⇒ Neuron(1.0d)) ++ andNots.map(x ⇒ Neuron(-1d)),
    (ands.length.toDouble - 0.5d) :: Nil,
    ands ++ andNots)

  /**
   *  represents a propositional OR Boolean functions (potentially with negations)
   */
  def disjunction(ors: List[Neuron], orNots: List[Neuron] = Nil) = Neuron(
    ors.map(x ⇒ Neuron(1.0d)) ++ orNots.map(x ⇒ Neuron(-1d)),
    (0.5d - orNots.length.toDouble) :: Nil,
    ors ++ orNots)

  /**
   *  represents a propositional NOT Boolean function
   */
  def negation(not: Neuron) = Neuron(Neuron(-1.0d) :: Nil, -0.5d :: Nil, not :: Nil)

  /**
   * greater than (or equal) relationship
   */
  def greaterThan(argument: Neuron, threshold: Double,
    inclusive: Boolean = false, coupling: Option[Neuron] = None) = {
    // A step only tests strictly greater, so inclusive lowers the threshold by a tiny relative
    // margin: threshold 5 gives 5 - 5e-9, and a value of exactly 5 then passes.
    val equalityIncrement = if (inclusive) scala.math.max(scala.math.abs(threshold), 1d) * 1e-9 else 0
    // The coupling neuron gets weight 0, so it adds nothing to the sum.
    coupling map { c ⇒
      Neuron(Neuron(1d) :: Neuron(0d) :: Nil, (threshold - equalityIncrement) :: Nil, argument :: c :: Nil)
    } getOrElse {
      Neuron(Neuron(1d) :: Nil, (threshold - equalityIncrement) :: Nil, argument :: Nil)
    }
  }

  /**
   * less than (or equal) relationship
   */
  def lessThan(argument: Neuron, threshold: Double,
    inclusive: Boolean = false, coupling: Option[Neuron] = None) = {
    // Negating the argument turns the step into x < threshold (+ margin when inclusive).
    val equalityIncrement = if (inclusive) scala.math.max(scala.math.abs(threshold), 1d) * 1e-9 else 0
    coupling map { c ⇒
      Neuron(Neuron(-1d) :: Neuron(0d) :: Nil, (-threshold - equalityIncrement) :: Nil, argument :: c :: Nil)
    } getOrElse {
      Neuron(Neuron(-1d) :: Nil, (-threshold - equalityIncrement) :: Nil, argument :: Nil)
    }
  }

  /**
   * represents an interval causal relationship
   */
  def interval(lowerBound: Double, argument: Neuron, upperBound: Double,
    lowerInclusive: Boolean = false, upperInclusive: Boolean = false, coupling: Option[Neuron] = None) =
    // The conjunction of two 0/1 steps has threshold 1.5, so it outputs 1 only when both bounds
    // hold.
    conjunction(Neuron.greaterThan(argument, lowerBound, lowerInclusive, coupling) ::
      Neuron.lessThan(argument, upperBound, upperInclusive, coupling) :: Nil)

  /**
   * represents an equality causal relationship
   */
  def equal(value: Double, argument: Neuron) =
    // No weights and one input selects the exact == test on Double values.
    Neuron(Nil, value :: Nil, argument :: Nil)

  case class Node(weights: List[Neuron], inputs: List[Double], arguments: List[Neuron])
      extends Neuron {
    /**
     * zip stops at the shorter list, so extra weights or arguments are ignored.
     */
    def dot(l: List[Neuron], r: List[Neuron], row: TypedRow): Double =
      (l zip r).map(p ⇒ p._1(row) * p._2(row)).sum

    /**
     * no inputs: weighted sum; no weights: equality test;
     * one input: threshold step; two inputs: sigmoid with position and slope
     */
    def apply(row: TypedRow): Double =
      // Order matters: a Node with neither inputs nor weights hits the first branch and yields an
      // empty sum of 0.
      if (inputs.isEmpty) dot(weights, arguments, row)
      else if (weights.isEmpty) { if (inputs.head == arguments.head(row)) 1d else 0d }
      else if (inputs.length == 1) { if (dot(weights, arguments, row) > inputs.head) 1d else 0d }
      else if (inputs.length == 2) {
        val position = inputs.head
        val slope = inputs.tail.head
        // Logistic curve: when the weighted sum equals position the output is 0.5, and a larger
        // slope makes it steeper.
        scala.math.pow(1d + scala.math.exp(-slope * (dot(weights, arguments, row) - position)), -1d)
      } else throw new EngineException("encountered poorly formed neuron")

    /**
     * Nested Nodes recurse one level deeper, and each level indents two spaces per depth.
     */
    def depthStr(depth: Int): String = {
      val weightsStr = weights.map {
        case node: Node ⇒ node.depthStr(depth + 1)
        case neuron: Neuron ⇒ neuron.strRep
      }.mkString("{", s",\n" + "  " * depth, "}")
      val inputsStr = "  " * depth + inputs.mkString("{", "\n" + "  " * depth, "}")
      val argumentsStr = "  " * depth + arguments.map {
        case node: Node ⇒ node.depthStr(depth + 1)
        case neuron: Neuron ⇒ neuron.strRep
      }.mkString("{", s",\n" + "  " * depth, "}")
      s"[$weightsStr,\n$inputsStr,\n$argumentsStr\n" + "  " * (depth - 1) + "]"
    }

    /**
     * Starting at depth 1 puts the outermost closing bracket at column zero.
     */
    def strRep = depthStr(1)
  }

  abstract class ColumnNeuron(colName: ColName) extends Neuron {
    def strRep = s"$colName"
  }

  /**
   * The value's string form serves as the name, so strRep prints the number.
   */
  case class Const(value: Double) extends ColumnNeuron(value.toString) {
    def apply(row: TypedRow) = value
  }

  /**
   * Leaves read the column at index within the row array for their data type.
   */
  case class Categorical(index: Int, colName: ColName) extends ColumnNeuron(colName) {
    def apply(row: TypedRow): Double = row.categorical(index)
  }

  case class Ordinal(index: Int, colName: ColName) extends ColumnNeuron(colName) {
    def apply(row: TypedRow): Double = row.ordinal(index)
  }

  case class Numeric(index: Int, colName: ColName) extends ColumnNeuron(colName) {
    def apply(row: TypedRow) = row.numeric(index)
  }

  case class Date(index: Int, colName: ColName) extends ColumnNeuron(colName) {
    def apply(row: TypedRow) = row.date(index)
  }
}
