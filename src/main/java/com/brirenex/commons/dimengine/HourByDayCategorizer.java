/*
 * Groups date-time values into one bucket per clock hour of a particular day: year, month, day and
 * hour are kept, while minutes, seconds and milliseconds are dropped. The same rule is applied in
 * three ways. The static bucket method and getBucketValue truncate a Calendar. getStart and getEnd
 * give the Joda range of the hour that contains a value. getGroupByExpression builds a query
 * expression that yields one number per hour. MyAdapter produces report expressions that call
 * bucket with the report time zone, so report grouping follows the same truncation.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.LocalDateTime;
import org.joda.time.base.BaseLocal;

public class HourByDayCategorizer extends AbstractDateTimeCategorizer {

	public HourByDayCategorizer() {
		super();
	}

	/**
	 * Truncation happens in the given zone, so one instant can land in different hour buckets
	 * under different zones; a null date yields null.
	 */
	public static Date bucket(Date date, TimeZone tz){
		if(date == null) return null;
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(date);
		return doBucket(cal);
	}

	/**
	 * Mutates the Calendar it is given rather than a copy, so a Calendar passed to getBucketValue
	 * is changed too; e.g. 14:37:12.345 becomes 14:00:00.000 on the same day.
	 */
	private static Date doBucket(Calendar cal) {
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
		// The cast throws ClassCastException for any BaseLocal that is not a LocalDateTime.
		LocalDateTime localDateTime = (LocalDateTime) date;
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

	/**
	 * fieldType is ignored; the adapter needs only the field and group names.
	 */
	@Override
	public JRCategorizerAdapter getJRAdapter(String fieldName, String fieldType, String groupName) {
		return new MyAdapter(fieldName, groupName);
	}
	
	/**
	 * Inner class that holds only the two names and builds report expression text, where $F{...}
	 * is the field, $P{REPORT_TIME_ZONE} the report zone and $V{...} the group variable.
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
			// The generated call names the static bucket method by fully qualified class name, so
			// moving or renaming this class, or changing bucket's parameters, breaks the generated
			// expression.
			return HourByDayCategorizer.class.getName() + ".bucket($F{" + fieldName + "}, $P{REPORT_TIME_ZONE})";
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
		// Joda converts the incoming value using the default time zone.
		LocalDateTime time = new LocalDateTime(value);
		return time.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
	}

	@Override
	public Object getEnd(Object value) {
		// A value at 14:37:12.345 gives start 14:00:00.000 and end 14:59:59.999, so consecutive
		// hour ranges neither overlap nor leave a gap.
		return ((LocalDateTime) getStart(value)).plusHours(1).minusMillis(1);
	}
	@Override
	protected Object getRangeEndValue(Object value) {
		if(value == null) return null;
		// Converts back to a SQL Timestamp through the default time zone; null passes through as
		// null.
		return new Timestamp(((LocalDateTime) value).toDateTime().getMillis());
	}

	@Override
	protected boolean areAdjacentValues(Object dm1end, Object dm2start) {
		// True when the first range ends exactly one millisecond before the second starts, e.g.
		// end 14:59:59.999 and start 15:00:00.000; this also holds across midnight because the
		// date is kept.
		return ((LocalDateTime) dm1end).plusMillis(1).equals(dm2start);
	}

	@Override
	public String getGroupByExpression(ExpressionFactory factory, String fieldName) {
		Operator year = factory.getFunction("year");
		year.addOperand(factory.createVariable(fieldName, null));
		
		Operator yearTimes = factory.getArithmeticOperator("multiply");
		yearTimes.addOperand(year);
		yearTimes.addOperand(factory.getLiteral(new Integer(535680), ObjectType.INTEGER));
		yearTimes.setParen(true);
		
		Operator month = factory.getFunction("month");
		month.addOperand(factory.createVariable(fieldName, null));
		
		Operator monthTimes = factory.getArithmeticOperator("multiply");
		monthTimes.addOperand(month);
		monthTimes.addOperand(factory.getLiteral(new Integer(44640), ObjectType.INTEGER));
		monthTimes.setParen(true);
		
		Operator day = factory.getFunction("day");
		day.addOperand(factory.createVariable(fieldName, null));
		
		Operator dayTimes = factory.getArithmeticOperator("multiply");
		dayTimes.addOperand(day);
		dayTimes.addOperand(factory.getLiteral(new Integer(1440), ObjectType.INTEGER));
		dayTimes.setParen(true);

		Operator hours = factory.getFunction("hour");
		hours.addOperand(factory.createVariable(fieldName, null));
		
		// The key is year*535680 + month*44640 + day*1440 + hour, with hour below 1440; e.g. year
		// 2020, month 3, day 5, hour 14 gives 1082073600 + 133920 + 7200 + 14 = 1082214734.
		Operator sumtotal = factory.getArithmeticOperator("add");
		sumtotal.addOperand(yearTimes);
		sumtotal.addOperand(monthTimes);
		sumtotal.addOperand(dayTimes);
		sumtotal.addOperand(hours);
		sumtotal.setParen(true);
		System.out.println("Hour By Day Categorizer = " + sumtotal.toString());
		return sumtotal.toString();
	}

}
