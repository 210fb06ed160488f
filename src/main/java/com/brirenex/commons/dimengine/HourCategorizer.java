/*
 * Groups date-time values by hour of day alone, so the same hour on any date falls into one
 * bucket. The static bucket method and getBucketValue overwrite a Calendar's date and sub-hour
 * fields. getStart and getEnd pin a Joda value to 1970-01-01 and return its one-hour range.
 * getGroupByExpression groups by the query's hour function. MyAdapter emits report expressions
 * that call bucket with the report time zone.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.Operator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.LocalDateTime;
import org.joda.time.base.BaseLocal;

public class HourCategorizer extends AbstractDateTimeCategorizer {

	public HourCategorizer() {
		super();
	}

	public static Date bucket(Date date, TimeZone tz){
		if(date == null) return null;
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(date);
		return doBucket(cal);
	}

	/**
	 * Overwrites year, month and day as well as minutes and below, so any two instants with the
	 * same hour of day in the calendar's zone give equal Dates; the Calendar passed in is changed.
	 */
	private static Date doBucket(Calendar cal) {
		cal.set(Calendar.YEAR, 0);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	@Override
	public Object getBucketValue(Calendar cal) {
		return doBucket(cal);
	}

	@Override
	protected BaseLocal dateMinusUnit(BaseLocal date) {
		LocalDateTime localDateTime = (LocalDateTime) date;
		// The cast throws ClassCastException for any BaseLocal that is not a LocalDateTime.
		return localDateTime.minusHours(1);
	}

	@Override
	public String getJRBucketExpression(String fieldName) {
		return null;
	}

	@Override
	public String getJRHeaderExpression(String fieldName) {
		return null;
	}

	@Override
	public JRCategorizerAdapter getJRAdapter(String fieldName, String fieldType, String groupName) {
		return new MyAdapter(fieldName, groupName);
	}
	
	/**
	 * The bucket call in this adapter targets this class, so report groups break on hour of day
	 * only.
	 */
	protected class MyAdapter implements JRCategorizerAdapter {
		private String fieldName;
		private String groupName;
		public MyAdapter(String fieldName, String groupName) {
			this.fieldName = fieldName;
			this.groupName = groupName;
		}

		@Override
		public String getBucketExpression() {
			return HourCategorizer.class.getName() + ".bucket($F{" + fieldName + "}, $P{REPORT_TIME_ZONE})";
		}

		@Override
		public String getBucketExpressionClass() {
			return Date.class.getName();
		}

		@Override
		public String getHeaderExpression() {
			return "$V{" + this.groupName + "}";
		}
		
		@Override
		public String getHeaderExpressionClass() {
			return Date.class.getName();
		}
	}

	@Override
	public Object getStart(Object value) {
		LocalDateTime time = new LocalDateTime(value);
		// Pinning the date makes 2021-06-03 14:20 and 1999-01-01 14:55 both start at 1970-01-01
		// 14:00:00.000.
		time = time.withDate(1970, 1, 1);
		return time.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
	}

	@Override
	public Object getEnd(Object value) {
		// For that example the end is 1970-01-01 14:59:59.999.
		return ((LocalDateTime) getStart(value)).plusHours(1).minusMillis(1);
	}

	@Override
	protected Object getRangeEndValue(Object value) {
		if(value == null) return null;
		return new Timestamp(((LocalDateTime) value).toDateTime().getMillis());
	}
	/**
	 * The end of 23:00 on 1970-01-01 plus one millisecond lands on 1970-01-02, so it never equals a value pinned to
	 * 1970-01-01.
	 */
	@Override
	protected boolean areAdjacentValues(Object dm1end, Object dm2start) {
		return ((LocalDateTime) dm1end).plusMillis(1).equals(dm2start);
	}
	

	@Override
	public String getGroupByExpression(ExpressionFactory factory, String fieldName) {
		
		// Groups on the hour function of the field alone, matching the date-free buckets above.
		Operator hours = factory.getFunction("hour");
		hours.addOperand(factory.createVariable(fieldName, null));
		
		return hours.toString();
	}

}
