/*
 * Truncates date values to whole days and supplies the day-level pieces a date categorizer needs:
 * bucket values, day stepping, filter literals, report expressions and a group-by key. The static
 * bucket entry point and getBucketValue both go through doBucket, which zeroes the time fields of
 * a Calendar. Day ranges travel as Joda LocalDate values from getStart and getEnd. The
 * legacy-literal methods widen them to the first and last millisecond of that day for timestamp
 * and date columns.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.base.BaseLocal;

public class DayCategorizer extends AbstractDateTimeCategorizer {
	
    /**
     * Returns null for a null date; otherwise it returns the instant of midnight that starts the
     * date's day in tz. The report expression built by MyAdapter calls this method by class name
     * with the report time zone, so its name and parameters must stay as they are.
     */
    public static Date bucket(Date date, TimeZone tz){
        if (date == null){
            return null;
        }else{
            Calendar cal = Calendar.getInstance(tz);
            cal.setTime(date);
            return doBucket(cal);
        }
    }
    
    /**
     * Sets the fields on the calendar passed in, so the caller's calendar is left at midnight as
     * well; for example 14:35:20.123 becomes 00:00:00.000 on the same day in the calendar's zone.
     */
    private static Date doBucket(Calendar cal){
        cal.set(Calendar.HOUR_OF_DAY, 0);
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
        LocalDate localDate = (LocalDate) date;
        return localDate.minusDays(1);
    }


    protected Expression getExpressionForValueInBucket(Expression fieldVar,
            Date value, ExpressionEvaluator eval) {
		// return field = start of the bucket's day (default time zone)
		long timeMillis = value.getTime();
		// The day and its start are both taken in the JVM default zone, not a report zone, and the
		// literal compared against the field is a Joda DateTime.
		DateTime startOfDay = (new LocalDate(timeMillis)).toDateTimeAtStartOfDay(DateTimeZone.forTimeZone(TimeZone.getDefault()));
		Expression rhs = eval.getLiteral(startOfDay);
		return eval.getOperator("equals", new Expression[]{fieldVar, rhs});
	}

	@Override
	public String getJRBucketExpression(String fieldName) {
        return null;


    }

	@Override
	public String getJRHeaderExpression(String fieldName) {
        return null;
    }
	
	public JRCategorizerAdapter getJRAdapter(String fieldName, String fieldType, String groupName){
		return new MyAdapter(fieldName, groupName);
	}
	
	protected class MyAdapter implements JRCategorizerAdapter{
		private String fieldName;
		private String groupName;
		public MyAdapter(String fieldName, String groupName){
			this.fieldName = fieldName;
			this.groupName = groupName;
		}
		
		public String getBucketExpression() {
			// For a field named orderDate this yields DayCategorizer's full class name followed by
			// .bucket($F{orderDate}, $P{REPORT_TIME_ZONE}), so report rows group by their day in
			// the report's time zone.
			return DayCategorizer.class.getName() + ".bucket($F{" + fieldName + "}, $P{REPORT_TIME_ZONE})";
		}

		public String getBucketExpressionClass() {
			return Date.class.getName();
		}

		public String getHeaderExpression() {
			return "$V{" + groupName + "}";
		}

		public String getHeaderExpressionClass() {
			return Date.class.getName();
		}
	}

	/**
	 * Start and end of a day bucket are the same LocalDate; the legacy-literal methods below turn
	 * it into concrete instants.
	 */
	@Override
	public Object getEnd(Object value) {
		return new LocalDate(value);
	}

	@Override
	public Object getStart(Object value) {
		return new LocalDate(value);
	}

	@Override
	public Object updateLegacyStartTimeLiterals(ObjectType objectType, Object startTime) {
		if (startTime instanceof LocalDate) {
			LocalDate localStartTime = (LocalDate) startTime;
			DateTime atStartOfDay = localStartTime.toDateTimeAtStartOfDay();
			// A TIMESTAMP column gets a java.sql.Timestamp at local midnight and a DATE column
			// gets the Joda DateTime itself; any other type, or a value that is not a LocalDate,
			// comes back unchanged.
			if (objectType == ObjectType.TIMESTAMP) {
				long localMillis = atStartOfDay.getMillis();
				return new java.sql.Timestamp(localMillis);
			}
			else if (objectType == ObjectType.DATE) {
				return atStartOfDay;
			}
		}
		return startTime;
	}

	@Override
	public Object updateLegacyEndTimeLiterals(ObjectType objectType, Object endTime) {

		if (endTime instanceof LocalDate) {
			LocalDate localEndTime = (LocalDate) endTime;
			// Goal is to find the millisecond time for the last millisecond on that day (in local time):
			// find the start time of the next day and then subtract 1
			LocalDate localEndTimePlusDay = localEndTime.plusDays(1);
			Date localDatePlusOne = localEndTimePlusDay.toDate();
			long lastMilliOfDay = localDatePlusOne.getTime() - 1;

			if (objectType == ObjectType.TIMESTAMP) {
				return new java.sql.Timestamp(lastMilliOfDay);
			}
			else if (objectType == ObjectType.DATE) {
				return new java.util.Date(lastMilliOfDay);
			}
		}
		return endTime;
	}

	@Override
	public String getGroupByExpression(ExpressionFactory factory, String fieldName) {
		// Encodes each calendar day as one integer, year*372 + month*31 + day, so rows group by
		// day without a date-truncation function; with month at most 12 and day at most 31 the
		// values stay distinct, and for example month 3 day 15 adds 93 + 15 = 108 to the year
		// term.
		Operator year = factory.getFunction("year");
		year.addOperand(factory.createVariable(fieldName, null));
		
		Operator yearTerm = factory.getArithmeticOperator("multiply");
		yearTerm.addOperand(year);
		yearTerm.addOperand(factory.getLiteral(new Integer(372), ObjectType.INTEGER));
		yearTerm.setParen(true);
		
		Operator month = factory.getFunction("month");
		month.addOperand(factory.createVariable(fieldName, null));
		
		Operator monthTerm = factory.getArithmeticOperator("multiply");
		monthTerm.addOperand(month);
		monthTerm.addOperand(factory.getLiteral(new Integer(31), ObjectType.INTEGER));
		monthTerm.setParen(true);
		
		Operator day = factory.getFunction("day");
		day.addOperand(factory.createVariable(fieldName, null));
		
		Operator sum = factory.getArithmeticOperator("add");
		sum.addOperand(yearTerm);
		sum.addOperand(monthTerm);
		sum.addOperand(day);
		sum.setParen(true);
		
		return sum.toString();
	}
}
