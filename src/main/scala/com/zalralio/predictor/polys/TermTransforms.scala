/*
 * Rewrites symbolic expressions made of symbols, sums of products, and products of symbols and
 * nested sums: it merges like products, takes partial derivatives, substitutes terms or numbers
 * for symbols, and folds symbols with known probabilities into constants. Sums hold only products,
 * so each rewrite wraps bare symbols as 1*symbol products and unwraps results that come down to a
 * lone symbol, product, sum or number. Derivatives and reductions return Left for a plain number
 * and Right for a term that still holds symbols. When the symbol occurs in more than one factor of
 * a product, the product's derivative goes through productRule, and collapseLikeTerms can merge
 * the copies it produces.
 */
package com.zalralio.predictor.polys

import com.zalralio.predictor.{Probability, Term}

object TermTransforms {

  def collapseLikeTerms(term: Term.Summation): Term.Summation = {
    // Grouping by how often each symbol occurs ignores their order, so 2*x*y and 3*y*x share a
    // group and add up to 5*x*y, while x*x and x do not; products also group by their nested sums.
    val collectedTerms = term.terms.groupBy(m => (m.symbols.groupBy(identity).mapValues(_.size), m.terms))
    // Each group keeps its first member's symbols and nested sums and takes the summed constant.
    // Groups that cancel to 0 are dropped, and the result's maxNum is set to 0.
    Term.Summation(term.constant, collectedTerms.map(group => Term.Multiplication(group._2.map(_.constant).sum, group._2.head.terms, group._2.head.symbols, 0)).toSeq.filter(term => term.constant != 0), 0)
  }

  /**
   * A different symbol comes back unchanged as Right rather than as 0, so the product derivative
   * keeps it as a factor. The sum and product overloads check contains before they reach a symbol
   * that plays no part.
   */
  def partialDerivative(term: Term.Symbol, on: Term.Symbol): Either[Probability, Term] = term match {
    case t if (on == t) => Left(1.0)
    case _ => Right(term)
  }

  /**
   * Sums the derivatives of the products. Numeric results and the constants of nested sums are
   * added into one constant, and the products of nested sums are flattened into this sum. Example:
   * d/dx of 3 + 2*x + 5*y drops 3 and 5*y; 2*x gives Left(2.0), and with no products or symbols
   * left the result is Left(2.0).
   */
  def partialDerivative(term: Term.Summation, on: Term.Symbol): Either[Probability, Term] = Term.metrics.timer("partialDerivative(Summation)").time {

    // A product without the symbol is constant in it, so its derivative is 0 and it is dropped.
    val derivedTerms = term.terms.filter(_.contains(on)).map(term => partialDerivative(term, on))
    val consts = derivedTerms.collect({ case Left(a) => a })
    val stillTerms = derivedTerms.collect({ case x: Right[_, _] => x.b })
    // A product can differentiate to a sum, whose constant and products join this sum's.
    val sums = stillTerms.collect({ case x: Term.Summation => x })
    val mults = stillTerms.collect({ case x: Term.Multiplication => x }) ++ sums.flatMap(_.terms)
    val symbols = stillTerms.collect({ case x: Term.Symbol => x })
    val newConst = consts.sum + sums.map(_.constant).sum

    // With no products left, a lone symbol with a zero constant is returned as itself, and no
    // symbols at all gives the number. Otherwise each symbol becomes a 1*symbol product.
    if (mults.isEmpty) {
      if (newConst == 0.0 && symbols.length == 1)
        Right(symbols.head)
      else if (symbols.isEmpty)
        Left(newConst)
      else
        Right(Term.Summation(newConst, symbols.map(symbol => Term.Multiplication(1.0, Nil, Seq(symbol), term.maxNum)), term.maxNum))
    }
    else if (mults.length == 1 && symbols.isEmpty && newConst == 0.0)
      Right(mults.head)
    else
      Right(Term.Summation(newConst, mults ++ symbols.map(symbol => Term.Multiplication(1.0, Nil, Seq(symbol), term.maxNum)), term.maxNum))

  }

  /**
   * When the symbol sits in exactly one factor, only that factor is differentiated and the rest
   * are kept. A repeated symbol, or the symbol in several factors, goes to productRule. Example:
   * 3*x*y on x gives constant 3 and remaining symbol y, so the result is the product 3*y.
   */
  def partialDerivative(term: Term.Multiplication, on: Term.Symbol): Either[Probability, Term] =
    if (!term.contains(on)) Left(0.0)
    else if (term.symbols.count(_ == on) + term.terms.count(_.contains(on)) > 1) productRule(term, on)
    else Term.metrics.timer("partialDerivative(Multiplication)").time {

    // symbols, sums, or multiplications; a nested sum without the symbol stays as a factor
    val derivedTerms = term.terms.map(term => if (term.contains(on)) partialDerivative(term, on) else Right(term))
    val termsNowConsts = derivedTerms.collect({ case Left(a) => a })
    val termsStillTerms = derivedTerms.collect({ case x: Right[_, _] => x.b })
    val termsNowSums = termsStillTerms.collect({ case x: Term.Summation => x })
    val termsNowMults = termsStillTerms.collect({ case x: Term.Multiplication => x })
    val termsNowSymbols = termsStillTerms.collect({ case x: Term.Symbol => x })

    // The one occurrence of the symbol differentiates to Left(1.0). The other symbols come back as
    // themselves and stay as factors.
    val derivedSymbols = term.symbols.map(term => partialDerivative(term, on))
    val symbolsNowConst = derivedSymbols.collect({ case Left(a) => a })
    val symbolsStillSymbols = derivedSymbols.collect({ case x: Right[_, _] => x.b.asInstanceOf[Term.Symbol] })

    val newSymbols = termsNowSymbols ++ symbolsStillSymbols
    // The product of an empty list is 1.0, so if nothing turned numeric the constant stays
    // term.constant.
    val newConst: Double = term.constant * termsNowConsts.product * symbolsNowConst.product

    if (newConst == 0)
      Left(0.0)
    else {
      // Products coming from the differentiated sum are merged into one product, so that their
      // constant, sums and symbols join this one's.
      val consolidatedMults = termsNowMults
        .foldLeft(Term.Multiplication(1.0, Nil, Nil, term.maxNum))((a, b) => a.multiply(b))

      // A bare number comes back as Left. With constant 1, a single product or sum with nothing
      // beside it comes back unwrapped.
      if (termsNowMults.isEmpty && termsNowSums.isEmpty && newSymbols.isEmpty)
        Left(newConst)
      else if (newConst == 1.0 && termsNowMults.length == 1 && termsNowSums.isEmpty && newSymbols.isEmpty)
        Right(termsNowMults.head)
      else if (newConst == 1.0 && termsNowMults.isEmpty && termsNowSums.length == 1 && newSymbols.isEmpty)
        Right(termsNowSums.head)
      else if (newConst == 1.0 && termsNowMults.isEmpty && newSymbols.length == 1)
        Right(newSymbols.head)
      else
        Right(Term.Multiplication(newConst * consolidatedMults.constant, termsNowSums ++ consolidatedMults.terms, newSymbols ++ consolidatedMults.symbols, term.maxNum))
    }

  }

  /**
   * Where the symbol stands in more than one factor: one product for each such factor, that factor
   * differentiated and the others kept.
   */
  private def productRule(term: Term.Multiplication, on: Term.Symbol): Either[Probability, Term] = {
    // Removing one occurrence of the symbol gives its derivative, 1, times the rest. Example:
    // 2*x*x gives two products, 2*x and 2*x, in a zero-constant sum, which collapseLikeTerms
    // merges to 4*x.
    val bySymbol = term.symbols.indices.filter(term.symbols(_) == on)
      .map(i => Term.Multiplication(term.constant, term.terms, term.symbols.patch(i, Nil, 1), term.maxNum))
    // A nested sum that holds the symbol is replaced by its derivative as a sum, and a numeric
    // derivative becomes a sum holding only that constant.
    val bySum = term.terms.indices.filter(term.terms(_).contains(on)).map(i => Term.Multiplication(term.constant,
      term.terms.updated(i, partialDerivative(term.terms(i), on).fold(Term.Summation(_, Nil, term.maxNum), _.toSum)), term.symbols, term.maxNum))
    // Each copy keeps its other factors unchanged, and nothing here is simplified or merged.
    Right(Term.Summation(0.0, bySymbol ++ bySum, term.maxNum))
  }

  def replace(term: Term, transforms: Map[Term.Symbol, Term]): Term = Term.metrics.timer("replace").time {

    // The result's maxNum is raised to the largest maxNum among the replacement terms. An empty
    // map makes max throw.
    val transformsMaxNum = transforms.map(trans => trans._2.maxNum).max
    term match {
      case x: Term.Symbol => replace(x, transforms, transformsMaxNum)
      case x: Term.Summation => replace(x, transforms, transformsMaxNum)
      case x: Term.Multiplication => replace(x, transforms, transformsMaxNum)
    }
  }

  private def replace(term: Term.Symbol, transforms: Map[Term.Symbol, Term], transformsMaxNum: Int): Term = {
    // Symbols with no entry in the map are kept.
    transforms.getOrElse(term, term)
  }

  private def replace(term: Term.Summation, transforms: Map[Term.Symbol, Term], transformsMaxNum: Int): Term.Summation = {
    val replacedTerms = term.terms.map(term => replace(term, transforms, transformsMaxNum))
    Term.Summation(term.constant, replacedTerms, Math.max(term.maxNum, transformsMaxNum))
  }

  /**
   * Replacing a symbol by a sum makes that sum a factor without expanding it: x*y with x mapped to
   * a+b becomes (a+b)*y. Replacements that are products are multiplied together, and their
   * constant, sums and symbols are merged into this product.
   */
  private def replace(term: Term.Multiplication, transforms: Map[Term.Symbol, Term], transformsMaxNum: Int): Term.Multiplication = {
    val replacedSumms = term.terms.map(term => replace(term, transforms, transformsMaxNum))
    val symbolsToReplace = transforms.keySet

    val newTerms = term.symbols.map(term => transforms.getOrElse(term, term))
    // Prepending inside foldRight keeps each group in the order of the original symbols.
    val (symbolsRemaining: Seq[Term.Symbol], newSumms: Seq[Term.Summation], newMults: Seq[Term.Multiplication]) = newTerms.foldRight((List[Term.Symbol](), List[Term.Summation](), List[Term.Multiplication]())) {
      case (symbol, (syms, sums, muls)) => symbol match {
        case sym: Term.Symbol => (sym :: syms, sums, muls)
        case sum: Term.Summation => (syms, sum :: sums, muls)
        case mul: Term.Multiplication => (syms, sums, mul :: muls)
      }
    }

    val consolidatedMult = newMults
      .foldLeft(Term.Multiplication(1.0, Nil, Nil, 0))((a, b) => a.multiply(b))

    Term.Multiplication(consolidatedMult.constant * term.constant, replacedSumms ++ newSumms ++ consolidatedMult.terms, symbolsRemaining ++ consolidatedMult.symbols, Math.max(term.maxNum, transformsMaxNum))

  }

  def replaceWithConst(term: Term, transforms: Map[Term.Symbol, Double]): Term = Term.metrics.timer("replaceWithConst").time {
    term match {
      case x: Term.Symbol => ???
      case x: Term.Summation => replaceWithConstSummation(x, transforms)
      case x: Term.Multiplication => replaceWithConst(x, transforms)
    }
  }

  /**
   * Products that end up with no sums or symbols become plain numbers added into the constant, and
   * products whose constant became 0 are dropped. Example: 1 + 2*x + 3*y with x = 0.5 gives 2 +
   * 3*y.
   */
  def replaceWithConstSummation(term: Term.Summation, transforms: Map[Term.Symbol, Double]): Term.Summation = {
    val transMults = term.terms.map(term => replaceWithConst(term, transforms))
    val (consts, complexTerms) = transMults.partition(term => term.terms.isEmpty && term.symbols.isEmpty)
    val newConst = consts.map(_.constant).sum + term.constant
    val nonZero = complexTerms.filter(_.constant != 0)
    Term.Summation(newConst, nonZero, term.maxNum)
  }

  /**
   * Known symbols are multiplied into the constant, and nested sums left with no products count as
   * their constant. A zero constant returns an empty product of 0, which the sum overload counts
   * as a number and adds as 0.
   */
  private def replaceWithConst(term: Term.Multiplication, transforms: Map[Term.Symbol, Double]): Term.Multiplication = {
    val mappedSymbols = term.symbols.filter(transforms.contains).map(transforms)
    val remainingSymbols = term.symbols.filter(!transforms.contains(_))

    val transSums = term.terms.map(term => replaceWithConstSummation(term, transforms))
    val (constTerms, complexTerms) = transSums.partition(term => term.terms.isEmpty)

    val newConst = mappedSymbols.foldLeft(term.constant)(_ * _) * constTerms.map(_.constant).product
    if (newConst == 0)
      Term.Multiplication(0.0, Nil, Nil, term.maxNum)
    else
      Term.Multiplication(newConst, complexTerms, remainingSymbols, term.maxNum)
  }

  /**
   * Left carries the value once every symbol has a known probability. Right keeps whatever still
   * holds a symbol whose probability is NaN.
   */
  def reduce(term: Term): Either[Double, Term] = Term.metrics.timer("reduce").time {
    term match {
      case x: Term.Symbol => reduce(x)
      case x: Term.Summation => reduce(x)
      case x: Term.Multiplication => reduce(x)
    }
  }

  def reduce(term: Term.Symbol): Either[Double, Term.Symbol] = {
    // NaN marks a symbol whose probability is unknown, so the symbol stays symbolic.
    if (term.probability.isNaN())
      Right(term)
    else
      Left(term.probability)
  }

  /**
   * Each product reduces to a number, product, sum or bare symbol. Numbers are summed with the
   * constant, nested sums are flattened into this one, and bare symbols become 1*symbol products.
   */
  def reduce(term: Term.Summation): Either[Double, Term] = {
    val reducedTerms = term.terms.map(term => reduce(term))
    val (consts: Seq[Double],
    reducedMults: Seq[Term.Multiplication],
    reducedSums: Seq[Term.Summation],
    termsNowSymbols: Seq[Term.Symbol]) = reducedTerms.foldRight(List[Double](), List[Term.Multiplication](), List[Term.Summation](), List[Term.Symbol]())((reducedTerm, tuple) => reducedTerm match {
      // Prepending inside foldRight keeps each list in the order of the original products.
      case Left(constant) => (constant :: tuple._1, tuple._2, tuple._3, tuple._4)
      case Right(term: Term.Multiplication) => (tuple._1, term :: tuple._2, tuple._3, tuple._4)
      case Right(term: Term.Summation) => (tuple._1, tuple._2, term :: tuple._3, tuple._4)
      case Right(term: Term.Symbol) => (tuple._1, tuple._2, tuple._3, term :: tuple._4)
    })

    if (reducedMults.isEmpty && termsNowSymbols.isEmpty && reducedSums.isEmpty)
      Left(consts.sum + term.constant)
    else {
      val newConst = consts.sum + term.constant
      // With a zero constant, a single remaining symbol, product or sum is returned by itself.
      if (newConst == 0 && reducedMults.isEmpty && reducedSums.isEmpty && termsNowSymbols.length == 1)
        Right(termsNowSymbols.head)
      else if (newConst == 0 && reducedMults.length == 1 && reducedSums.isEmpty && termsNowSymbols.isEmpty)
        Right(reducedMults.head)
      else if (newConst == 0 && reducedMults.isEmpty && reducedSums.length == 1 && termsNowSymbols.isEmpty)
        Right(reducedSums.head)
      else if (reducedSums.nonEmpty)
        // The constants of nested sums add and their product lists join. Example: 1 + (2 + 3*z)
        // becomes 3 + 3*z.
        Right(reducedSums.foldLeft(Term.Summation(newConst, reducedMults ++ termsNowSymbols.map(t => Term.Multiplication(1.0, Nil, Seq(t), term.maxNum)), term.maxNum))((a,b) => Term.Summation(a.constant + b.constant, a.terms ++ b.terms, term.maxNum)))
      else
        Right(Term.Summation(newConst, reducedMults ++ termsNowSymbols.map(t => Term.Multiplication(1.0, Nil, Seq(t), term.maxNum)), term.maxNum))
    }

  }

  /**
   * Known values, nested sums that reduce to numbers and the constants of reduced products are all
   * multiplied into one constant. The sums and symbols of reduced products then join this
   * product's. Example: 2*x*y with x at 0.5 and y unknown gives constant 1.0 and returns y alone.
   */
  def reduce(term: Term.Multiplication): Either[Double, Term] = {

    val reducedTerms = term.terms.map(term => reduce(term))
    val (consts: Seq[Double],
    reducedMults: Seq[Term.Multiplication],
    reducedSums: Seq[Term.Summation],
    termsNowSymbols: Seq[Term.Symbol]) = reducedTerms.foldRight(List[Double](), List[Term.Multiplication](), List[Term.Summation](), List[Term.Symbol]())((reducedTerm, tuple) => reducedTerm match {
      case Left(constant) => (constant :: tuple._1, tuple._2, tuple._3, tuple._4)
      case Right(term: Term.Multiplication) => (tuple._1, term :: tuple._2, tuple._3, tuple._4)
      case Right(term: Term.Summation) => (tuple._1, tuple._2, term :: tuple._3, tuple._4)
      case Right(term: Term.Symbol) => (tuple._1, tuple._2, tuple._3, term :: tuple._4)
    })

    val reducedSymbols = term.symbols.map(term => reduce(term))
    val (symbolConsts, symbolsRemaining) = reducedSymbols.foldRight(List[Double](), List[Term.Symbol]())((reducedTerm, tuple) => reducedTerm match {
      case Left(constant) => (constant :: tuple._1, tuple._2)
      case Right(term: Term.Symbol) => (tuple._1, term :: tuple._2)
    })

    val newSymbols = symbolsRemaining ++ termsNowSymbols
    val newConst: Probability = (consts ++ symbolConsts ++ reducedMults.map(_.constant)).product * term.constant

    // A single zero factor makes the whole product 0, which is returned before any term is built.
    if (newConst == 0)
      Left(0.0)
    else if (reducedSums.nonEmpty || newSymbols.nonEmpty || reducedMults.nonEmpty) {
      if (newConst == 1 && reducedSums.isEmpty && reducedMults.isEmpty && newSymbols.length == 1)
        Right(newSymbols.head)
      else if (newConst == 1 && reducedSums.isEmpty && reducedMults.length == 1 && newSymbols.isEmpty)
        Right(reducedMults.head)
      else if (newConst == 1 && reducedSums.length == 1 && reducedMults.isEmpty && newSymbols.isEmpty)
        Right(reducedSums.head)
      else if (reducedSums.length == 1 && newSymbols.isEmpty && reducedMults.isEmpty)
        Right(Term.Summation(
          reducedSums.head.constant * newConst,
          reducedSums.head.terms.map(mul =>
            Term.Multiplication(mul.constant * newConst, mul.terms, mul.symbols, mul.maxNum)),
          term.maxNum))
      else
        Right(Term.Multiplication(newConst, reducedSums ++ reducedMults.flatMap(_.terms), newSymbols ++ reducedMults.flatMap(_.symbols), term.maxNum))
    }
    else
      // No factor still holds a symbol, so the product is returned as a number.
      Left(newConst)

  }

}
