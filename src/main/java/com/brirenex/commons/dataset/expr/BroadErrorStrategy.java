/*
 * ANTLR error strategy that turns syntax errors into an unchecked DomELParsingException instead of
 * recovering, so parsing stops at the first problem found. Missing tokens, unwanted tokens and an
 * unclosed '(' at end of input become typed exceptions that carry the expression string given to
 * the constructor. recover also throws, so the parser never resynchronises.
 */
package com.brirenex.commons.dataset.expr;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.IntervalSet;

public class BroadErrorStrategy extends DefaultErrorStrategy {
  private String expressionString; 

  public BroadErrorStrategy(String expressionString) {
      this.expressionString = expressionString;
  }
  @Override
  public void reportError(Parser recognizer, RecognitionException e)
  {
      // An exception that is already a parsing exception is rethrown unchanged, so its type and
      // detail are kept.
      if(e instanceof DomELParsingException) {
          throw e;
      }

      // Example: 'NULL(' starts the failed alternative at '(' and hits EOF, which is reported as a
      // MISSING ")".
      if(e instanceof NoViableAltException ) {
          Token startToken = ((NoViableAltException) e).getStartToken();
          // this case will happen, for example, on 'NULL( ' expression
          // in case of missing closing parentheses, the offending token
          // will be -1 (EOF) and start token will be '('
          if("(".equals(startToken.getText())
                  && e.getOffendingToken() != null
                  && e.getOffendingToken().getType() == Token.EOF) {

              throw new DomELParsingException(DomELParsingException.Type.MISSING, ")").setExpressionString(expressionString);
          }
      }

    // Every other recognition error becomes GENERIC and wraps the ANTLR exception, without setting
    // the expression string.
    throw new DomELParsingException(DomELParsingException.Type.GENERIC, e);
  }
  @Override
  public void recover(Parser recognizer, RecognitionException e)
  {
    throw new DomELParsingException();
  }
  @Override
  protected void reportMissingToken(Parser recognizer)
  {
    // Reports the expected symbol and the token actually found.
    throw new DomELParsingException(DomELParsingException.Type.MISSING,
				    missingSymbol(recognizer), 
				    getTokenErrorDisplay(recognizer.getCurrentToken())
            ).setExpressionString(expressionString);
  }
  @Override
  protected void reportUnwantedToken(Parser recognizer) {
    String tokenName = getTokenErrorDisplay(recognizer.getCurrentToken());
    throw new DomELParsingException(DomELParsingException.Type.EXTRA_CHARS, tokenName).setExpressionString(expressionString);
  }

  /**
   * Takes the lowest-numbered expected token type, so when several tokens could fit only one is
   * named; EOF is spelled out, and other types come from the parser's token name table.
   */
  private String missingSymbol(Parser recognizer) {
    IntervalSet expecting = getExpectedTokens(recognizer);
    int expectedTokenType = expecting.getMinElement(); // get any element
    String tokenText;
    if ( expectedTokenType== Token.EOF ) tokenText = "EOF";
    else {
      tokenText = recognizer.getTokenNames()[expectedTokenType];
    }
    return tokenText;
  }
}
