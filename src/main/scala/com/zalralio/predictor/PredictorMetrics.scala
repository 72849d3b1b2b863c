/*
 * Gives every class mixing in PredictorMetrics one shared MetricRegistry, created lazily on first
 * use, which is exposed over JMX and logged in console format when the JVM shuts down.
 */
package com.zalralio.predictor

import java.io.{ByteArrayOutputStream, PrintStream}

import com.codahale.metrics.{ConsoleReporter, JmxReporter, MetricRegistry}
import com.zalralio.rddlike.LazyLogging
import nl.grons.metrics.scala.InstrumentedBuilder

trait PredictorMetrics extends InstrumentedBuilder {
  val metricRegistry: MetricRegistry = PredictorMetrics.metricRegistry
}

object PredictorMetrics extends LazyLogging {
  lazy val metricRegistry = {
    val r = new MetricRegistry()
    sys.addShutdownHook {
      val baos = new ByteArrayOutputStream()
      // Buffering the report sends it to the logger instead of standard output.
      val ps = new PrintStream(baos, true)
      val reporter = ConsoleReporter.forRegistry(r).outputTo(ps).build()
      reporter.report()
      ps.close()
      logger.info(baos.toString)
    }
    val reporter = JmxReporter.forRegistry(r).build()
    reporter.start()
    r
  }
}
