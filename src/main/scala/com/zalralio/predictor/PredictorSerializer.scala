/*
 * Turns predictors into maps of named parts and back, and stores those parts as entries of a jar,
 * each value a separate Kryo-encoded blob. On the way out, a resources case class's toMap builds
 * the part map through one of the create…Resources functions, and store writes each non-null value
 * under its part name. On the way in, fromPath and fromResourceMap read the predictorVersion
 * entry, and numericFromPath and numericFromResourceMap read the predictorType entry; a load
 * function then pulls every other part through getBytes and getResource. In-memory part maps are
 * rebuilt without a jar by fromResources, numericFromResources and the create…Predictor functions,
 * which read the same keys. Each load creates one Kryo instance and one class loader and passes
 * both implicitly to every read, and fromPath and numericFromPath close their jar loader once
 * loading returns.
 */
package com.zalralio.predictor

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.net.{URL, URLClassLoader}
import java.util.Base64
import java.util.jar._

import com.zalralio.predictor.predictors._
import com.zalralio.predictor.looping.ImprovementResult
import com.zalralio.predictor.model.storage.{Convert, GeneralStructures}
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.{Input, Output}
import com.twitter.chill.{KryoBase, ScalaKryoInstantiator}

import scala.reflect.ClassTag
import scala.util.{Failure, Try}

//noinspection TypeAnnotation
object PredictorSerializer {

  /**
   * Per column, a map from datum to Weight. This is the type the basic loaders name when reading
   * the scoredEvents and primordialEvents entries, and the boosted loader names when reading
   * eventScores.
   */
  type EventScores = Map[ColHead, Map[Datum, Weight]]

  /**
   * What a predictor saves. toMap gives the parts that store writes as jar entries and that the
   * create functions of this object read back.
   */
  abstract class PredictorResources extends Serializable {
    /**
     * Keys must match what the reader for the same predictor expects, because the create functions
     * fetch most parts with Map.apply and throw NoSuchElementException on a missing key. Values go
     * unchanged to store, so each must be encodable by the serialize function given there.
     */
    def toMap: Map[PredictorParts.Part, Any]
  }

  /** Resources already laid out as parts. */
  case class PartResources(toMap: Map[PredictorParts.Part, Any]) extends PredictorResources

  /**
   * A version 2 basic predictor's parts. Improvement results travel in storage form, and
   * createBasicPredictorv02 and loadBasicPredictor_v02 turn them back with Convert.fromStorage.
   */
  case class BinaryPredictorResources_v02(quantificationIntervals: IntervalMap, ordinalIntervals: OrdinalIntervalMap, merges: List[Merge], eventScores: EventScores, primordialEvents: EventScores, appSettings: AppSettings, ranges: RangeMap, categoryMap: CategoryMap, ordinalMap: OrdinalMap, keepBlankTargetRowsParam: Boolean, improvementResults: List[ImprovementResult]) extends PredictorResources {
    def toMap: Map[PredictorParts.Part, Any] =
      // Adding to the 12-key version 2 map gives 13 keys. An empty improvementResults list is
      // still written as Nil, and it reads back as no results.
      createPredictorResources_v02(quantificationIntervals, ordinalIntervals, merges, eventScores, primordialEvents, appSettings, ranges, categoryMap, ordinalMap, keepBlankTargetRowsParam) +
        (PredictorParts.improvementResult -> improvementResults.map(r => Convert.toStorage(r)))
  }

  /**
   * Version 3 layout: the version 2 fields plus optimalIntervals, which gives 14 keys once
   * improvementResult is added.
   */
  case class BinaryPredictorResources_v03(quantificationIntervals: IntervalMap, ordinalIntervals: OrdinalIntervalMap, merges: List[Merge], eventScores: EventScores, primordialEvents: EventScores, appSettings: AppSettings, ranges: RangeMap, categoryMap: CategoryMap, ordinalMap: OrdinalMap, optimalIntervals: List[QuantificationInterval2[Numeric]], keepBlankTargetRowsParam: Boolean, improvementResults: List[ImprovementResult]) extends PredictorResources {
    def toMap: Map[PredictorParts.Part, Any] =
      createPredictorResources_v03(quantificationIntervals, ordinalIntervals, merges, eventScores, primordialEvents, appSettings, ranges, categoryMap, ordinalMap, optimalIntervals, keepBlankTargetRowsParam) +
        (PredictorParts.improvementResult -> improvementResults.map(r => Convert.toStorage(r)))
  }

  /**
   * A boosted predictor. Each sub-resource is flattened with its own toMap and stored as one
   * element of the subPredictorResources list. Both boosted readers rebuild every element with
   * createBasicPredictorv02, whatever version and type that element states.
   */
  case class BoostedBinaryPredictorResources(subResources: List[PredictorResources], eventScores: EventScores, optimalThreshold: Double, pw: Double, trainingRowCount: Int, keepBlankTargetRowsParam: Boolean) extends PredictorResources {
    def toMap: Map[PredictorParts.Part, Any] =
      // Written at version 2 with type Boosted. Unlike storeBoostedPredictor, this map includes
      // keepBlankTargetRowsParam, which createBoostedPredictorv02 reads with Map.apply and
      // therefore requires.
      createBoostedPredictorResources(subResources.map(_.toMap), eventScores, optimalThreshold, pw, trainingRowCount, keepBlankTargetRowsParam)
  }

  /**
   * The parts of a Phase1Updated numeric predictor. The map carries predictorType but no
   * predictorVersion, and that is enough because numericFromResources dispatches on the type
   * alone.
   */
  case class Phase1UpdatedPredictorResources(coeffs: Array[Double], correctorCoeffs: Array[Double], header: List[ColHead], eventScores: Map[ColHead, Map[Datum, Scores_2]], means: Array[Numeric], stdDevs: Array[Numeric], categoryMap: CategoryMap, ordinalMap: OrdinalMap, ordinalIntervals: OrdinalIntervalMap, logTransform: Boolean, targetColumnName: String, rangeMap: RangeMap, populationMetrics: PopulationMetrics, linearMoments: Array[Double]) extends PredictorResources {
    def toMap: Map[PredictorParts.Part, Any] =
      // Arguments go by position, and createPhase1UpdatedResources takes categoryMap before
      // eventScores and header, an order unlike this class's fields, so keep the call in step with
      // that signature. linearMoments is added afterwards; createPhase1UpdatedPredictor treats it
      // as optional and defaults it to an empty array.
      createPhase1UpdatedResources(coeffs, correctorCoeffs, categoryMap, eventScores, header, means, stdDevs, ordinalIntervals, ordinalMap, logTransform, targetColumnName, rangeMap, populationMetrics) +
        (PredictorParts.linearMoments -> linearMoments)
  }

  /**
   * Every list holds one entry per partition, in partition order. ordinalIntervals2 are the
   * intervals the partition predicates use.
   */
  case class PiecewiseNumericResources(version: Int, coeffs: List[Array[Double]], correctorCoeffs: List[Array[Double]], requiredColumns: List[ColHead], partitionColumns: List[List[ColHead]], eventScores: List[Map[ColHead, Map[Datum, Scores_2]]], categoryMeans: List[Array[Numeric]], categoryStdDevs: List[Array[Numeric]], categoryMap: CategoryMap, ordinalMap: OrdinalMap, ordinalIntervals: List[OrdinalIntervalMap], logTransform: Boolean, targetColumnName: String, partitionKeys: List[Partition.Predicate], numericIntervals: IntervalMap, ordinalIntervals2: OrdinalIntervalMap, rangeMaps: List[RangeMap], populationMetrics: List[PopulationMetrics], linearMoments: List[Array[Double]]) extends PredictorResources {
    /**
     * Delegates to createPiecewiseNumericResources. The resulting map is read back by
     * createPiecewiseNumericPredictor, or, after store has written it to a jar, by
     * loadPiecewisePredictor.
     */
    def toMap: Map[PredictorParts.Part, Any] = createPiecewiseNumericResources(this)
  }

  /**
   * Unlike the other composites, the resource map holds PredictorResources objects rather than
   * their toMap forms. loadMasterPredictor reads the whole map back as a single Kryo entry.
   */
  case class MasterPredictorResources(globalPredictorRoleMap: Map[String, List[PredictorRolePairWithProbability]], globalPredictorResourceMap: Map[MasterPredictor.PredictorId, PredictorResources]) extends PredictorResources {
    /**
     * In fromResources, version 3 with type Master sends this map to createMasterPredictor. From a
     * jar, loadPredictor picks loadMasterPredictor by the type alone.
     */
    def toMap: Map[PredictorParts.Part, Any] = Map(
      PredictorParts.predictorVersion -> 3,
      PredictorParts.predictorType -> PredictorTypeEnum.Master,
      PredictorParts.globalPredictorRoleMap -> globalPredictorRoleMap,
      PredictorParts.globalPredictorResourceMap -> globalPredictorResourceMap
    )
  }

  /**
   * Holds only the node type and the combine function, with neither predictorVersion nor
   * predictorType. fromResources therefore rejects this map on its own, and a jar holding only
   * these entries has no version entry for fromClassLoader to read.
   */
  case class SequentialCorrectionPredictorResources(nodeType: MasterPredictor.PredictorNodeTypeEnum.Type, combineFunction: CombineFunctionEnum.Type) extends PredictorResources {
    def toMap: Map[PredictorParts.Part, Any] = Map(PredictorParts.predictorNodeTypeEnum -> nodeType, PredictorParts.combineFunction -> combineFunction)
  }

  /**
   * Same two parts and the same map layout as SequentialCorrectionPredictorResources, so the part
   * map alone does not tell the two apart.
   */
  case class SubsetRefinementPredictorResources(nodeType: MasterPredictor.PredictorNodeTypeEnum.Type, combineFunction: CombineFunctionEnum.Type) extends PredictorResources {
    def toMap: Map[PredictorParts.Part, Any] = Map(PredictorParts.predictorNodeTypeEnum -> nodeType, PredictorParts.combineFunction -> combineFunction)
  }

  /**
   * Loads a binary predictor from a jar file on disk. Any non-fatal error comes back as a Failure
   * holding an EngineException that names the path.
   */
  def fromPath(path: String): Try[Predictor] = {
    // Closing the loader closes the jar and every entry stream read from it.
    val cl = URLClassLoader.newInstance(Array(new URL("jar:file:" + path + "!/")))
    // The finally block runs after fromClassLoader returns, so every entry must be read eagerly
    // inside it. Each load function builds its predictor from fully read byte arrays before
    // returning.
    try fromClassLoader(path)(cl) finally cl.close()
  }

  /**
   * The keys are the part names of a model jar's entries, and each value is the Base64 text of
   * that entry's bytes.
   */
  def fromResourceMap(resources: Map[String, String]): Try[Predictor] =
    // The label stands in the place of a path and only appears in the error message of a failed
    // load.
    fromClassLoader("from its parts")(resourceMapLoader(resources))

  /**
   * Numeric counterpart of fromPath. It dispatches on the jar's predictorType entry and wraps
   * failures the same way.
   */
  def numericFromPath(path: String): Try[NumericPredictor] = {
    val cl = URLClassLoader.newInstance(Array(new URL(s"jar:file:$path!/")))
    // Closed in finally as in fromPath, after every part has been read.
    try numericFromClassLoader(path)(cl) finally cl.close()
  }

  /**
   * The parts map has the same shape as for fromResourceMap: keys are part names and values are
   * Base64 text.
   */
  def numericFromResourceMap(resources: Map[String, String]): Try[NumericPredictor] =
    numericFromClassLoader("from its parts")(resourceMapLoader(resources))

  /**
   * Serves the decoded parts where the jar loaders read resources. A missing part gives a null
   * stream, as a missing jar entry does.
   */
  private def resourceMapLoader(parts: Map[String, String]): URLClassLoader =
    // The empty URL array means this loader serves no jar of its own. getBytes calls only
    // getResourceAsStream, which is overridden, so each part is looked up in the map alone.
    new URLClassLoader(Array.empty[URL], getClass.getClassLoader) {
      override def getResourceAsStream(name: String): InputStream =
        // The basic Base64 decoder is used, so text with line breaks or other characters outside
        // its alphabet throws IllegalArgumentException, which the caller's Try captures. A missing
        // key gives null, and getBytes then throws on its first read, just as for a missing jar
        // entry.
        parts.get(name).map(text => new ByteArrayInputStream(Base64.getDecoder.decode(text))).orNull
    }

  /**
   * Creates a fresh Kryo for this load, reads the version entry, and lets loadPredictor choose the
   * layout by type and then version.
   */
  private def fromClassLoader(path: String)(implicit cl: URLClassLoader): Try[Predictor] = {
    // CREATE KRYO
    val instantiator = new ScalaKryoInstantiator
    // Classes need not be registered, so domain and Scala collection types can be read without a
    // fixed registration list.
    instantiator.setRegistrationRequired(false)
    // Implicit so that getResource and every load function receive this instance. One instance
    // serves the whole load and is not shared with other loads.
    implicit val kryo: KryoBase = instantiator.newKryo()

    // Resource lookups ask the parent loader first and then this jar.
    // LOAD RESOURCES
    val predictor = Try(getBytes(PredictorParts.predictorVersion)).flatMap { bytes =>
      // The version is read as an Int, the class store wrote it as. A missing entry fails in
      // getBytes before Kryo is touched.
      Try(getResource[Int](bytes)).flatMap {
        version => loadPredictor(version).map(loadedPredictor => loadedPredictor)
      }
    }

    // Try only captures non-fatal errors, so only those reach here. They are wrapped with the
    // original kept as cause.
    predictor recoverWith { case ex: Throwable =>
      // The message embeds path, or the fixed label for in-memory parts. The original error stays
      // reachable as the cause.
      Failure(
        EngineException(
          message = s"Couldn't load predictor ${path.toString}, most likely needs to be recreated via target re-run",
          clientSafe = false,
          cause = Some(ex)
        )
      )
    }
  }

  /**
   * Numeric dispatch is on the predictorType entry alone; only piecewise layouts carry a version.
   */
  private def numericFromClassLoader(path: String)(implicit cl: URLClassLoader): Try[NumericPredictor] = {
    // CREATE KRYO
    val instantiator = new ScalaKryoInstantiator
    // Registration is turned off here as well, for the same reason as in fromClassLoader.
    instantiator.setRegistrationRequired(false)
    implicit val kryo: KryoBase = instantiator.newKryo()

    // LOAD RESOURCES
    val predictor = Try(getBytes(PredictorParts.predictorType)).flatMap { bytes =>
      // A jar without a predictorType entry fails here, before any numeric loader runs.
      Try(getResource[NumericPredictorType.Type](bytes)).flatMap {
        predictorType => loadNumericPredictor(predictorType).map(loadedPredictor => loadedPredictor)
      }
    }

    // Same wrapping as in fromClassLoader, so numeric loads also fail with an EngineException that
    // carries the cause.
    predictor recoverWith { case ex: Throwable =>
      Failure(
        EngineException(
          message = s"Couldn't load predictor $path, most likely needs to be recreated via target re-run",
          clientSafe = false,
          cause = Some(ex)
        )
      )
    }
  }

  /**
   * The Try turns a missing entry or decode failure in any loader into a Failure, which
   * numericFromPath then wraps.
   */
  private def loadNumericPredictor(predictorType: NumericPredictorType.Type)(implicit cl: URLClassLoader, kryo: KryoBase): Try[NumericPredictor] = Try {
    // Each case reads its own set of entries. Only loadPiecewisePredictor also reads
    // predictorVersion.
    predictorType match {
      case NumericPredictorType.Phase1 => loadPhase1
      case NumericPredictorType.Phase1_Updated => loadPhase1Updated
      case NumericPredictorType.Piecewise => loadPiecewisePredictor
      // Any other type value is rejected with an EngineException, which the enclosing Try turns
      // into a Failure.
      case _ => throw EngineException("cannot resolve predictor type", clientSafe = false)
    }
  }

  /**
   * Reads a Phase1 jar. Every part except ranges is required, and the first missing or undecodable
   * one throws out of this method.
   */
  private def loadPhase1(implicit cl: URLClassLoader, kryo: KryoBase): NumericPredictor = {
    // An empty map here stands for no corrector, matching createPhase1Resources, which stores
    // Map.empty for None.
    val correctorResources: Map[PredictorParts.Part, Any] = getResource[Map[PredictorParts.Part, Any]](getBytes(PredictorParts.correctorResources))
    // The model is decoded as one LSMPredictor object graph, with its internals left to Kryo.
    val model: LSMPredictor = getResource[LSMPredictor](getBytes(PredictorParts.model))
    // The corrector is rebuilt from the in-memory map through createPhase1Predictor, not from
    // separate jar entries.
    val corrector: Option[Phase1] = if (correctorResources.isEmpty) None else Option(createPhase1Predictor(correctorResources))
    val catFuncs: Map[ColHead, Map[Datum, Numeric]] = getResource[Map[ColHead, Map[Datum, Numeric]]](getBytes(PredictorParts.catFuncs))
    val ordFuncs: Map[ColHead, Map[Datum, Numeric]] = getResource[Map[ColHead, Map[Datum, Numeric]]](getBytes(PredictorParts.ordFuncs))
    val numFuncs: Map[ColHead, LSMPredictor] = getResource[Map[ColHead, LSMPredictor]](getBytes(PredictorParts.numFuncs))
    val datFuncs: Map[ColHead, LSMPredictor] = getResource[Map[ColHead, LSMPredictor]](getBytes(PredictorParts.datFuncs))
    val targetMean: Numeric = getResource[Numeric](getBytes(PredictorParts.targetMean))
    val weightsDegree: Int = getResource[Int](getBytes(PredictorParts.weightsDegree))
    val approximationDegree: Int = getResource[Int](getBytes(PredictorParts.approximationDegree))
    val ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]] = getResource[Map[ColHead, List[QuantificationInterval2[Ordinality]]]](getBytes(PredictorParts.ordinalIntervals))
    val categoryMap: Map[ColHead, Map[Datum, SValue]] = getResource[Map[ColHead, Map[Datum, SValue]]](getBytes(PredictorParts.categoryMap))
    val ordinalMap: OrdinalMap = getResource[OrdinalMap](getBytes(PredictorParts.ordinalMap))
    // Ranges are optional, and a missing or unreadable entry gives an empty map.
    val rangeMap: RangeMap = Try(getResource[RangeMap](getBytes(PredictorParts.ranges))).getOrElse(Map.empty)
    // Arguments follow the order that createPhase1Resources writes and createPhase1Predictor
    // passes, with ordinalIntervals before categoryMap.
    Phase1(model, corrector, catFuncs, ordFuncs, numFuncs, datFuncs, targetMean, weightsDegree, approximationDegree, ordinalIntervals, categoryMap, ordinalMap, rangeMap)
  }

  /**
   * Reads a Phase1Updated jar. The coefficient, header, score, statistics and mapping parts are
   * required; ranges, populationMetrics, logTranform, targetColumnName and linearMoments fall back
   * to defaults when they are missing.
   */
  private def loadPhase1Updated(implicit cl: URLClassLoader, kryo: KryoBase): NumericPredictor = {
    val coeffs: Array[Double] = getResource[Array[Double]](getBytes(PredictorParts.coeffs))
    val correctorCoeffs: Array[Double] = getResource[Array[Double]](getBytes(PredictorParts.correctorCoeffs))
    val header: List[ColHead] = getResource[List[ColHead]](getBytes(PredictorParts.header))
    // Jars may hold the older Scores values. scores_2 converts them so the predictor receives
    // Scores_2 values.
    val eventScores = scores_2(getResource[Map[ColHead, Map[Datum, Any]]](getBytes(PredictorParts.eventScores)))
    val means: Array[Numeric] = getResource[Array[Numeric]](getBytes(PredictorParts.means))
    val stdDevs: Array[Numeric] = getResource[Array[Numeric]](getBytes(PredictorParts.stdDevs))
    val ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]] = getResource[Map[ColHead, List[QuantificationInterval2[Ordinality]]]](getBytes(PredictorParts.ordinalIntervals))
    val categoryMap: Map[ColHead, Map[Datum, SValue]] = getResource[Map[ColHead, Map[Datum, SValue]]](getBytes(PredictorParts.categoryMap))
    val ordinalMap: OrdinalMap = getResource[OrdinalMap](getBytes(PredictorParts.ordinalMap))
    val rangeMap: RangeMap = Try(getResource[RangeMap](getBytes(PredictorParts.ranges))).getOrElse(Map.empty)
    // A missing entry gives an empty array, and so does a present entry with zero bytes. Both lead
    // to None below.
    val populationMetricsBytes: Array[Byte] = Try(getBytes(PredictorParts.populationMetrics)).getOrElse(Array.empty[Byte])
    // A present, non-empty entry that fails to decode still throws.
    val populationMetrics: Option[PopulationMetrics] = if (populationMetricsBytes.isEmpty) None else Some(getResource[PopulationMetrics](populationMetricsBytes))
    // Any failure, a missing entry included, gives false.
    val logTransform: Boolean = try {
      // The part is named logTranform, and the key must match the one createPhase1UpdatedResources
      // writes.
      getResource[Boolean](getBytes(PredictorParts.logTranform))
    } catch {
      case _: Throwable => false
    }
    // Any failure gives an empty name.
    val targetColumnName: String = try {
      getResource[String](getBytes(PredictorParts.targetColumnName))
    }
    catch {
      case _: Throwable => ""
    }
    // Missing moments become an empty array, the same default that createPhase1UpdatedPredictor
    // uses.
    val linearMoments = Try(getResource[Array[Double]](getBytes(PredictorParts.linearMoments))).getOrElse(Array.empty[Double])

    // The version is set to NumericPredictor.currentVersion rather than read from the jar, because
    // this layout stores no version entry.
    new Phase1Updated(NumericPredictor.currentVersion, coeffs, correctorCoeffs, categoryMap, header, eventScores, means, stdDevs, ordinalIntervals, ordinalMap, logTransform, targetColumnName, rangeMap, populationMetrics, linearMoments)
  }

  /**
   * Reads a piecewise numeric jar into one Phase1Updated per partition and pairs each with its
   * partition predicate in order.
   */
  private def loadPiecewisePredictor(implicit cl: URLClassLoader, kryo: KryoBase): NumericPredictor = {
    // Unlike the Phase1Updated loader, every part of the older layout is required, and one missing
    // entry fails the whole load.
    val coeffsList: List[Array[Double]] = getResource[List[Array[Double]]](getBytes(PredictorParts.coeffsList))
    val correctorCoeffsList: List[Array[Double]] = getResource[List[Array[Double]]](getBytes(PredictorParts.correctorCoeffsList))
    val header: List[ColHead] = getResource[List[ColHead]](getBytes(PredictorParts.header))
    // headerList holds each partition's own column list. header holds the columns the whole
    // piecewise predictor requires, as createPiecewiseNumericResources writes them from
    // requiredColumns.
    val headerList: List[List[ColHead]] = getResource[List[List[ColHead]]](getBytes(PredictorParts.headerList))
    // These shared scores come from the eventScores entry and are used only as the per-partition
    // fallback below.
    val eventScores = scores_2(getResource[Map[ColHead, Map[Datum, Any]]](getBytes(PredictorParts.eventScores)))
    val meansList: List[Array[Numeric]] = getResource[List[Array[Numeric]]](getBytes(PredictorParts.meansList))
    val stdDevsList: List[Array[Numeric]] = getResource[List[Array[Numeric]]](getBytes(PredictorParts.stdDevsList))
    val categoryMap: Map[ColHead, Map[Datum, SValue]] = getResource[Map[ColHead, Map[Datum, SValue]]](getBytes(PredictorParts.categoryMap))
    val ordinalMap: OrdinalMap = getResource[OrdinalMap](getBytes(PredictorParts.ordinalMap))
    val ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]] = getResource[Map[ColHead, List[QuantificationInterval2[Ordinality]]]](getBytes(PredictorParts.ordinalIntervals))
    val logTransform: Boolean = getResource[Boolean](getBytes(PredictorParts.logTranform))
    val targetColumnName: String = getResource[String](getBytes(PredictorParts.targetColumnName))
    // partitions holds only the predicates. The matching predictors are built from the parallel
    // lists below.
    val partitions: List[Partition.Predicate] = getResource[List[Partition.Predicate]](getBytes(PredictorParts.partitions))
    val numericIntervals: IntervalMap = getResource[IntervalMap](getBytes(PredictorParts.numericIntervals))
    val rangeMapList: List[RangeMap] = getResource[List[RangeMap]](getBytes(PredictorParts.rangeMapList))
    // Jars written before the version and the per-partition lists share the event scores and
    // ordinal intervals among the partitions and hold no population metrics or linear moments.
    val version = Try(getResource[Int](getBytes(PredictorParts.predictorVersion))).getOrElse(1)
    // Without an eventScoresList entry, every partition gets the same shared map. For example, 3
    // coefficient arrays give a list of 3 references to eventScores.
    val eventScoresList = Try(getResource[List[Map[ColHead, Map[Datum, Scores_2]]]](getBytes(PredictorParts.eventScoresList))).getOrElse(List.fill(coeffsList.length)(eventScores))
    // Likewise, each partition falls back to the shared ordinal intervals when the per-partition
    // list is absent.
    val ordinalIntervalsList = Try(getResource[List[OrdinalIntervalMap]](getBytes(PredictorParts.ordinalIntervalsList))).getOrElse(List.fill(coeffsList.length)(ordinalIntervals))
    // Option(_) turns null list elements into None. Without the entry, every partition gets None.
    val populationMetricsList = Try(getResource[List[PopulationMetrics]](getBytes(PredictorParts.populationMetricsList)).map(Option(_))).getOrElse(List.fill(coeffsList.length)(None))
    // Missing moments give one empty array per partition, sized by the coefficient list.
    val linearMomentsList = Try(getResource[List[Array[Double]]](getBytes(PredictorParts.linearMomentsList))).getOrElse(List.fill(coeffsList.length)(Array.empty[Double]))

    // Each list holds one entry per partition, in partition order, as
    // createPiecewiseNumericResources writes them. Zip stops at the shortest list, so 3
    // coefficient arrays with only 2 headers give 2 sub-predictors. Category map, log flag and
    // target column are shared by every sub-predictor.
    val predictors = coeffsList.zip(correctorCoeffsList).zip(meansList).zip(stdDevsList).zip(rangeMapList).zip(headerList).zip(eventScoresList.zip(ordinalIntervalsList).zip(populationMetricsList).zip(linearMomentsList)).map {
      // Each sub-predictor gets the version read above, not NumericPredictor.currentVersion as in
      // loadPhase1Updated.
      case ((((((coeffs, correctorCoeffs), means), stdDevs), rangeMap: RangeMap), header), (((partitionScores, partitionIntervals), populationMetrics), linearMoments)) => new Phase1Updated(version, coeffs, correctorCoeffs, categoryMap, header, partitionScores, means, stdDevs, partitionIntervals, ordinalMap, logTransform, targetColumnName, rangeMap, populationMetrics, linearMoments)
    }

    // Partition predicates pair with sub-predictors by position, and extra items on either side
    // are dropped.
    new PiecewisePredictor.Numeric(version, partitions.zip(predictors).map(p => Partition(p._1, p._2)), numericIntervals, ordinalIntervals, header)
  }

  /**
   * predictorType must also be present, or Map.apply throws NoSuchElementException.
   */
  def fromResources(resources: Map[PredictorParts.Part, Any]): Predictor = {
    // Checked first so that a missing version gives an EngineException with a readable message;
    // without this check, Map.apply would throw NoSuchElementException.
    if (!resources.contains(PredictorParts.predictorVersion)) {
      throw EngineException("predictorVersion is required to create a predictor", clientSafe = false)
    }

    // asInstanceOf[Int] unboxes the stored Integer, and a value of another class throws
    // ClassCastException.
    val predictorVersion = resources(PredictorParts.predictorVersion).asInstanceOf[Int]
    val predictorType = resources(PredictorParts.predictorType).asInstanceOf[PredictorTypeEnum.Value]

    // Versions other than 2 and 3 have no case and raise a MatchError.
    predictorVersion match {
      // Version 2 knows only the Basic and Boosted layouts.
      case 2 => predictorType match {
        case PredictorTypeEnum.Basic => createBasicPredictorv02(resources)
        case PredictorTypeEnum.Boosted => createBoostedPredictorv02(resources)
        case _ => throw EngineException("cannot resolve predictor type")
      }
      case 3 => predictorType match {
        case PredictorTypeEnum.Basic => createBasicPredictor_v03(resources)
        // Boosted maps are built by the version 2 builder under both versions.
        case PredictorTypeEnum.Boosted => createBoostedPredictorv02(resources)
        // Piecewise binary maps only exist at version 3, the version
        // createPredictorResources_piecewiseBinary writes.
        case PredictorTypeEnum.Piecewise => createPiecewiseBinaryPredictor(resources)
        // Master maps are written at version 3 by MasterPredictorResources.
        case PredictorTypeEnum.Master => createMasterPredictor(resources)
        case _ => throw EngineException("cannot resolve predictor type")
      }
    }
  }

  /**
   * Only Phase1 and Phase1_Updated are handled. Other types raise a MatchError, and piecewise
   * numeric maps are built by createPiecewiseNumericPredictor.
   */
  def numericFromResources(resources: Map[PredictorParts.Part, Any]): NumericPredictor = {
    // No version is checked here; the type alone picks the builder.
    val predictorType = resources(PredictorParts.predictorType).asInstanceOf[NumericPredictorType.Type]

    predictorType match {
      // Builds recursively through any nested corrector map.
      case NumericPredictorType.Phase1 => createPhase1Predictor(resources)
      case NumericPredictorType.Phase1_Updated => createPhase1UpdatedPredictor(resources)
    }
  }

  /**
   * This map layout is read back by createBasicPredictorv02, whose keys all go through Map.apply.
   * Every key here is therefore required there.
   */
  def createPredictorResources_v02(quantificationIntervals: IntervalMap, ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]], merges: List[Merge], scoredEvents: Map[ColHead, Map[Datum, Weight]], primordialEvents: Map[ColHead, Map[Datum, Weight]], appSettings: AppSettings, ranges: RangeMap, categoryMap: CategoryMap, ordinalMap: Map[ColHead, Map[Ordinality, SValue]], keepBlankTargetRowsParam: Boolean): Map[PredictorParts.Part, Any] = {
    // Version 2 basic layout with 12 entries. BinaryPredictorResources_v02 adds improvementResult
    // on top of it.
    Map(
      PredictorParts.predictorVersion -> 2,
      PredictorParts.predictorType -> PredictorTypeEnum.Basic,
      PredictorParts.quantificationIntervals -> quantificationIntervals,
      PredictorParts.ordinalIntervals -> ordinalIntervals,
      PredictorParts.merges -> merges,
      PredictorParts.scoredEvents -> scoredEvents,
      PredictorParts.primordialEvents -> primordialEvents,
      PredictorParts.appSettings -> appSettings,
      PredictorParts.ranges -> ranges,
      PredictorParts.categoryMap -> categoryMap,
      PredictorParts.ordinalMap -> ordinalMap,
      PredictorParts.keepBlankTargetRowsParam -> keepBlankTargetRowsParam
    )
  }

  /**
   * Same layout as version 2 plus optimalIntervals, which createBasicPredictor_v03 requires.
   */
  def createPredictorResources_v03(quantificationIntervals: IntervalMap, ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]], merges: List[Merge], scoredEvents: Map[ColHead, Map[Datum, Weight]], primordialEvents: Map[ColHead, Map[Datum, Weight]], appSettings: AppSettings, ranges: RangeMap, categoryMap: CategoryMap, ordinalMap: Map[ColHead, Map[Ordinality, SValue]], optimalIntervals: List[QuantificationInterval2[Numeric]], keepBlankTargetRowsParam: Boolean): Map[PredictorParts.Part, Any] = {
    // Written at version 3, which fromResources routes to createBasicPredictor_v03.
    Map(
      PredictorParts.predictorVersion -> 3,
      PredictorParts.predictorType -> PredictorTypeEnum.Basic,
      PredictorParts.quantificationIntervals -> quantificationIntervals,
      PredictorParts.ordinalIntervals -> ordinalIntervals,
      PredictorParts.merges -> merges,
      PredictorParts.scoredEvents -> scoredEvents,
      PredictorParts.primordialEvents -> primordialEvents,
      PredictorParts.appSettings -> appSettings,
      PredictorParts.ranges -> ranges,
      PredictorParts.categoryMap -> categoryMap,
      PredictorParts.ordinalMap -> ordinalMap,
      PredictorParts.optimalIntervals -> optimalIntervals,
      PredictorParts.keepBlankTargetRowsParam -> keepBlankTargetRowsParam
    )
  }

  /**
   * Version 2 boosted layout. Each element of resources should be a basic part map, because both
   * readers rebuild every element with createBasicPredictorv02.
   */
  def createBoostedPredictorResources(resources: List[Map[PredictorParts.Part, Any]], eventScores: Map[ColHead, Map[Datum, Double]], optimalThreshold: Double, pw: Double, trainingRowCount: Int, keepBlankTargetRowsParam: Boolean) = {
    Map(
      PredictorParts.predictorVersion -> 2,
      PredictorParts.predictorType -> PredictorTypeEnum.Boosted,
      PredictorParts.subPredictorResources -> resources,
      PredictorParts.eventScores -> eventScores,
      PredictorParts.optimalThreshold -> optimalThreshold,
      PredictorParts.pw -> pw,
      PredictorParts.trainingRowCount -> trainingRowCount,
      PredictorParts.keepBlankTargetRowsParam -> keepBlankTargetRowsParam
    )
  }

  /**
   * Phase1 layout keyed by predictorType only, with no version entry. numericFromResources and
   * numericFromClassLoader both dispatch on that type.
   */
  def createPhase1Resources(model: LSMPredictor, correctorResources: Option[Map[PredictorParts.Part, Any]], catFuncs: Map[ColHead, Map[Datum, Numeric]], ordFuncs: Map[ColHead, Map[Datum, Numeric]], numFuncs: Map[ColHead, LSMPredictor], datFuncs: Map[ColHead, LSMPredictor], targetMean: Numeric, weightsDegree: Int, approximationDegree: Int, ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]], categoryMap: Map[ColHead, Map[Datum, SValue]], ordinalMap: OrdinalMap, rangeMap: RangeMap): Map[PredictorParts.Part, Any] = {
     // None is stored as an empty map, which createPhase1Predictor and loadPhase1 read back as no
     // corrector.
     Map(
       PredictorParts.model -> model,
       PredictorParts.predictorType -> NumericPredictorType.Phase1,
       PredictorParts.correctorResources -> correctorResources.getOrElse(Map.empty),
       PredictorParts.catFuncs -> catFuncs,
       PredictorParts.ordFuncs -> ordFuncs,
       PredictorParts.numFuncs -> numFuncs,
       PredictorParts.datFuncs -> datFuncs,
       PredictorParts.targetMean -> targetMean,
       PredictorParts.weightsDegree -> weightsDegree,
       PredictorParts.approximationDegree -> approximationDegree,
       PredictorParts.ordinalIntervals -> ordinalIntervals,
       PredictorParts.categoryMap -> categoryMap,
       PredictorParts.ordinalMap -> ordinalMap,
       PredictorParts.ranges -> rangeMap
     )
   }

  /**
   * populationMetrics is stored as given. createPhase1UpdatedPredictor wraps it in Option, so null
   * becomes None.
   */
  def createPhase1UpdatedResources(coeffs: Array[Double], correctorCoeffs: Array[Double], categoryMap: Map[ColHead, Map[Datum, SValue]], eventScores: Map[ColHead, Map[Datum, Scores_2]], header: List[ColHead], means: Array[Numeric], stdDevs: Array[Numeric], ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]], ordinalMap: OrdinalMap, logTransform: Boolean, targetColumnName: String, rangeMap: RangeMap, populationMetrics: PopulationMetrics): Map[PredictorParts.Part, Any] = {
    // Phase1Updated layout with 14 entries and no version. When populationMetrics is null, store
    // skips that entry, and loadPhase1Updated then reads None.
    Map(
      PredictorParts.coeffs -> coeffs,
      PredictorParts.predictorType -> NumericPredictorType.Phase1_Updated,
      PredictorParts.correctorCoeffs -> correctorCoeffs,
      PredictorParts.categoryMap -> categoryMap,
      PredictorParts.eventScores -> eventScores,
      PredictorParts.header -> header,
      PredictorParts.means -> means,
      PredictorParts.stdDevs -> stdDevs,
      PredictorParts.ordinalIntervals -> ordinalIntervals,
      PredictorParts.ordinalMap -> ordinalMap,
      PredictorParts.logTranform -> logTransform,
      PredictorParts.targetColumnName -> targetColumnName,
      PredictorParts.ranges -> rangeMap,
      PredictorParts.populationMetrics -> populationMetrics
    )
  }

  /**
   * Requires at least one partition, since head throws on an empty list. Per-partition fields
   * are parallel lists in partition order. The shared event scores are the first partition's.
   */
  def createPiecewiseNumericResources(resources: PiecewiseNumericResources): Map[PredictorParts.Part, Any] = {
    // Names switch between the two sides. ordinalIntervals2 is stored under the shared
    // ordinalIntervals key, and the per-partition ordinalIntervals list goes under
    // ordinalIntervalsList; requiredColumns becomes header and partitionColumns becomes
    // headerList. The stored version is given to every sub-predictor on reading.
    Map(
      PredictorParts.predictorVersion -> resources.version,
      PredictorParts.predictorType -> NumericPredictorType.Piecewise,
      PredictorParts.coeffsList -> resources.coeffs,
      PredictorParts.correctorCoeffsList -> resources.correctorCoeffs,
      PredictorParts.header -> resources.requiredColumns,
      PredictorParts.headerList -> resources.partitionColumns,
      PredictorParts.eventScores -> resources.eventScores.head,
      PredictorParts.eventScoresList -> resources.eventScores,
      PredictorParts.meansList -> resources.categoryMeans,
      PredictorParts.stdDevsList -> resources.categoryStdDevs,
      PredictorParts.categoryMap -> resources.categoryMap,
      PredictorParts.ordinalMap -> resources.ordinalMap,
      PredictorParts.ordinalIntervals -> resources.ordinalIntervals2,
      PredictorParts.ordinalIntervalsList -> resources.ordinalIntervals,
      PredictorParts.logTranform -> resources.logTransform,
      PredictorParts.targetColumnName -> resources.targetColumnName,
      PredictorParts.partitions -> resources.partitionKeys,
      PredictorParts.numericIntervals -> resources.numericIntervals,
      PredictorParts.rangeMapList -> resources.rangeMaps,
      PredictorParts.populationMetricsList -> resources.populationMetrics,
      PredictorParts.linearMomentsList -> resources.linearMoments
    )
  }

  /**
   * Each partition's sub-resources are stored as a map, and createPiecewiseBinaryPredictor
   * rebuilds each one through fromResources.
   */
  def createPredictorResources_piecewiseBinary(predictor: PiecewisePredictor.Binary): PredictorResources = PartResources(
    Map(
      PredictorParts.predictorVersion -> 3,
      PredictorParts.predictorType -> PredictorTypeEnum.Piecewise,
      PredictorParts.header -> predictor.requiredColumns,
      PredictorParts.categoryMap -> predictor.categoryMap,
      PredictorParts.ordinalMap -> predictor.ordinalMap,
      PredictorParts.partitions -> predictor.partitions.map(_.key),
      PredictorParts.keepBlankTargetRowsParam -> predictor.keepBlankTargetRowsParam,
      PredictorParts.numericIntervals -> predictor.numericIntervalMap,
      PredictorParts.ordinalIntervals -> predictor.ordinalIntervalMap,
      PredictorParts.subPredictorResources -> predictor.partitions.map(_.value.getResources.toMap)
    )
  )

  /**
   * No keepBlankTargetRowsParam entry is written, so the jar loaders fall back to true.
   */
  def storeBasicPredictor(quantificationIntervals: IntervalMap, ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]], merges: List[Merge], eventScores: Map[ColHead, Map[Datum, Weight]], primordialEvents: Map[ColHead, Map[Datum, Weight]], appSettings: AppSettings, ranges: RangeMap, categoryMap: CategoryMap, ordinalMap: Map[ColHead, Map[Ordinality, SValue]])(serialize: Any => Array[Byte], output: JarOutputStream): Try[Unit] = {
    // Null eventScores are stored as an empty map, because store skips null values and
    // loadBasicPredictor_v02 requires the scoredEvents entry. merges.toList leaves a List as it
    // is.
    val resources = Map(
      PredictorParts.predictorVersion -> 2,
      PredictorParts.predictorType -> PredictorTypeEnum.Basic,
      PredictorParts.quantificationIntervals -> quantificationIntervals,
      PredictorParts.ordinalIntervals -> ordinalIntervals,
      PredictorParts.merges -> merges.toList,
      PredictorParts.scoredEvents -> (if (eventScores == null) Map.empty else eventScores),
      PredictorParts.primordialEvents -> primordialEvents,
      PredictorParts.appSettings -> appSettings,
      PredictorParts.ranges -> ranges,
      PredictorParts.categoryMap -> categoryMap,
      PredictorParts.ordinalMap -> ordinalMap
    )

    // Returns store's Try. On success, store has also closed the output stream.
    store(resources)(serialize, output)
  }

  /**
   * As storeBasicPredictor at version 3, adding optimalIntervals. keepBlankTargetRowsParam is
   * likewise not written.
   */
  def storeBasicPredictor_v03(quantificationIntervals: IntervalMap, ordinalIntervals: Map[ColHead, List[QuantificationInterval2[Ordinality]]], merges: List[Merge], eventScores: Map[ColHead, Map[Datum, Weight]], primordialEvents: Map[ColHead, Map[Datum, Weight]], appSettings: AppSettings, ranges: RangeMap, categoryMap: CategoryMap, ordinalMap: Map[ColHead, Map[Ordinality, SValue]], optimalIntervals: List[QuantificationInterval2[Numeric]])(serialize: Any => Array[Byte], output: JarOutputStream): Try[Unit] = {
    // Version 3 layout for loadBasicPredictor_v03, which would default optimalIntervals to an
    // empty list if that entry were absent.
    val resources = Map(
      PredictorParts.predictorVersion -> 3,
      PredictorParts.predictorType -> PredictorTypeEnum.Basic,
      PredictorParts.quantificationIntervals -> quantificationIntervals,
      PredictorParts.ordinalIntervals -> ordinalIntervals,
      PredictorParts.merges -> merges.toList,
      PredictorParts.scoredEvents -> (if (eventScores == null) Map.empty else eventScores),
      PredictorParts.primordialEvents -> primordialEvents,
      PredictorParts.appSettings -> appSettings,
      PredictorParts.ranges -> ranges,
      PredictorParts.categoryMap -> categoryMap,
      PredictorParts.ordinalMap -> ordinalMap,
      PredictorParts.optimalIntervals -> optimalIntervals
    )

    store(resources)(serialize, output)
  }

  /**
   * No keepBlankTargetRowsParam entry is written here, so loadBoostedPredictorv02 falls back to
   * true.
   */
  def storeBoostedPredictor(subResources: List[Map[PredictorParts.Part, Any]], eventScores: Map[ColHead, Map[Datum, Double]], optimalThreshold: Double, pw: Double, trainingRowCount: Int)(serialize: Any => Array[Byte], output: JarOutputStream): Try[Unit] = {
    // Boosted layout at version 2. Each sub-map is read back with createBasicPredictorv02, so it
    // must hold every key that function fetches with Map.apply.
    val resources = Map(
      PredictorParts.predictorVersion -> 2,
      PredictorParts.predictorType -> PredictorTypeEnum.Boosted,
      PredictorParts.subPredictorResources -> subResources,
      PredictorParts.eventScores -> eventScores,
      PredictorParts.optimalThreshold -> optimalThreshold,
      PredictorParts.pw -> pw,
      PredictorParts.trainingRowCount -> trainingRowCount
    )

    store(resources)(serialize, output)
  }

  /**
   * Each map entry becomes one jar entry named by part.toString; a null value writes no entry, as
   * the loaders read a missing part. The caller's stream is closed only after every entry was
   * written, so nothing can be appended afterwards.
   */
  def store(resources: Map[PredictorParts.Part, Any])(serialize: Any => Array[Byte], output: JarOutputStream): Try[Unit] = {
    // Entries are written in map iteration order, and loaders look parts up by name, so entry
    // order does not matter. If serialize or a write throws, the Failure is returned before close
    // runs, and the stream stays open for the caller.
    Try {
      def addBytes(name: PredictorParts.Part, bytes: Array[Byte]) = {
        // The entry name is part.toString, the same string that getBytes and resourceMapLoader
        // look up, so changing a part's toString makes existing jars unreadable by that name.
        val entry = new JarEntry(name.toString)
        output.putNextEntry(entry)
        output.write(bytes)
        output.closeEntry()
      }

      resources.foreach {
        // serialize is applied to the runtime value, and each loader later reads it back with its
        // own expected class, so the value's class must fit that read type.
        case (part, value) => if (value != null) addBytes(part, serialize(value))
      }

      output.close()
    }
  }

  /**
   * The manifest carries only the manifest version attribute.
   */
  def jarManifest: Manifest = {
    // A new Manifest is built on each call, so callers can add attributes without touching other
    // callers' copies.
    val manifest = new Manifest()
    manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    manifest
  }

  // SERIALIZATION
  // TODO: Need a better abstraction here
  def serialize(kryo: Kryo)(any: Any): Array[Byte] = synchronized {
    // synchronized locks the PredictorSerializer object, so calls to serialize and deserializeTo
    // from different threads run one at a time; a Kryo instance is not thread-safe, and callers
    // may share one. getResource takes no lock and relies on each load creating its own instance.
    val baos = new ByteArrayOutputStream
    val output = new Output(baos)
    // writeObject stores no class name for the top-level value, which is why the reader must name
    // the class itself.
    kryo.writeObject(output, any)
    // Output buffers internally; without this flush the byte array would miss the buffered tail.
    output.flush()
    baos.toByteArray
  }

  /**
   * Reads the type named by the ClassTag. The bytes must have been written with writeObject for
   * that same class.
   */
  def deserializeTo[T](kryo: Kryo)(bytes: Array[Byte])(implicit m: ClassTag[T]): T = synchronized {
    // Takes the same lock as serialize, so reads and writes on a shared Kryo never overlap.
    val input = new Input(bytes)
    kryo.readObject(input, m.runtimeClass.asInstanceOf[Class[T]])
  }

  /**
   * Every version 3 key is fetched with Map.apply and so must be present, keepBlankTargetRowsParam
   * and optimalIntervals included. Only improvementResult may be absent.
   */
  private def createBasicPredictor_v03(resources: Map[PredictorParts.Part, Any]): Predictor = {
    val quantificationIntervals = resources(PredictorParts.quantificationIntervals).asInstanceOf[IntervalMap]
    val merges = resources(PredictorParts.merges).asInstanceOf[List[Merge]]
    val scoredEvents = resources(PredictorParts.scoredEvents).asInstanceOf[Map[ColHead, Map[Datum, Weight]]]
    val primordialEvents = resources(PredictorParts.primordialEvents).asInstanceOf[Map[ColHead, Map[Datum, Weight]]]
    val appSettings = resources(PredictorParts.appSettings).asInstanceOf[AppSettings]
    val ranges = resources(PredictorParts.ranges).asInstanceOf[RangeMap]
    val categoryMap = resources(PredictorParts.categoryMap).asInstanceOf[CategoryMap]
    val ordinalIntervals = resources(PredictorParts.ordinalIntervals).asInstanceOf[Map[ColHead, List[QuantificationInterval2[Ordinality]]]]
    val ordinalMap = resources(PredictorParts.ordinalMap).asInstanceOf[OrdinalMap]
    val optimalIntervals = resources(PredictorParts.optimalIntervals).asInstanceOf[List[QuantificationInterval2[Numeric]]]
    val keepBlankTargetRowsParam = resources(PredictorParts.keepBlankTargetRowsParam).asInstanceOf[Boolean]

    // Unlike version 2, appSettings.optimalThreshold is not passed on.
    new PredictorImpl_v03(quantificationIntervals, ordinalIntervals, merges, scoredEvents, primordialEvents, optimalIntervals, appSettings.stableSelectionHeader, appSettings.pw, appSettings.ppos, appSettings.totalRows, appSettings.z, ranges, categoryMap, ordinalMap, keepBlankTargetRowsParam, improvementResults(resources))
  }

  /**
   * Rebuilds a boosted predictor from its part map. All top-level keys are required.
   */
  private def createBoostedPredictorv02(resources: Map[PredictorParts.Part, Any]): Predictor = {
    val predictorResources = resources(PredictorParts.subPredictorResources).asInstanceOf[List[Map[PredictorParts.Part, Any]]]
    // Sub-predictor maps must hold every key createBasicPredictorv02 reads,
    // keepBlankTargetRowsParam included.
    val predictors = predictorResources.map(r => createBasicPredictorv02(r))
    val eventScores = resources(PredictorParts.eventScores).asInstanceOf[Map[ColHead, Map[Datum, Double]]]
    val optimalThreshold = resources(PredictorParts.optimalThreshold).asInstanceOf[Double]
    val pw = resources(PredictorParts.pw).asInstanceOf[Double]
    val trainingRowCount = resources(PredictorParts.trainingRowCount).asInstanceOf[Int]
    val keepBlankTargetRowsParam = resources(PredictorParts.keepBlankTargetRowsParam).asInstanceOf[Boolean]
    new BoostedPredictor(predictors, eventScores, optimalThreshold, pw, trainingRowCount, keepBlankTargetRowsParam)
  }

  // DESERIALIZATION
  private def loadPredictor(version: Int)(implicit cl: URLClassLoader, kryo: KryoBase): Try[Predictor] = Try {
    // The type entry is read independently of the version. A Basic type with a version other than
    // 2 or 3 raises a MatchError inside this Try.
    val predictorType = getResource[PredictorTypeEnum.Value](getBytes(PredictorParts.predictorType))
    // Dispatch goes by type first and version second. Only Basic consults the version, so Boosted,
    // Piecewise and Master load the same way at any version.
    predictorType match {
      case PredictorTypeEnum.Basic => version match {
        case 2 => loadBasicPredictor_v02
        case 3 => loadBasicPredictor_v03
      }
      case PredictorTypeEnum.Boosted => loadBoostedPredictorv02
      case PredictorTypeEnum.Piecewise => loadPiecewiseBinaryPredictor
      case PredictorTypeEnum.Master => loadMasterPredictor
      case _ => throw EngineException("cannot resolve predictor type", clientSafe = false)
    }
  }

  /**
   * Sub-predictor maps go straight to createBasicPredictor_v03, with no dispatch through
   * fromResources. Each map therefore needs every version 3 basic key, optimalIntervals and
   * keepBlankTargetRowsParam included.
   */
  def loadPiecewiseBinaryPredictor(implicit cl: URLClassLoader, kryo: KryoBase): Predictor = {
    // header, keepBlankTargetRowsParam, categoryMap, ordinalMap, partitions and
    // subPredictorResources are required. Only the two interval maps default to empty.
    val header = getResource[List[ColHead]](getBytes(PredictorParts.header))
    val keepBlankTargetRowsParam = getResource[Boolean](getBytes(PredictorParts.keepBlankTargetRowsParam))
    val categoryMap = getResource[CategoryMap](getBytes(PredictorParts.categoryMap))
    val ordinalMap = getResource[OrdinalMap](getBytes(PredictorParts.ordinalMap))
    val parts = getResource[List[Partition.Predicate]](getBytes(PredictorParts.partitions))
    val subPredictorResources = getResource[List[Map[PredictorParts.Part, Any]]](getBytes(PredictorParts.subPredictorResources))
    val numericIntervals = Try(getResource[IntervalMap](getBytes(PredictorParts.numericIntervals))).getOrElse(Map.empty)
    val ordinalIntervals = Try(getResource[OrdinalIntervalMap](getBytes(PredictorParts.ordinalIntervals))).getOrElse(Map.empty)

    // Zip pairs by position, so 4 predicates and 3 sub-maps give 3 partitions.
    new PiecewisePredictor.Binary(parts.zip(subPredictorResources).map(p => Partition(p._1, createBasicPredictor_v03(p._2))), keepBlankTargetRowsParam, header, categoryMap, ordinalMap, numericIntervals, ordinalIntervals)
  }

  private def loadBoostedPredictorv02(implicit cl: URLClassLoader, kryo: KryoBase): Predictor = {
    // The sub-maps are read as one Kryo entry that holds the whole list.
    val resources = getResource[List[Map[PredictorParts.Part, Any]]](getBytes(PredictorParts.subPredictorResources))
    // Each sub map is read with Map.apply, so a missing key throws instead of defaulting.
    val predictors: List[Predictor] = resources.map(r => createBasicPredictorv02(r))
    val eventScores = getResource[EventScores](getBytes(PredictorParts.eventScores))
    val optimalThreshold = getResource[Double](getBytes(PredictorParts.optimalThreshold))
    val pw = getResource[Double](getBytes(PredictorParts.pw))
    val trainingRowCount = getResource[Int](getBytes(PredictorParts.trainingRowCount))
    val keepBlankTargetRowsParam = Try(getResource[Boolean](getBytes(PredictorParts.keepBlankTargetRowsParam))).getOrElse(true)

    new BoostedPredictor(predictors, eventScores, optimalThreshold, pw, trainingRowCount, keepBlankTargetRowsParam)
  }

  /**
   * Builds a version 2 basic predictor from a part map. Every key except improvementResult is
   * fetched with Map.apply and must be present.
   */
  def createBasicPredictorv02(resources: Map[PredictorParts.Part, Any]): Predictor = {
    val quantificationIntervals = resources(PredictorParts.quantificationIntervals).asInstanceOf[IntervalMap]
    val merges = resources(PredictorParts.merges).asInstanceOf[List[Merge]]
    val scoredEvents = resources(PredictorParts.scoredEvents).asInstanceOf[Map[ColHead, Map[Datum, Weight]]]
    val primordialEvents = resources(PredictorParts.primordialEvents).asInstanceOf[Map[ColHead, Map[Datum, Weight]]]
    val appSettings = resources(PredictorParts.appSettings).asInstanceOf[AppSettings]
    val ranges = resources(PredictorParts.ranges).asInstanceOf[RangeMap]
    val categoryMap = resources(PredictorParts.categoryMap).asInstanceOf[CategoryMap]
    val ordinalIntervals = resources(PredictorParts.ordinalIntervals).asInstanceOf[Map[ColHead, List[QuantificationInterval2[Ordinality]]]]
    val ordinalMap = resources(PredictorParts.ordinalMap).asInstanceOf[OrdinalMap]
    val keepBlankTargetRowsParam = resources(PredictorParts.keepBlankTargetRowsParam).asInstanceOf[Boolean]


    // Unlike version 3, the threshold from appSettings is passed on. The remaining appSettings
    // fields go to both versions alike.
    new PredictorImplv02(quantificationIntervals, ordinalIntervals, merges, scoredEvents, primordialEvents, appSettings.optimalThreshold, appSettings.stableSelectionHeader, appSettings.pw, appSettings.ppos, appSettings.totalRows, appSettings.z, ranges, categoryMap, ordinalMap, keepBlankTargetRowsParam, improvementResults(resources))
  }

  /**
   * Builds a Phase1 predictor from a part map laid out as createPhase1Resources writes it. Every
   * key is required, ranges included, unlike in loadPhase1.
   */
  def createPhase1Predictor(resources: Map[PredictorParts.Part, Any]): Phase1 = {
    val model = resources(PredictorParts.model).asInstanceOf[LSMPredictor]
    // The corrector map is itself a Phase1 part map, stored under this map's correctorResources
    // key.
    val correctorResources = resources(PredictorParts.correctorResources).asInstanceOf[Map[PredictorParts.Part, Any]]
    // Recursion ends at an empty corrector map, and a corrector may itself carry a corrector.
    val corrector = if (correctorResources.isEmpty) None else Option(createPhase1Predictor(correctorResources))
    val catFuncs = resources(PredictorParts.catFuncs).asInstanceOf[Map[ColHead, Map[Datum, Numeric]]]
    val ordFuncs = resources(PredictorParts.ordFuncs).asInstanceOf[Map[ColHead, Map[Datum, Numeric]]]
    val numFuncs = resources(PredictorParts.numFuncs).asInstanceOf[Map[ColHead, LSMPredictor]]
    val datFuncs = resources(PredictorParts.datFuncs).asInstanceOf[Map[ColHead, LSMPredictor]]
    val targetMean = resources(PredictorParts.targetMean).asInstanceOf[Numeric]
    val weightsDegree = resources(PredictorParts.weightsDegree).asInstanceOf[Int]
    val approximationDegree = resources(PredictorParts.approximationDegree).asInstanceOf[Int]
    val categoryMap = resources(PredictorParts.categoryMap).asInstanceOf[Map[ColHead, Map[Datum, SValue]]]
    val ordinalMap = resources(PredictorParts.ordinalMap).asInstanceOf[OrdinalMap]
    val ordinalIntervals = resources(PredictorParts.ordinalIntervals).asInstanceOf[Map[ColHead, List[QuantificationInterval2[Ordinality]]]]
    val rangeMap = resources(PredictorParts.ranges).asInstanceOf[RangeMap]

    new Phase1(model, corrector, catFuncs, ordFuncs, numFuncs, datFuncs, targetMean, weightsDegree, approximationDegree, ordinalIntervals, categoryMap, ordinalMap, rangeMap)
  }

  /**
   * Builds a Phase1Updated predictor from a part map. Only linearMoments is optional.
   */
  def createPhase1UpdatedPredictor(resources: Map[PredictorParts.Part, Any]): NumericPredictor = {
    val coeffs = resources(PredictorParts.coeffs).asInstanceOf[Array[Double]]
    val correctorCoeffs = resources(PredictorParts.correctorCoeffs).asInstanceOf[Array[Double]]
    val header = resources(PredictorParts.header).asInstanceOf[List[ColHead]]
    // The map may hold Scores or Scores_2 values, and scores_2 turns them all into Scores_2.
    val eventScores = scores_2(resources(PredictorParts.eventScores).asInstanceOf[Map[ColHead, Map[Datum, Any]]])
    val means = resources(PredictorParts.means).asInstanceOf[Array[Numeric]]
    val stdDevs = resources(PredictorParts.stdDevs).asInstanceOf[Array[Numeric]]
    val categoryMap = resources(PredictorParts.categoryMap).asInstanceOf[Map[ColHead, Map[Datum, SValue]]]
    val ordinalMap = resources(PredictorParts.ordinalMap).asInstanceOf[OrdinalMap]
    val ordinalIntervals = resources(PredictorParts.ordinalIntervals).asInstanceOf[Map[ColHead, List[QuantificationInterval2[Ordinality]]]]
    val logTransform = resources(PredictorParts.logTranform).asInstanceOf[Boolean]
    val targetColumnName = resources(PredictorParts.targetColumnName).asInstanceOf[String]
    val rangeMap = resources(PredictorParts.ranges).asInstanceOf[RangeMap]
    // A missing key throws NoSuchElementException, while a null value becomes None below.
    val populationMetrics = resources(PredictorParts.populationMetrics).asInstanceOf[PopulationMetrics]
    val linearMoments = resources.getOrElse(PredictorParts.linearMoments, Array.empty[Double]).asInstanceOf[Array[Double]]

    // The version comes from NumericPredictor.currentVersion, matching loadPhase1Updated.
    new Phase1Updated(NumericPredictor.currentVersion, coeffs, correctorCoeffs, categoryMap, header, eventScores, means, stdDevs, ordinalIntervals, ordinalMap, logTransform, targetColumnName, rangeMap, Option(populationMetrics), linearMoments)
  }

  /**
   * Mirrors loadPiecewisePredictor for an in-memory map. The first fifteen keys are required,
   * while the version and the four per-partition lists fall back to the same defaults.
   */
  def createPiecewiseNumericPredictor(resources: Map[PredictorParts.Part, Any]): NumericPredictor = {
    val coeffsList = resources(PredictorParts.coeffsList).asInstanceOf[List[Array[Double]]]
    val correctorCoeffsList = resources(PredictorParts.correctorCoeffsList).asInstanceOf[List[Array[Double]]]
    val header = resources(PredictorParts.header).asInstanceOf[List[ColHead]]
    val headerList = resources(PredictorParts.headerList).asInstanceOf[List[List[ColHead]]]
    val eventScores = scores_2(resources(PredictorParts.eventScores).asInstanceOf[Map[ColHead, Map[Datum, Any]]])
    val meansList = resources(PredictorParts.meansList).asInstanceOf[List[Array[Numeric]]]
    val stdDevsList = resources(PredictorParts.stdDevsList).asInstanceOf[List[Array[Numeric]]]
    val categoryMap = resources(PredictorParts.categoryMap).asInstanceOf[Map[ColHead, Map[Datum, SValue]]]
    val ordinalMap = resources(PredictorParts.ordinalMap).asInstanceOf[OrdinalMap]
    val ordinalIntervals = resources(PredictorParts.ordinalIntervals).asInstanceOf[Map[ColHead, List[QuantificationInterval2[Ordinality]]]]
    val logTransform = resources(PredictorParts.logTranform).asInstanceOf[Boolean]
    val targetColumnName = resources(PredictorParts.targetColumnName).asInstanceOf[String]
    val partitions = resources(PredictorParts.partitions).asInstanceOf[List[Partition.Predicate]]
    val numericIntervals = resources(PredictorParts.numericIntervals).asInstanceOf[IntervalMap]
    val rangeMapList = resources(PredictorParts.rangeMapList).asInstanceOf[List[RangeMap]]
    // A map without a version is read as version 1, the same default that loadPiecewisePredictor
    // uses.
    val version = resources.getOrElse(PredictorParts.predictorVersion, 1).asInstanceOf[Int]
    // The fallback list is built before the cast, so a map lacking eventScoresList gives each
    // partition the shared scores.
    val eventScoresList = resources.getOrElse(PredictorParts.eventScoresList, List.fill(coeffsList.length)(eventScores)).asInstanceOf[List[Map[ColHead, Map[Datum, Scores_2]]]]
    val ordinalIntervalsList = resources.getOrElse(PredictorParts.ordinalIntervalsList, List.fill(coeffsList.length)(ordinalIntervals)).asInstanceOf[List[OrdinalIntervalMap]]
    // Elements of a present list are wrapped with Option, so null becomes None. Without the key,
    // each partition gets None.
    val populationMetricsList = resources.get(PredictorParts.populationMetricsList).map(_.asInstanceOf[List[PopulationMetrics]].map(Option(_))).getOrElse(List.fill(coeffsList.length)(None))
    val linearMomentsList = resources.getOrElse(PredictorParts.linearMomentsList, List.fill(coeffsList.length)(Array.empty[Double])).asInstanceOf[List[Array[Double]]]

    // Zip stops at the shortest list, as in loadPiecewisePredictor.
    val predictors = coeffsList.zip(correctorCoeffsList).zip(meansList).zip(stdDevsList).zip(rangeMapList).zip(headerList).zip(eventScoresList.zip(ordinalIntervalsList).zip(populationMetricsList).zip(linearMomentsList)).map {
      case ((((((coeffs, correctorCoeffs), means), stdDevs), rangeMap: RangeMap), header), (((partitionScores, partitionIntervals), populationMetrics), linearMoments)) => new Phase1Updated(version, coeffs, correctorCoeffs, categoryMap, header, partitionScores, means, stdDevs, partitionIntervals, ordinalMap, logTransform, targetColumnName, rangeMap, populationMetrics, linearMoments)
    }

    // Predicates pair with sub-predictors by position. The shared ordinalIntervals and
    // numericIntervals go to the piecewise predictor itself.
    new PiecewisePredictor.Numeric(version, partitions.zip(predictors).map(p => Partition(p._1, p._2)), numericIntervals, ordinalIntervals, header)
  }

  /**
   * Builds a piecewise binary predictor. Unlike loadPiecewiseBinaryPredictor, each sub-map goes
   * through fromResources, so it needs its own predictorVersion and predictorType.
   */
  def createPiecewiseBinaryPredictor(resources: Map[PredictorParts.Part, Any]): PiecewisePredictor.Binary = {
    val header = resources(PredictorParts.header).asInstanceOf[List[ColHead]]
    val categoryMap = resources(PredictorParts.categoryMap).asInstanceOf[CategoryMap]
    val ordinalMap = resources(PredictorParts.ordinalMap).asInstanceOf[OrdinalMap]
    val partitions = resources(PredictorParts.partitions).asInstanceOf[List[Partition.Predicate]]
    val keepBlankTargetRowsParam = resources(PredictorParts.keepBlankTargetRowsParam).asInstanceOf[Boolean]
    val subPredictorResources = resources(PredictorParts.subPredictorResources).asInstanceOf[List[Map[PredictorParts.Part, Any]]]
    // Both interval maps are optional and default to empty.
    val numericIntervals = resources.getOrElse(PredictorParts.numericIntervals, Map.empty).asInstanceOf[IntervalMap]
    val ordinalIntervals = resources.getOrElse(PredictorParts.ordinalIntervals, Map.empty).asInstanceOf[OrdinalIntervalMap]

    // Each sub map is dispatched on its own version and type.
    val predictors = subPredictorResources.map(fromResources)

    // Zip drops any predicates or sub-predictors beyond the shorter list.
    new PiecewisePredictor.Binary(partitions.zip(predictors).map(p => Partition(p._1, p._2)), keepBlankTargetRowsParam, header, categoryMap, ordinalMap, numericIntervals, ordinalIntervals)
  }

  /**
   * Reads a version 2 basic jar. quantificationIntervals, merges, both event maps, appSettings,
   * ranges and categoryMap are required.
   */
  private def loadBasicPredictor_v02(implicit cl: URLClassLoader, kryo: KryoBase): Predictor = {
    val quantificationIntervals = getResource[IntervalMap](getBytes(PredictorParts.quantificationIntervals))
    val merges = getResource[List[Merge]](getBytes(PredictorParts.merges))
    val scoredEvents = getResource[EventScores](getBytes(PredictorParts.scoredEvents))
    val primordialEvents = getResource[EventScores](getBytes(PredictorParts.primordialEvents))
    val appSettings = getResource[AppSettings](getBytes(PredictorParts.appSettings))
    val ranges = getResource[RangeMap](getBytes(PredictorParts.ranges))
    val categoryMap = getResource[CategoryMap](getBytes(PredictorParts.categoryMap))
    // Older version 2 jars may lack these three entries. Missing intervals and ordinal maps become
    // empty, and keepBlankTargetRowsParam defaults to true.
    val ordinalIntervals = Try(getResource[Map[ColHead, List[QuantificationInterval2[Ordinality]]]](getBytes(PredictorParts.ordinalIntervals))).getOrElse(Map.empty)
    val ordinalMap = Try(getResource[OrdinalMap](getBytes(PredictorParts.ordinalMap))).getOrElse(Map.empty)
    val keepBlankTargetRowsParam = Try(getResource[Boolean](getBytes(PredictorParts.keepBlankTargetRowsParam))).getOrElse(true)

    // Improvement results are read from the jar and default to none.
    PredictorImplv02(quantificationIntervals, ordinalIntervals, merges, scoredEvents, primordialEvents, appSettings.optimalThreshold, appSettings.stableSelectionHeader, appSettings.pw, appSettings.ppos, appSettings.totalRows, appSettings.z, ranges, categoryMap, ordinalMap, keepBlankTargetRowsParam, loadImprovementResults)
  }

  /**
   * Reads a version 3 basic jar with the same required parts as version 2.
   */
  private def loadBasicPredictor_v03(implicit cl: URLClassLoader, kryo: KryoBase): Predictor = {
    val quantificationIntervals = getResource[IntervalMap](getBytes(PredictorParts.quantificationIntervals))
    val merges = getResource[List[Merge]](getBytes(PredictorParts.merges))
    val scoredEvents = getResource[EventScores](getBytes(PredictorParts.scoredEvents))
    val primordialEvents = getResource[EventScores](getBytes(PredictorParts.primordialEvents))
    val appSettings = getResource[AppSettings](getBytes(PredictorParts.appSettings))
    val ranges = getResource[RangeMap](getBytes(PredictorParts.ranges))
    val categoryMap = getResource[CategoryMap](getBytes(PredictorParts.categoryMap))
    val ordinalIntervals = Try(getResource[Map[ColHead, List[QuantificationInterval2[Ordinality]]]](getBytes(PredictorParts.ordinalIntervals))).getOrElse(Map.empty)
    val ordinalMap = Try(getResource[OrdinalMap](getBytes(PredictorParts.ordinalMap))).getOrElse(Map.empty)
    // Missing optimalIntervals become an empty list.
    val optimalIntervals = Try(getResource[List[QuantificationInterval2[Numeric]]](getBytes(PredictorParts.optimalIntervals))).getOrElse(List.empty[QuantificationInterval2[Numeric]])
    val keepBlankTargetRowsParam = Try(getResource[Boolean](getBytes(PredictorParts.keepBlankTargetRowsParam))).getOrElse(true)

    // optimalIntervals takes the place of version 2's threshold argument.
    new PredictorImpl_v03(quantificationIntervals, ordinalIntervals, merges, scoredEvents, primordialEvents, optimalIntervals, appSettings.stableSelectionHeader, appSettings.pw, appSettings.ppos, appSettings.totalRows, appSettings.z, ranges, categoryMap, ordinalMap, keepBlankTargetRowsParam, loadImprovementResults)
  }

  /**
   * Improvement results are stored as model.storage.Convert gives them. Jars and maps written
   * without them give none.
   */
  private def improvementResults(resources: Map[PredictorParts.Part, Any]): List[ImprovementResult] =
    // A missing key gives Nil. A present value must be a list of ImprovementResult_S, and each
    // element is converted with Convert.fromStorage.
    resources.getOrElse(PredictorParts.improvementResult, Nil).asInstanceOf[List[GeneralStructures.ImprovementResult_S]].map(r => Convert.fromStorage(r))

  private def loadImprovementResults(implicit cl: URLClassLoader, kryo: KryoBase): List[ImprovementResult] =
    // A missing or undecodable entry gives no results instead of failing the load.
    Try(getResource[List[GeneralStructures.ImprovementResult_S]](getBytes(PredictorParts.improvementResult))).getOrElse(Nil).map(r => Convert.fromStorage(r))

  /**
   * Event scores written as Scores, before Scores_2, are converted; Scores_2 are kept.
   */
  private def scores_2(eventScores: Map[ColHead, Map[Datum, Any]]): Map[ColHead, Map[Datum, Scores_2]] =
    // Values other than Scores or Scores_2 raise a MatchError. Example: a column holding d1 ->
    // Scores and d2 -> Scores_2 comes out with d1 converted by toScores_2 and d2 unchanged.
    eventScores.map { case (column, scores) => column -> scores.map {
      case (datum, s: Scores) => datum -> s.toScores_2
      case (datum, s: Scores_2) => datum -> s
    } }

  /**
   * Builds a version 2 or version 3 basic predictor, by the map's predictorVersion.
   */
  def createBasicPredictor(resources: Map[PredictorParts.Part, Any]): Predictor =
    // The stored Integer matches the literal patterns by value. Any version other than 2 or 3
    // raises a MatchError, and a missing key throws NoSuchElementException.
    resources(PredictorParts.predictorVersion) match {
      case 2 => createBasicPredictorv02(resources)
      case 3 => createBasicPredictor_v03(resources)
    }

  def createMasterPredictor(resources: Map[PredictorParts.Part, Any]): Predictor =
    // Both keys are required and are cast without any check of their contents.
    new MasterPredictor(resources(PredictorParts.globalPredictorRoleMap).asInstanceOf[Map[String, List[PredictorRolePairWithProbability]]],
      resources(PredictorParts.globalPredictorResourceMap).asInstanceOf[Map[MasterPredictor.PredictorId, PredictorResources]])

  private def loadMasterPredictor(implicit cl: URLClassLoader, kryo: KryoBase): Predictor =
    // The two maps are read as two whole entries, each decoded as one Kryo object graph.
    new MasterPredictor(getResource[Map[String, List[PredictorRolePairWithProbability]]](getBytes(PredictorParts.globalPredictorRoleMap)),
      getResource[Map[MasterPredictor.PredictorId, PredictorResources]](getBytes(PredictorParts.globalPredictorResourceMap)))

  /**
   * A missing jar entry gives a null stream, so the first read throws. Optional parts rely on that
   * throw to reach their default inside Try or try/catch.
   */
  private def getBytes(name: PredictorParts.Part)(implicit cl: URLClassLoader): Array[Byte] = {
    // The loader resolves the name; with resourceMapLoader, the bytes come from the parts map
    // rather than a jar.
    val resourceStream: InputStream = cl.getResourceAsStream(name.toString)
    val collectBuffer: ByteArrayOutputStream = new ByteArrayOutputStream()

    // Entries are copied in 1024-byte chunks, so entry size is bounded only by memory.
    val buff = Array.ofDim[Byte](1024)
    var numRead = 0
    // The block in the condition reads before testing, so this runs like a do-while and stops when
    // read returns -1 at end of stream. Example: a 2500-byte entry is copied as 1024 + 1024 + 452
    // bytes.
    while ( {
      // With a 1024-byte request, read returns at least one byte, or -1 at end of stream, so the
      // loop cannot spin on a zero count.
      numRead = resourceStream.read(buff, 0, buff.length);
      numRead
    } > -1) {
      collectBuffer.write(buff, 0, numRead)
    }

    collectBuffer.flush()
    // An empty entry gives an empty array, which loadPhase1Updated treats as no population
    // metrics.
    collectBuffer.toByteArray
  }

  /**
   * Only the top-level class comes from the ClassTag, and erasure drops type arguments.
   * List[Merge] asks for a List, and its element classes come from the stream itself.
   */
  private def getResource[T](bytes: Array[Byte])(implicit m: ClassTag[T], kryo: KryoBase): T = {
    // The bytes come from getBytes. A truncated or mismatched buffer can make readObject throw a
    // KryoException, which the callers' Try blocks catch.
    val input: Input = new Input(bytes)
    kryo.readObject(input, m.runtimeClass.asInstanceOf[Class[T]])

  }
}
