package com.zalralio.predictor

import com.zalralio.predictor.DataLoader.NotFoundException
import com.zalralio.rddlike.{RDDLike, RDDLikeCreate}
import com.typesafe.scalalogging.slf4j.LazyLogging

// Composite Provider
class CompositeTypedDataProviderF[F[_]: RDDLike: RDDLikeCreate](primary: TypedDataProviderF[F],
                                                                alternate: TypedDataProviderF[F]) extends TypedDataProviderF[F] with LazyLogging {
  /**
   * Returns primary's data, or alternate's if primary throws anything; an exception from alternate
   * is not caught and reaches the caller.
   */
  override def apply(): LoadedData[F] = {
    try {
      primary()
    } catch {
      // Must stay before the Throwable case, or a missing primary would be logged as an error.
      case x: NotFoundException => // alternate datasources only make sense when primary is missing
        logger.warn(s"primary datasource was missing, using alternate: ${x.getMessage}")
        alternate()
      case x: Throwable => // anything other than missing primary will log an error
        logger.error("primary datasource failed, using alternate", x)
        alternate()
    }
  }
}
