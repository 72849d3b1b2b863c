package com.zalralio.predictor

/**
 * A None cause becomes a null Java cause.
 */
class EngineException(message: String,
                      val dataRelated: Boolean = false,
                      cause: Option[Throwable] = None) extends Exception(message, cause.orNull)

/**
 * clientSafe is the dataRelated flag: the message may be shown to the user.
 */
object EngineException {
  def apply(message: String, clientSafe: Boolean = false, cause: Option[Throwable] = None): EngineException =
    new EngineException(message, clientSafe, cause)
}

/**
 * Always has dataRelated false and no cause.
 */
class ValidationException(msg: String) extends EngineException(msg)
