package com.brirenex.commons.semantic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes a call of a date parsing method (given by the subclass in constructor()) on the value
 * formatted with the pattern. With a time zone argument (the two-argument constructor; a null
 * time zone means the default one) the value is formatted in that zone and the call also gets
 * the zone.
 */
public abstract class DateTimeExpressionBuilder extends ExpressionBuilder {

	private final String pattern;
	private final boolean withTimeZone;
	private final TimeZone timeZone;

	public DateTimeExpressionBuilder() {
		this("yyyy-MM-dd");
	}

	public DateTimeExpressionBuilder(String pattern) {
		this.pattern = pattern;
		this.withTimeZone = false;
		this.timeZone = null;
	}

	public DateTimeExpressionBuilder(TimeZone timeZone, String pattern) {
		this.pattern = pattern;
		this.withTimeZone = true;
		this.timeZone = timeZone;
	}

	protected abstract void constructor();

	@Override
	protected void check(Object value) {
		super.check(value);
		if (!(value instanceof Date) && !(value instanceof String)) {
			throw new IllegalArgumentException("Class " + value.getClass().getName() + " not supported.");
		}
	}

	@Override
	protected void buildExpression(Object value) {
		constructor();
		openParenthesis();
		beginQuote();
		if (value instanceof Date) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			if (timeZone != null) {
				format.setTimeZone(timeZone);
			}
			expression.append(format.format((Date) value));
		} else {
			expression.append(value);
		}
		endQuote();
		if (withTimeZone) {
			separator();
			if (timeZone == null) {
				expression.append("java.util.TimeZone.getDefault()");
			} else {
				expression.append("java.util.TimeZone.getTimeZone(\"").append(timeZone.getID()).append("\")");
			}
		}
		closeParenthesis();
	}
}
