package com.brirenex.commons.dataset.expr;

/**
 * Limits the functions an evaluator's parser accepts; a function it refuses fails the parse with
 * DomELParsingException UNDEFINED_FUNCTIONS.
 */
public interface FunctionFilter {
	boolean accept(String functionName);
}
