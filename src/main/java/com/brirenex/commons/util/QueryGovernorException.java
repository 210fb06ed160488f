package com.brirenex.commons.util;

import com.brirenex.jasperserver.api.JSException;

/**
 * the purpose of this class is to support the getMessage() contract from
 * JSException to localize the error message. The signature of the ctor in that
 * case can have no args which is a problem subclassing.
 * 
 *
 */
public class QueryGovernorException extends JSException {

	public QueryGovernorException() {
		super("");
	}
	
	/**
	 * Returns a key built from the concrete class name, for example
	 * jsexception.QueryExecutionTimeoutException.
	 */
	public String getMessage() {
		return "jsexception." + this.getClass().getSimpleName();
	}
	
	public int getRowsLimitReached() {
		return ((Integer)getArgs()[0]).intValue();
	}

}
