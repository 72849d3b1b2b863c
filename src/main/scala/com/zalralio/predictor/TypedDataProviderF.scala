/*
 * A provider whose apply call produces the LoadedData for container type F.
 */
package com.zalralio.predictor

// Data Provider
trait TypedDataProviderF[F[_]] {
  def apply(): LoadedData[F]
}
