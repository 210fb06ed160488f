/*
 * Turns a String, Date or DateRange into Java source text for a call to a date range factory. The
 * call gets the quoted value, the target date class and, for a Date only, the default time zone.
 * check must accept the value before buildExpression writes it.
 */
package com.brirenex.commons.semantic;

import com.brirenex.jasperserver.api.common.util.rd.DateRangeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.jasperreports.types.date.DateRange;

public class DateRangeExpressionBuilder extends ExpressionBuilder {

	private String pattern;
	private Class<? extends Date> dateClass;
	
	public DateRangeExpressionBuilder(Class<? extends Date> dateClass, String pattern) {
		this.pattern = pattern;
		this.dateClass = dateClass;
	}
	
	@Override
	protected void check(Object value) {
		super.check(value);

		// Any other type is rejected here, after the base check has run.
		if (!(value instanceof String) && 
				!(value instanceof Date) &&
				!(value instanceof DateRange)) {
			throw new IllegalArgumentException("Class " + value.getClass().getName() + " not supported.");
		}
	}
	
	@Override
	protected void buildExpression(Object value) {
		expression.append("com.brirenex.jasperserver.api.common.util.rd.DateRangeFactory.getInstance");
		openParenthesis();
		value(value);
		applyValueClass();
		
		closeParenthesis();
	}

	/**
	 * A range that has an expression is written as that expression. Otherwise the method calls
	 * itself with the range's start, so it takes the Date branch.
	 */
	private void value(Object value) {
		if (value instanceof DateRange) {
			String expr = DateRangeUtil.getExpression((DateRange) value);
			if (expr != null) {
				applyValue(expr);
			} else {
				value((((DateRange)value).getStart()));
			}
		} else if (value instanceof Date) {
			// Only Date values add the extra argument TimeZone.getDefault(); String and range
			// inputs produce a call with two arguments.
			applyValue(getFormatter().format(value));
			applyTimeZone();
		} else {
			applyValue((String)value);
		}
	}

	private void applyValue(String value) {
		beginQuote();
		expression.append(value);
		endQuote();
	}

	private void applyValueClass() {
		separator();
		expression.append(dateClass.getName()).append(".class");
	}

	private void applyTimeZone() {
		separator();
		expression.append("java.util.TimeZone.getDefault");
		openParenthesis();
		closeParenthesis();
	}

	/**
	 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
	 * threads.
	 */
	private DateFormat getFormatter() {
		return new SimpleDateFormat(pattern);
	}

}
