/*
 * Signals that a query ran past its time limit, storing the limit in seconds as the only exception
 * argument.
 */
package com.brirenex.commons.util;

public class QueryExecutionTimeoutException extends QueryGovernorException {
	
	public QueryExecutionTimeoutException(String message, int secondsElapsed) {
		setArgs(new Object[] {new Integer(secondsElapsed)});
	}
	
	public int getSecondsElapsed() {
		return ((Integer)getArgs()[0]).intValue();
	}
}
