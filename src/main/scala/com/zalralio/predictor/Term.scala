package com.zalralio.predictor

import com.zalralio.predictor.polys.SymbolSet
import nl.grons.metrics.scala.Timer

sealed trait Term {
  import Term._

  def strRep: String
  def strRepForFunctionAsArray: String
  val maxNum: Int
  /**
   * Compute the derivative of a term. If the term is a constant, return the trivial derivative.
   * Otherwise return the new term.
   * @return Either the double constant which is the derivative or a simplified Multinomial with the
   *         derivative terms
   */
  def derivative: Either[Double, Term]

  /**
   * Return a Summation representation of this Term
   *
   * @return The summation equivalent of this Term
   */
  def toSum: Summation = this match {
    // A symbol becomes a product with constant 1 and is wrapped in a sum with constant 0.
    case x@Symbol(num, column, value, mn) => Multiplication(1, Seq.empty, Seq(x), mn).toSum
    case x@Multiplication(_, _, _, mn) => Summation(0.0, Seq(x), mn)
    case x@Summation(_, _, mn) => x
  }

  def contains(symbol: Symbol): Boolean

  def simplify: Summation
}

object Term extends PredictorMetrics {

  /**
   * A Symbol class for variables used in the multinomial polynomial
   * @param num The unique number to get the variable name. The numbering starts
   *            with 1 and increases by one for each additional variable.
   * @param column The column this symbol maps to (to get the probability)
   * @param value The particular value this symbol maps to (to get the probability)
   */
  case class Symbol(num: Int, column: ColHead, value: Datum, maxNum: Int) extends Term {
    /**
     * Not serialized. Equality comes from the case-class fields only, so this value never affects
     * ==, hashing or contains.
     */
    @transient
    var probability: Probability = Double.NaN
    def strRep = s"x${num}"
    /**
     * num starts at 1, so x1 becomes p[0] in a zero-based array.
     */
    def strRepForFunctionAsArray = s"p[${num-1}]"
    override def derivative: Either[Double, Term] = throw new EngineException("This isn't the method you're looking for")
    override def contains(symbol: Symbol): Boolean = symbol == this
    override def simplify: Summation = {
      throw new Exception("don't call this")
    }
  }
  /**
   * A Summation class for summing expressions in the multinomial polynomial
   *
   * @param constant A constant term for the expression. Since this is sum, the identity is 0
   * @param terms A list of products which are summed
   */
  case class Summation(constant: Double, terms: Seq[Multiplication], maxNum: Int) extends Term {

    def compress(symbol: Symbol) = {
      // Requires every product to be exactly one instance of symbol with no nested sums, and
      // throws otherwise. It merges them by adding constants, e.g. 2*x1 + 3*x1 gives 5*x1. With no
      // terms, the result holds a single zero product with no symbols.
      Summation(constant, Seq(terms.foldLeft(Multiplication(0, Seq.empty, Seq.empty, maxNum))((a,b) => {
        if(b.terms.nonEmpty || b.symbols.length != 1 || b.symbols.head != symbol)
          throw new EngineException("Invalid call to compress")
        Multiplication(a.constant + b.constant, Seq.empty, b.symbols, maxNum)
      })), maxNum)
    }

    def strRep =
      // A zero constant is left out. With no terms and constant 0 this renders as "()".
      if(constant == 0)
        terms.map(_.strRep).mkString("(", " + ", ")")
      else
        terms.map(_.strRep).mkString(s"(${constant} + ", " + ", ")")

    def strRepForFunctionAsArray =
      if(constant == 0)
        terms.map(_.strRepForFunctionAsArray).mkString("(", "+", ")")
      else
        terms.map(_.strRepForFunctionAsArray).mkString(s"(${constant}+", "+", ")")

    override def derivative: Either[Double, Term] = {
      val dterms = terms.map(_.derivative)
      // Constant results of the products are summed into the new constant. This sum's own constant
      // is dropped, since its derivative is 0.
      val unboxedDouble = dterms.collect({ case Left(x) => x}).sum
      val newTerms = dterms.collect({case Right(x: Multiplication) => x})
      Right(Summation(unboxedDouble, newTerms, maxNum))
    }

    def subtract(sum: Summation) = metrics.timer("Summation.subtract").time {
      Summation(constant-sum.constant,
        terms ++ sum.terms.map(x => Multiplication(-x.constant, x.terms, x.symbols, x.maxNum)),
        maxNum)
    }

    def add(sum: Summation) = metrics.timer("Summation.add(Summation)").time {
      Summation(constant + sum.constant, terms ++ sum.terms, Math.max(maxNum, sum.maxNum))
    }

    def add(mult: Multiplication) = metrics.timer("Summation.add(Multiplication)").time {
      Summation(constant, terms :+ mult, maxNum)
    }

    def multiply(const: Double, symbol: Symbol) = {
      Multiplication(const, Seq(this), Seq(symbol), Math.max(maxNum, symbol.maxNum))
    }

    override def contains(symbol: Symbol): Boolean = {
      terms.exists(_.contains(symbol))
    }

    override def simplify: Summation = {
      // Flattens one level. Nested sums with no products fold into the constant, and products with
      // constant 0 are dropped. The result always has maxNum 0.
      val (consts, nonConsts) = terms.map(_.simplify).partition(_.terms.isEmpty)
      val sumsConst = consts.map(_.constant).sum
      val summedSums = if(nonConsts.nonEmpty)
        Some(Summation(
          nonConsts.map(_.constant).sum,
          nonConsts.flatMap(_.terms).filter(_.constant != 0),
          0))
      else
        None
      Summation(summedSums.map(_.constant).getOrElse(0.0)+constant+sumsConst,
        summedSums.map(_.terms).getOrElse(Seq.empty), 0)
    }
  }
  /**
   * A Multiplication class for multiplying expressions in the multinomial polynomial
   *
   * @param constant A constant term for the expression. Multiplication identity is 1
   * @param terms A list of summations which are multiplied
   */
  case class Multiplication(constant: Double,
                            terms: Seq[Summation],
                            symbols: Seq[Symbol],
                            maxNum: Int) extends Term {

    def strRep =
      if(terms.isEmpty && symbols.isEmpty)
        constant.toString
      else if(constant == 1)
        (symbols ++ terms).map(_.strRep).mkString(" * ")
      else
        (symbols ++ terms).map(_.strRep).mkString(s"${constant} * ", " * ", "")

    def strRepForFunctionAsArray =
      if(terms.isEmpty && symbols.isEmpty)
        constant.toString
      else if(constant == 1)
        (symbols ++ terms).map(_.strRepForFunctionAsArray).mkString(s"*")
      else
        (symbols ++ terms).map(_.strRepForFunctionAsArray).mkString(s"${constant}*", "*", "")

    override def derivative: Either[Probability, Term] = {
      val dterms = terms.map(_.derivative)
      // The product of an empty collection is 1, so with no constant sub-derivatives the constant
      // is kept unchanged.
      val unboxedDouble = dterms.collect({ case Left(x) => x}).product
      val newTerms = dterms.collect({case Right(x: Summation) => x})
      Right(Multiplication(constant * unboxedDouble, newTerms, symbols, maxNum))
    }

    def multiply(mult: Multiplication) = {
      Multiplication(constant * mult.constant,
        terms ++ mult.terms,
        symbols ++ mult.symbols,
        Math.max(maxNum, mult.maxNum))
    }

    override def contains(symbol: Symbol): Boolean = {
      terms.exists(_.contains(symbol)) || symbols.contains(symbol)
    }

    override def simplify: Summation = {
      // With no nested sums, this product is wrapped as the single term of a sum with constant 0.
      if(terms.isEmpty) {
        Summation(0, Seq(this), 0)
      } else {
        // The nested sums are multiplied out one after another, starting from this product's
        // constant and symbols: (a + A) * (b + B) gives a*b + b*A + a*B + A*B.
        val simps = terms.map(_.simplify)
        val multipliedSums = if (simps.nonEmpty) {
          Some(simps.foldLeft(if (symbols.isEmpty) Summation(constant, Seq.empty, 0) else Summation(0, Seq(Multiplication(constant, Seq.empty, symbols, 0)), 0)) {
            (a, s) => Summation(a.constant * s.constant,
              (a.terms.map(m => Multiplication(m.constant * s.constant, Seq.empty, m.symbols, 0)) ++
                s.terms.map(m => Multiplication(a.constant * m.constant, Seq.empty, m.symbols, 0)) ++
                a.terms.flatMap(x => s.terms.map(y => Multiplication(x.constant * y.constant, Seq.empty, x.symbols ++ y.symbols, 0))))
                .filter(_.constant != 0), 0)
          })
        } else
          None
        Summation(multipliedSums.map(_.constant).getOrElse(0.0), multipliedSums.map(_.terms).getOrElse(Seq.empty), 0)
      }
    }
  }

  val posSymPrepare = metrics.timer("persona.polynomials.posSymPrepare")
  val posSymExecute = metrics.timer("persona.polynomials.posSymExecute")
  val negSymPrepare = metrics.timer("persona.polynomials.negSymPrepare")
  val negSymExecute = metrics.timer("persona.polynomials.negSymExecute")

  def execute(onPositive: Summation, onNegative: Summation, symbols: Set[Symbol], eventScores: Map[ColHead, Map[Datum, Scores_2]],
              usedColIndices: IndexedSeq[(Int, ColHead)], unusedCols: IndexedSeq[ColHead])
             (row: Array[Datum]): (Probability, Probability) = {

    // One SymbolSet serves both sums. It is prepared from the same row before each evaluation.
    val symbolSet = new SymbolSet(eventScores, symbols)

    val probInPos = execute(onPositive, symbolSet, eventScores, usedColIndices, unusedCols, posSymPrepare, posSymExecute)(row)

    val probInNeg = execute(onNegative, symbolSet, eventScores, usedColIndices, unusedCols, negSymPrepare, negSymExecute)(row)

    (probInPos, probInNeg)
  }

  def execute(term: Summation, symbolSet: SymbolSet, eventScores: Map[ColHead, Map[Datum, Scores_2]],
              usedColIndices: IndexedSeq[(Int, ColHead)], unusedCols: IndexedSeq[ColHead],
              prepareTimer: Timer, executeTimer: Timer)
             (row: Array[Datum]): Probability = {
    prepareTimer.time {
      symbolSet.prepareFast(
        usedColIndices.map { case (idx, colHead) =>
          (colHead,
            row(idx),
            eventScores(colHead)(row(idx)).probability)
        },
        unusedCols
      )
    }
    executeTimer.time {
      execute(term)
    }
  }

  def execute(term: Term): Probability = term match {
    // Yields NaN if probability was never assigned.
    case s@Symbol(num, column, datum, maxNum) => s.probability
    case s@Summation(constant, terms, maxNum) => terms.foldLeft(constant)(
      (a, b) => a + execute(b)
    )
    // Multiplies the constant by every nested sum and then by every symbol.
    case m@Multiplication(constant, terms, symbols, maxNum) =>
      symbols.foldLeft(terms.foldLeft(constant)(
        (a, b) => a * execute(b)
      ))((a,b) => a * execute(b))
  }

  def execute(term: Term, eventProbabilties: Array[Double]): Probability = term match {
    // Indexes the array by num itself, not num-1, so the array must be longer than the largest num
    // reached.
    case s@Symbol(num, column, datum, maxNum) => eventProbabilties(num)
    case s@Summation(constant, terms, maxNum) => terms.foldLeft(constant)(
      (a, b) => a + execute(b, eventProbabilties)
    )
    case m@Multiplication(constant, terms, symbols, maxNum) =>
      symbols.foldLeft(terms.foldLeft(constant)(
        (a, b) => a * execute(b, eventProbabilties)
      ))((a,b) => a * execute(b, eventProbabilties))
  }


}
