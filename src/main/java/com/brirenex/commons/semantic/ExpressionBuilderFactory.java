/*
 * Maps a runtime value, or a class name, to an ExpressionBuilder that renders such values as
 * expression text. getExpressionBuilder tests the value's type in a fixed order and hands Class
 * values to getExpressionBuilderForClass, which compares names exactly. Each builder getter builds
 * its own object, and the date-time variants differ only in the parse method name their
 * constructor() override appends and in the pattern they pass. The factory holds no state.
 */
package com.brirenex.commons.semantic;

import java.io.Serializable;

/**
 * Picks a builder by value or class name. Each getter returns a new builder, since builders
 * accumulate text in their expression buffer.
 */
public class ExpressionBuilderFactory implements Serializable {

	public ExpressionBuilderFactory() {
	}
	
	/**
	 * Only exact class names match. Subclasses and any other name fall back to the object builder,
	 * and a null name gets the null builder.
	 */
	public ExpressionBuilder getExpressionBuilderForClass(String className) {
		if (className == null) {
			return this.getNullExpressionBuilder();
		}
		else if ("java.util.Collection".equals(className)) {
			return this.getCollectionExpressionBuilder();
		}
		else if ("java.lang.String".equals(className)) {
			return this.getStringExpressionBuilder();
		}
		else if ("java.util.Date".equals(className)) {
			return this.getDateExpressionBuilder();
		}
		else if ("java.sql.Date".equals(className)) {
			return this.getSQLDateExpressionBuilder();
		}
		else if ("net.sf.jasperreports.types.date.DateRange".equals(className)) {
			return this.getDateRangeExpressionBuilder();
		}
		else if ("net.sf.jasperreports.types.date.TimestampRange".equals(className)) {
			return this.getTimestampRangeExpressionBuilder();
		}
		else if ("java.sql.Timestamp".equals(className)) {
			return this.getTimestampExpressionBuilder();
		}
		else if ("java.sql.Time".equals(className)) {
			return this.getTimeExpressionBuilder();
		}
		else {
			return getObjectExpressionBuilder();
		}
	}
	
	/**
	 * Instance tests, unlike the name match, accept subclasses. Example: an ArrayList value
	 * reaches the collection builder, while ArrayList.class reaches the object builder.
	 */
	public ExpressionBuilder getExpressionBuilder(Object value) {
		if (value == null) {
			return this.getNullExpressionBuilder();
		}
		else if (value instanceof java.lang.Class) {
			// A Class value is dispatched by its name, as in getExpressionBuilderForClass.
			return this.getExpressionBuilderForClass(((Class<?>)value).getName());
		}
		else if (value instanceof java.util.Collection) {
			return this.getCollectionExpressionBuilder();
		}
		else if (value instanceof java.lang.String) {
			return this.getStringExpressionBuilder();
		}
		else if (value instanceof java.sql.Date) {
			return this.getSQLDateExpressionBuilder();
		}
		else if (value instanceof java.sql.Timestamp) {
			return this.getTimestampExpressionBuilder();
		}
		else if (value instanceof java.sql.Time) {
			return this.getTimeExpressionBuilder();
		}
		else if (value instanceof java.util.Date) {
			return this.getDateExpressionBuilder();
		}
		else if (value instanceof net.sf.jasperreports.types.date.TimestampRange) {
			return this.getTimestampRangeExpressionBuilder();
		}
		else if (value instanceof net.sf.jasperreports.types.date.DateRange) {
			return this.getDateRangeExpressionBuilder();
		}
		else {
			return getObjectExpressionBuilder();
		}
	}

	public ExpressionBuilder getNullExpressionBuilder() {
		// Ignores its argument and always yields the literal text "null".
		return new ExpressionBuilder() {
			@Override
			public String getExpression(Object value) {
				return "null";
			}			
		};
	}

	public ExpressionBuilder getStringExpressionBuilder() {
		return new StringExpressionBuilder();
	}

	public ExpressionBuilder getObjectExpressionBuilder() {
		return new ObjectExpressionBuilder();
	}

	/**
	 * The collection builder receives this factory rather than a fresh one.
	 */
	public ExpressionBuilder getCollectionExpressionBuilder() {
		return new CollectionExpressionBuilder(this);
	}

	public ExpressionBuilder getDateExpressionBuilder() {
		// The anonymous subclass only supplies the parse method name through constructor(); the
		// date formatting comes from the no-argument DateTimeExpressionBuilder constructor.
		ExpressionBuilder builder = new DateTimeExpressionBuilder() {
			@Override
			protected void constructor() {
				expression.append("com.brirenex.jasperserver.war.util.DateTimeUtil.parseDate");
			}
		};
		return builder;
	}

	public ExpressionBuilder getSQLDateExpressionBuilder() {
		ExpressionBuilder builder = new DateTimeExpressionBuilder() {
			@Override
			protected void constructor() {
				expression.append("com.brirenex.jasperserver.war.util.DateTimeUtil.parseSQLDate");
			}
		};
		return builder;
	}

	public ExpressionBuilder getDateRangeExpressionBuilder() {
		// Range patterns differ only in time of day. Example: "2020-01-31" here versus "2020-01-31
		// 13:05:00" for timestamp ranges.
		return new DateRangeExpressionBuilder(java.util.Date.class, "yyyy-MM-dd");
	}

	/**
	 * The Timestamp class literal becomes the last argument of the emitted
	 * DateRangeFactory.getInstance call, where the plain range builder passes java.util.Date.class
	 * instead.
	 */
	public ExpressionBuilder getTimestampRangeExpressionBuilder() {
		return new DateRangeExpressionBuilder(java.sql.Timestamp.class, "yyyy-MM-dd HH:mm:ss");
	}

	public ExpressionBuilder getTimestampExpressionBuilder() {
		String pattern = "yyyy-MM-dd HH:mm:ss";
		
		// The pattern matches the one used for timestamp ranges, so a Timestamp and a
		// TimestampRange start date render with the same text layout.
		ExpressionBuilder builder = new DateTimeExpressionBuilder(null, pattern) {
			@Override
			protected void constructor() {
				expression.append("com.brirenex.jasperserver.war.util.DateTimeUtil.parseTimestamp");
			}
		};
		return builder;
	}

	public ExpressionBuilder getTimeExpressionBuilder() {
		// Only a time-of-day pattern is passed. Example: a value at 13:05:00 renders as "13:05:00"
		// with no date part.
		ExpressionBuilder builder = new DateTimeExpressionBuilder("HH:mm:ss") {
			@Override
			protected void constructor() {
				expression.append("com.brirenex.jasperserver.war.util.DateTimeUtil.parseTime");
			}
		};
		return builder;
	}

}
