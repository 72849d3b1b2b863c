package com.zalralio.predictor.looping

import com.zalralio.predictor.ColHead
import com.zalralio.predictor.DataTypeEnum.Numeric

case class ColumnPair(col1: ColHead, col2: ColHead) {
  // The numeric check is passed as the message argument, so only col1 != col2 is enforced
  require(col1 != col2, col1.dataType == Numeric && col2.dataType == Numeric)

  /**
   * Overload, not override: == and hashing stay order-sensitive, while this matches (a, b) with
   * (b, a).
   */
  def equals(columnPair: ColumnPair): Boolean = {
    columnPair.col1 == this.col1 && columnPair.col2 == this.col2 ||
    columnPair.col1 == this.col2 && columnPair.col2 == this.col1
  }

  def isContainedBy(list: List[ColumnPair]): Boolean = {
    list exists (_.equals(this))
  }
}
