/*
 * Groups dates by month using one integer: year*12 plus the zero-based Calendar month. For
 * example, March 2024 gives 24288 + 2 = 24290. label reverses this: 24290 % 12 = 2 picks the third
 * month name for the locale, and 24290 / 12 = 2024, giving "March 2024" in English.
 * getGroupByExpression builds the same number in the query language, and getStart/getEnd bound the
 * month.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;

import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.base.BaseLocal;

public class YearMonthCategorizer extends AbstractDateTimeCategorizer {
	
	public static Integer bucket(Date date) {
		if (date == null) return null;
		
		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		
		return doBucket( cal );
	}
	
	public static String label(Integer bucket, Locale locale) {
		// A null bucket gives an empty label rather than null.
		if (bucket == null) return "";
		
		// For non-negative buckets the remainder is 0 to 11, so it indexes one of the first twelve
		// entries of the getMonths array.
		return new DateFormatSymbols(locale).getMonths()[bucket % 12] + " " + (bucket / 12);
		
	}
	
	private static Integer doBucket(Calendar cal) {
		return new Integer((12 * cal.get(Calendar.YEAR)) + cal.get(Calendar.MONTH));
	}
	
	public Object getBucketValue(Calendar c) {
		// This null guard matches the one in the static bucket, so a null Calendar gives a null
		// bucket instead of an exception.
		if (c == null) return null;
		return doBucket(c);
	}

	protected BaseLocal dateMinusUnit(BaseLocal date) {
		BaseLocal localDate;
		if (date instanceof LocalDateTime) {
			localDate = (LocalDateTime)date;
			return ((LocalDateTime)localDate).minusMonths(1);
		} else {
			localDate = (LocalDate)date;
			return ((LocalDate)localDate).minusMonths(1);
		}
	}

	public Object getStart(Object value){
		BaseLocal date; 
		if (value instanceof Timestamp) {
			date = new LocalDateTime(value);
			// The value's own month of year is kept, so 2024-03-17T10:30 becomes 2024-03-01T00:00.
			return new LocalDateTime(0L).withYear(((LocalDateTime)date).getYear()).withMonthOfYear(((LocalDateTime)date).getMonthOfYear()).withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
		} else {
			date = new LocalDate(value);
			return ((LocalDate)date).withDayOfMonth(1);
		}
	}
	
	public Object getEnd(Object value) {
		if (value instanceof Timestamp) {
			// plusMonths copes with months of different lengths, so a March value ends at
			// 2024-03-31T23:59:59.999.
			return  ((LocalDateTime)getStart(value)).plusMonths(1).minusMillis(1);
		} else {
			return  ((LocalDate)getStart(value)).plusMonths(1).minusDays(1);
		}
	}

	
	public String getJRBucketExpression( String fieldName) {
		return this.getClass().getName() + ".bucket($F{" + fieldName + "})";
	}

	public String getJRHeaderExpression( String fieldName) {
		// The report locale parameter is passed through so the month names follow the report's
		// locale.
		return this.getClass().getName() + ".label($V{" + fieldName + "}, $P{REPORT_LOCALE} )";
	}

	// Builds the expression ((YEAR*12 + MONTH) + -1)
	public String getGroupByExpression(ExpressionFactory expFactory,
			String fieldName) {
		Operator year = expFactory.getFunction("year");
		year.addOperand(expFactory.createVariable(fieldName, null));
		Operator mult = expFactory.getArithmeticOperator("multiply");
		mult.addOperand(year);
		mult.addOperand(expFactory.getLiteral(new Integer(12), ObjectType.INTEGER));
		mult.setParen(true);
		Operator month = expFactory.getFunction("month");
		month.addOperand(expFactory.createVariable(fieldName, null));
		Operator add = expFactory.getArithmeticOperator("add");
		add.addOperand(mult);
		add.addOperand(month);
		add.setParen(true);
		// MONTH is one-based here, so step back one to match the zero-based Calendar month.
		Operator shift = expFactory.getArithmeticOperator("add");
		shift.addOperand(add);
		shift.addOperand(expFactory.getLiteral(new Integer(-1), ObjectType.INTEGER));
		shift.setParen(true);
		// Trace for March 2024: 2024*12 + 3 = 24291, then adding -1 gives 24290, the same value
		// bucket computes.
		return shift.toString();
	}
}
