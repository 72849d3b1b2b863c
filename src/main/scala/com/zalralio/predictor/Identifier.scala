/*
 * Identifies a row either by its optional values or by a string.
 */
package com.zalralio.predictor

sealed trait Identifier

object Identifier {

  case class RowID(value: Option[Array[SValue]]) extends Identifier
  case class UID(value: String) extends Identifier

}
