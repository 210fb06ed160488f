/*
 * Converts a query failure for too many rows into a show-only error message.
 */
package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.war.action.UIExceptionProcessor;

import javax.annotation.Resource;

public class TooManyRowsUIExceptionProcessor implements UIExceptionProcessor<QueryExecutionTooManyRowsException> {

	public static final String EXCEPTION_KEY = "jsexception.QueryExecutionTooManyRowsException";
	
	@Resource
	private SemanticLayerFactory semanticLayerFactory;
	
	public JSShowOnlyErrorMessage getUIException(QueryExecutionTooManyRowsException e) {
		// The message gets one argument, the maximum result-set rows, read from the semantic layer
		// config on each call.
		return new JSShowOnlyErrorMessage(EXCEPTION_KEY, new Object[]{semanticLayerFactory.getConfig().getMaxResultSetRows()});
	}
	
}
