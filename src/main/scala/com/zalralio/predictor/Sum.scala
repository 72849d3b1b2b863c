/*
 * Wraps one value of any type in an immutable case class with value-based equality.
 */
package com.zalralio.predictor

case class Sum[A] (value : A)
