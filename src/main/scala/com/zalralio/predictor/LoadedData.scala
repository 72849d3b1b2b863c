/*
 * Bundles a loaded typed dataset with its maps, infos and optional raw rows.
 */
package com.zalralio.predictor

import com.zalralio.rddlike.Data

case class LoadedData(
  data: TypedDataset,
  categoryMap: CategoryMap,
  ordinalMap: OrdinalMap,
  infos: List[Datum.Info],
  rawData: Option[(Data[Array[SValue]], List[ColHead])]
)
