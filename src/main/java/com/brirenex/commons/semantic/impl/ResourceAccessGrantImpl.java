/*
 * Keeps a grant's row filter as raw text plus two flags, and parses the text only on request
 * through the caller's evaluator. Each call to getParsedExpression parses the text again, and
 * nothing is cached. A parse failure surfaces as a JSException that names the grant id and the
 * filter text.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.JSException;

/**
 * A row-level grant: for the principals it matches, rows of the resource are filtered by the
 * filter expression (DomEL).
 */
public class ResourceAccessGrantImpl extends AccessGrantImpl implements ResourceAccessGrant {
	private String filterExpression;
	private boolean orMultipleExpressions;
	private boolean forceJoin;

	@EasyXML.MapToElement
	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	/**
	 * Null when there is no filter expression.
	 */
	public Expression getParsedExpression(ExpressionEvaluator evaluator) {
		// Text made only of whitespace counts as no filter, so "   " returns null and never
		// reaches the parser.
		if (filterExpression == null || filterExpression.trim().length() == 0) {
			return null;
		}
		try {
			return evaluator.parseExpression(filterExpression);
		} catch (Exception e) {
			// Every exception from the parser, checked or unchecked, is wrapped here, so the
			// caller always learns which grant's filter could not be parsed.
			throw new JSException("cannot parse the filter of access grant " + getId() + ": " + filterExpression, e);
		}
	}

	@EasyXML.MapToAttribute
	public boolean isOrMultipleExpressions() {
		return orMultipleExpressions;
	}

	public void setOrMultipleExpressions(boolean orMultipleExpressions) {
		this.orMultipleExpressions = orMultipleExpressions;
	}

	@EasyXML.MapToAttribute
	public boolean isForceJoin() {
		return forceJoin;
	}

	public void setForceJoin(boolean forceJoin) {
		this.forceJoin = forceJoin;
	}
}
