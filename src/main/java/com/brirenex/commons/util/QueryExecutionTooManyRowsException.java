/*
 * Signals that a result went over its row cap, storing the limit as the only exception argument.
 */
package com.brirenex.commons.util;

public class QueryExecutionTooManyRowsException extends QueryGovernorException {
	
	public QueryExecutionTooManyRowsException(int rowsLimitReached) {
		setArgs(new Object[] {new Integer(rowsLimitReached)});
	}

	public int getRowsLimitReached() {
		return ((Integer)getArgs()[0]).intValue();
	}

}
