/*
 * Groups dates by calendar year, so the bucket value is just the year, for example 2024. It also
 * gives the first and last moment of a year, report expressions that call the static bucket and
 * label methods by class name, and a query group-by expression. The generated strings name bucket
 * and label directly, so those static signatures must stay in step with them.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.Operator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.base.BaseLocal;

public class YearCategorizer extends AbstractDateTimeCategorizer {
	
	public static Integer bucket(Date date) {
		// A null date gives a null bucket, and label below also returns null for a null bucket,
		// where the month and quarter labels return "".
		if (date == null) return null;
		
		// Calendar.getInstance uses the JVM's default time zone, so the year of an instant close
		// to New Year depends on that zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		
		return doBucket( cal );
	}
	
	public static String label(Integer bucketValue) {
		if (bucketValue == null) return null;
		
		return String.valueOf(bucketValue);
	}
	
	private static Integer doBucket(Calendar cal) {
		return new Integer(cal.get(Calendar.YEAR));
	}
	
	public Object getBucketValue(Calendar c) {
		return doBucket(c);
	}

	protected BaseLocal dateMinusUnit(BaseLocal date) {
		BaseLocal localDate;
		if (date instanceof LocalDateTime) {
			localDate = (LocalDateTime)date;
			return ((LocalDateTime)localDate).minusYears(1);
		} else {
			localDate = (LocalDate)date;
			return ((LocalDate)localDate).minusYears(1);
		}
	}

	public Object getStart(Object value){
		BaseLocal date; 
		if (value instanceof Timestamp) {
			date = new LocalDateTime(value);
			// For timestamps the result starts from LocalDateTime(0L) and sets year, month, day,
			// hour and minute. Seconds and millis keep that starting value rather than being set
			// here.
			return new LocalDateTime(0L).withYear(((LocalDateTime)date).getYear()).withMonthOfYear(1).withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
		} else {
			date = new LocalDate(value);
			return ((LocalDate)date).withMonthOfYear(1).withDayOfMonth(1);
		}
	}
	
	public Object getEnd(Object value) {
		if (value instanceof Timestamp) {
			// The end is one millisecond before the next year starts, for example
			// 2024-12-31T23:59:59.999. For plain dates it is the last day, 2024-12-31.
			return  ((LocalDateTime)getStart(value)).plusYears(1).minusMillis(1);
		} else {
			return  ((LocalDate)getStart(value)).plusYears(1).minusDays(1);
		}
	}
	
	public String getJRBucketExpression( String fieldName) {
		// getClass() puts the runtime class name into the expression, so a subclass produces its
		// own name. The static bucket still resolves through that name to the inherited method.
		return this.getClass().getName() + ".bucket($F{" + fieldName + "})";
	}

	public String getJRHeaderExpression( String fieldName) {
		return this.getClass().getName() + ".label($V{" + fieldName + "})";
	}

	public String getGroupByExpression(ExpressionFactory expFactory,
			String fieldName) {
		Operator year = expFactory.getFunction("year");
		year.addOperand(expFactory.createVariable(fieldName, null));
		return year.toString();
	}

}
