/*
 * Wraps a loaded predictor so that rows of raw strings can be scored lazily. The companion loads a
 * binary or numeric predictor from a path and builds an instance holding its required columns,
 * category and ordinal maps, and a scoring function. The generic predict checks the header against
 * the required columns and builds a schema. It then types the rows in batches and passes each row,
 * paired with its prediction, to a caller-supplied function; the other two methods supply
 * functions that build Out records.
 */
package com.zalralio.predictor.api

import scala.util.Try
import com.zalralio.predictor.Datum.Info
import com.zalralio.predictor.{BinaryPrediction, CategoryMap, ColHead, ColName, DataLoader, Datum, EngineException, Identifier, IdFormat, NumericPrediction, OrdinalMap, Prediction, PredictorSerializer, TypedDataset}
import com.zalralio.predictor.DataTypeEnum.Categorical
import com.zalralio.predictor.Identifier.{RowID, UID}
import com.zalralio.rddlike.ListData
import com.zalralio.rddlike.LazyLogging

class PredictionApi[P <: Prediction](requiredColumns: List[ColHead],
                                     categoryMap: CategoryMap,
                                     ordinalMap: OrdinalMap,
                                     additionalColumns: List[String],
                                     targetColumnName: String,
                                     predict: TypedDataset => (List[Datum.Info], List[P]))
  extends LazyLogging {

  def additionalCols: List[String] = additionalColumns

  /**
   * The header checks run as soon as this is called, so a bad header throws before any row is
   * read. The batches are only loaded and scored as the returned iterator is consumed.
   */
  def predict[A](dataIterator: Iterator[Seq[String]], header: List[ColName])
                (f: (List[String], P, List[Info]) => A): Iterator[A] = {

    val columnsByName = requiredColumns.map { col => col.name -> col }.toMap
    // Header names are trimmed here as in the schema below.
    val requiredColsFromHeader = header.map(_.trim).filter { columnsByName.contains } // filter out cols from headerfile that we dont use

    // check for any columns missing
    val missing = columnsByName.keys.filter { key => !requiredColsFromHeader.contains(key) }
    missing.nonEmpty match {
      case true => throw new EngineException("Prediction dataset missing required columns: " +missing.mkString(","), true)
      case false => ()
    }

    // check that we have only one unique key per column
    requiredColsFromHeader.length != requiredColsFromHeader.distinct.length match {
      case true => throw new EngineException("Schema contains duplicates of required columns " +
        requiredColsFromHeader.diff(requiredColumns.map(_.name)).mkString(","), true)
      case false => ()
    }

    // we don't require all columns in the test set.
    // for those in the test set not in the training set, we can simply set to categorical and not worry
    //  about the ColumnDisposition
    val schema: List[ColHead] = header.map { name =>
      // Header order is kept, so schema positions line up with row cells.
      columnsByName.getOrElse(name.trim, ColHead(name.trim, Categorical))
    }

    val loader = DataLoader.postTraining(schema, false, categoryMap, ordinalMap, targetColumnName)

    for {
      // Rows are typed and scored in groups of up to 1000, so 2500 rows become batches of 1000,
      // 1000 and 500.
      data <- dataIterator.grouped(1000) // TODO: put batch size in config
      // Null cells become empty strings before trimming.
      trimmed = new ListData(data.map(_.map { c => if (c == null) "" else c.trim }.toArray).toList) // trim leading and trailing whitespace
      // The info list returned by predict is discarded, and f always gets an empty list. f
      // receives the untrimmed row, and zip pairs rows with predictions by position.
      typedDataSet = loader(trimmed)
      (_, predictions) = predict(typedDataSet)
      (d, p) <- data.zip(predictions)
    } yield f(d.toList, p, List())
  }

  def predictRaw(data: Iterator[Seq[String]], header: List[String]): Iterator[PredictionApi.Out[P]] = {
    this.predict(data, header) { (_, p, info) => PredictionApi.Out(None, p, info) }
  }

  def predict(data: Iterator[Seq[String]], header: List[String], idColumn: Option[String]): Iterator[PredictionApi.Out[P]] = {
    // Matching here is exact, without the trimming the generic predict applies.
    val uidIndex = idColumn.map { col =>
      val index = header.indexWhere { _ == col }
      if (index == -1) {
        throw new EngineException("header does not contain " + col, true)
      }
      index
    }
    val f: (List[String], P, List[Datum.Info]) => PredictionApi.Out[P] =
      (row, p, info) => {
        // Without an id column, the whole row's cells form the identifier.
        uidIndex.fold { PredictionApi.Out(Option(RowID(Some(row.toArray))), p, info) }
                      { i => PredictionApi.Out(Option(UID(row(i))), p, info) }
      }

    this.predict(data, header)(f)
  }
}

object PredictionApi {
  case class Out[P <: Prediction](
    id: Option[Identifier],
    prediction: P,
    info: List[Datum.Info]
  )

  /**
   * The Try fails if the predictor cannot be loaded. There are no additional columns and the
   * target name is empty.
   */
  def binary(path: String, canGuess: Boolean = true): Try[PredictionApi[BinaryPrediction]] = {
    PredictorSerializer.fromPath(path).map { predictor =>
      new PredictionApi(predictor.requiredColumns,
                        predictor.categoryMap,
                        predictor.ordinalMap,
                        Nil,
                        "",
                        (data: TypedDataset) => {
                          val predictions = predictor.predict(data, None, canGuess, false, IdFormat.NoId, None)
                          (predictions._1, predictions._2.toArray.toList)
                        })
    }
  }

  /**
   * Numeric scoring produces no Datum.Info, so an empty list is returned with the predictions.
   */
  def numeric(path: String, canGuess: Boolean = true): Try[PredictionApi[NumericPrediction]] = {
    PredictorSerializer.numericFromPath(path).map { predictor =>
      new PredictionApi(predictor.requiredColumns,
        predictor.categoryMap,
        predictor.ordinalMap,
        predictor.additionalColumns,
        predictor.targetColumnName,
        (data: TypedDataset) => {
          (List.empty, predictor.predict(data, canGuess).toArray.toList)
        })
    }
  }
}
