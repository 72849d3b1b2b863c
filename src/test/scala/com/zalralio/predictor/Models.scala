package com.zalralio.predictor

import java.io.{File, FileOutputStream}
import java.util.Base64
import java.util.jar.JarOutputStream

import com.twitter.chill.ScalaKryoInstantiator
import scala.collection.JavaConverters._
import scala.util.Try
import com.zalralio.predictor.predictors.{Phase1Updated, PredictorImpl_v03, PredictorImplv02}

/**
 * Small hand-made models shared by the tests, and the jar writer a trainer would use.
 */
object Models {

  /** The parts as the Java map loaders take them: part name to the Base64 text of its bytes. */
  def partTexts(parts: Map[PredictorParts.Part, Any]): java.util.Map[String, String] =
    parts.map { case (part, value) => part.toString -> Base64.getEncoder.encodeToString(PredictorSerializer.serialize(kryo)(value)) }.asJava

  def kryo = {
    val instantiator = new ScalaKryoInstantiator
    instantiator.setRegistrationRequired(false)
    instantiator.newKryo()
  }

  def saveJar(parts: Map[PredictorParts.Part, Any]): String = saveJarWith(PredictorSerializer.store(parts))

  /** Writes a model jar with one of PredictorSerializer's writers, and gives its path. */
  def saveJarWith(writer: (Any => Array[Byte], JarOutputStream) => Try[Unit]): String = {
    val file = File.createTempFile("model", ".jar")
    file.deleteOnExit()
    writer(PredictorSerializer.serialize(kryo), new JarOutputStream(new FileOutputStream(file), PredictorSerializer.jarManifest)).get
    file.getPath
  }

  val colour = ColHead("colour", DataTypeEnum.Categorical)
  val size = ColHead("size", DataTypeEnum.Numeric)
  val colourSize = ColHead("colour+size", DataTypeEnum.Categorical)

  def interval(code: Datum, low: Double, high: Double) =
    QuantificationInterval2[Numeric](code, Interval2(Bound2(low, inclusive = true), Bound2(high, inclusive = false)))

  /** size below 10 is code 1, from 10 on code 2; colour red is 1, blue 2. */
  val sizeIntervals: IntervalMap = Map(size -> List(interval(1, Double.NegativeInfinity, 10), interval(2, 10, Double.PositiveInfinity)))
  val colours: CategoryMap = Map(colour -> Map(1 -> "red", 2 -> "blue"))

  /** red with a large size merges to positive; blue with a small size to negative. */
  val colourSizeMerge = Merge(colour, size, colourSize, 0.5,
    List(PairedData(1, 2, 0.9, 0.8, 9, 1)), List(PairedData(2, 1, 0.1, 0.8, 1, 9), PairedData(1, 1, 0.4, 0.5, 4, 6)))

  val primordial: Map[ColHead, Map[Datum, Weight]] = Map(colour -> Map(1 -> 0.5, 2 -> -0.5), size -> Map(1 -> -1.0, 2 -> 1.0))

  def v02(eventScores: Map[ColHead, Map[Datum, Weight]]) = PredictorImplv02(sizeIntervals, Map.empty, List(colourSizeMerge),
    eventScores, primordial, 0.0, List(colour, size), 0.0, 0.5, 100, 1.0, Map(size -> (0.0, 100.0)), colours, Map.empty,
    keepBlankTargetRowsParam = true, Nil)

  /** A v03 predictor: positive when the merged score is above 0. */
  def v03(eventScores: Map[ColHead, Map[Datum, Weight]]) = PredictorImpl_v03(sizeIntervals, Map.empty, List(colourSizeMerge),
    eventScores, primordial, List(QuantificationInterval2(1, Interval2(Bound2(0.0, false), Bound2(Double.PositiveInfinity, false)))),
    List(colour, size), 0.0, 0.5, 100, 1.0, Map(size -> (0.0, 100.0)), colours, Map.empty, keepBlankTargetRowsParam = true, Nil)

  /** 100 + 10 * colour weight + 2 * (size - 10) / 5, then plus 5 from the corrector. */
  val updated = Phase1Updated(2, Array(100.0, 10.0, 2.0), Array(5.0, 1.0, 0.0, 0.0), colours, List(colour, size),
    Map(colour -> Map(1 -> Scores_2(1.0, 0.6, 10), 2 -> Scores_2(-1.0, 0.4, 10))), Array(0.0, 10.0), Array(1.0, 5.0), Map.empty, Map.empty,
    logTransform = false, "target", Map(size -> (0.0, 20.0)), Some(PopulationMetrics(20, 80)), Array(1.0, 2.0))

  val mergedScores: Map[ColHead, Map[Datum, Weight]] = Map(colourSize -> Map(1 -> 2.0, 0 -> -1.5))

  /** The confidence every path computes from the mean contributor weight w. */
  def confidence(w: Double, ppos: Double = 0.5, rows: Long = 100): Double = {
    val p = Math.pow(2, w) / (1 + Math.pow(2, w))
    val d = Math.abs(p - ppos)
    d / (d + Math.sqrt((if (p > ppos) 1 - ppos else ppos) / rows))
  }
}
