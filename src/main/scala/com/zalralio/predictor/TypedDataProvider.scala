/*
 * A data source whose apply loads and returns one LoadedData bundle.
 */
package com.zalralio.predictor

trait TypedDataProvider {
  def apply(): LoadedData
}
