/*
 * Parses an expression string and, when it is a function call whose Java type is String, wraps it
 * in a cast function chosen by a target data type name, so the result reads as that type. The
 * evaluator must be set before wrapFunction is called. A non-function expression, a function of
 * another Java type, and any exception during parsing all yield null rather than a thrown error.
 */
package com.brirenex.commons.semantic.rule.expression;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpressionFunctionWrapper {
	private final Log log =  LogFactory.getLog(ExpressionFunctionWrapper.class);
	
	/**
	 * Maps a data type name to the cast function used to wrap an expression; in the constructor
	 * each key maps to itself.
	 */
	private final Map<String, String> function2DataType;
	private ExpressionEvaluator expressionEvaluator;

	public ExpressionFunctionWrapper() {
		function2DataType = new HashMap<String, String>();
		function2DataType.put("Integer", "Integer");
		function2DataType.put("Decimal", "Decimal");
		function2DataType.put("Boolean", "Boolean");
		function2DataType.put("Time", "Time");
		function2DataType.put("Timestamp", "Timestamp");
		function2DataType.put("Date","Date");
	}

	public Expression wrapFunction(String value, String dataType) {
		try {
			Expression expression = expressionEvaluator.parseExpression(value);
			if (expression != null
					&& expression.getExpressionType().equals(
							Expression.ExpressionType.FUNCTION)) {
				String javaType = expression.getJavaType();
				if (!javaType.equals(String.class.getName())) {
					return null;
				}
				// A data type with no cast function leaves the String-typed function unwrapped.
				// Otherwise the original text is reparsed inside the cast, so dataType "Date" and
				// value v give the text Date(v).
				String castFunc = function2DataType.get(dataType);
				if (castFunc == null) {
					return expression;
				}
				return expressionEvaluator.parseExpression(castFunc + "(" + value
						+ ")");
			}
		} catch (Exception e) {
			log.error("Exception while parsing expression", e);
			return null;
		}
		return null;
	}

	/**
	 * Checks the cast function names, which are the map values, not the data type keys.
	 */
	public Boolean containsFunction(String name) {
		return function2DataType.values().contains(name);
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}
}
