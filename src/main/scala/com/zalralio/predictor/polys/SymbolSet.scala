/*
 * Converts observed column values into per-symbol weights. An observed value gives its matching
 * symbol the observed weight and every other symbol of that column zero, while squash columns take
 * each symbol's probability from eventScores. produce returns these weights as a map; prepareFast
 * writes them into each symbol's mutable probability.
 */
package com.zalralio.predictor.polys

import com.zalralio.predictor.Term.Symbol
import com.zalralio.predictor._

class SymbolSet(eventScores: Map[ColHead, Map[Datum, Scores_2]],
                symbols: Set[Term.Symbol]) extends Serializable {
  /**
   * Maps each column to its (value, symbol) pairs; symbols a and b of column c give c -> [(a, a),
   * (b, b)].
   */
  val symbolsByColumn: Map[ColHead, Seq[(Datum, Symbol)]] =
    symbols.toList.map(s => s.column -> s).groupBy(_._1)
      .map(p => p._1 -> p._2.map {
        case ((colHead, symb)) => symb.value -> symb
      })
  val columns = symbolsByColumn.keys.toList
  def produce(values: List[(ColHead, Datum, Double)],
              squashColumns: List[ColHead]): Map[Symbol, Double] = {
    (values.flatMap(colVal =>
      symbolsByColumn(colVal._1).map {
        // With (c, a, 0.7) in values, symbol a maps to 0.7 and b maps to 0.0.
        case (datum, symbol) => symbol -> (if (datum == colVal._2) colVal._3 else 0.0)
      }) ++
    squashColumns.flatMap(sc =>
        symbolsByColumn(sc).map {
          // Squash entries are appended after the value entries, so toMap keeps the squash
          // probability when a column appears in both lists.
          case (datum, symbol) => symbol -> eventScores(sc)(datum).probability
        })).toMap
  }

  /**
    * Computes the same values as produce, but stores them in the symbols' probabilities
    * instead of building a map.
    */
  def prepareFast(values: IndexedSeq[(ColHead, Datum, Double)],
                  squashColumns: IndexedSeq[ColHead]): Unit = {
    values.foreach { colVal =>
      symbolsByColumn(colVal._1).foreach {
        case (datum, symbol) => {
          symbol.probability = if (datum == colVal._2) colVal._3 else 0.0
        }
      }
    }
    squashColumns.foreach { sc =>
      // Uses get, so a squash column without symbols is skipped, whereas produce requires the
      // column to exist.
      symbolsByColumn.get(sc).foreach {
        case seq => {
          seq.foreach {
            case (datum, symbol) => {
              // Runs after the value loop, so it overwrites values written there for the same
              // symbol, as produce does.
              symbol.probability = eventScores(sc)(datum).probability
            }
          }
        }
      }
    }
  }
}
