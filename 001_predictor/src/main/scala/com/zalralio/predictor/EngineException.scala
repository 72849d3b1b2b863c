package com.zalralio.predictor

/**
 * A None cause becomes a null Java cause.
 */
class EngineException(message: String,
                      val dataRelated: Boolean = false,
                      cause: Option[Throwable] = None) extends Exception(message, cause.orNull)

/**
 * Always has dataRelated false and no cause.
 */
class ValidationException(msg: String) extends EngineException(msg)
