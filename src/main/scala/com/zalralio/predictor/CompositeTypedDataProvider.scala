/*
 * Loads data from primary and, on any throwable, loads from alternate instead; failures from
 * alternate propagate.
 */
package com.zalralio.predictor

import com.zalralio.rddlike.LazyLogging

class CompositeTypedDataProvider(primary: TypedDataProvider, alternate: TypedDataProvider) extends TypedDataProvider with LazyLogging {
  
  override def apply(): LoadedData = {
    try {
      primary.apply()
    } catch {
      case ex: DataLoader.NotFoundException => {
        logger.warn("primary datasource was missing, using alternate: " + ex.getMessage)
        alternate.apply()
      }
      // Any other throwable, fatal errors included, is logged at error level with its stack trace.
      case ex: Throwable => {
        logger.error("primary datasource failed, using alternate", ex)
        alternate.apply()
      }
    }
  }
}
