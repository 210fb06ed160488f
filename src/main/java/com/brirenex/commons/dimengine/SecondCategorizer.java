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

/**
 * Categorizes date-time values by the time of day to the second, dropping the date.
 */
public class SecondCategorizer extends AbstractDateTimeCategorizer {
	
	/**
	 * Buckets.
	 *
	 * @param date the date
	 * @param tz the tz
	 * @return the date
	 */
	public static Date bucket(Date date, TimeZone tz) {

	
		// A null field value yields a null bucket rather than an exception.
		if (date == null) return null;
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(date);
		return doBucket(cal);
	}
	
	/**
	 * Clears the date part and the milliseconds, keeping hours, minutes and seconds.
	 *
	 * @param cal the cal
	 * @return the date
	 */
	private static Date doBucket(Calendar cal) {

		// Clears the date fields of the caller's Calendar in place, so the same time of day on
		// different dates lands in one bucket.
		cal.set(Calendar.YEAR, 0);
		// Months are zero indexed
		cal.set(Calendar.MONTH, 0);
		// Days are one indexed
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.dimengine.AbstractDateTimeCategorizer#getBucketValue(java.util.Calendar)
	 */
	@Override
	public Object getBucketValue(Calendar cal) {

		return doBucket(cal);
	}
	
	/**
	 * Minus a seconds worth of milliseconds from the date.
	 *
	 * @param date the date
	 * @return the base local
	 */
	@Override
	protected BaseLocal dateMinusUnit(BaseLocal date) {
		
		LocalDateTime localDateTime = (LocalDateTime) date;
		return localDateTime.minusSeconds(1);
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.dimengine.JRBucketSupportingObject#getJRBucketExpression(java.lang.String)
	 */
	@Override
	public String getJRBucketExpression(String dataFieldName) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.brirenex.commons.dimengine.JRBucketSupportingObject#getJRHeaderExpression(java.lang.String)
	 */
	@Override
	public String getJRHeaderExpression(String groupMemberName) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.brirenex.commons.dimengine.JRBucketSupportingObject#getJRAdapter(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public JRCategorizerAdapter getJRAdapter(String fieldName, String fieldObjectType, String groupName) {
		return new MyAdapter(fieldName, groupName);
	}
	
	protected class MyAdapter implements JRCategorizerAdapter {
		
		private String fieldName;
		private String groupName;
		
		public MyAdapter(String fieldName, String groupName) {
			this.fieldName = fieldName;
			this.groupName = groupName;
		}
		
		@Override
		public String getBucketExpression() {
			// The generated report expression calls bucket() by class name, so bucket must stay
			// public static taking (Date, TimeZone).
			return SecondCategorizer.class.getName() + ".bucket($F{" + fieldName + "}, $P{REPORT_TIME_ZONE})";
		}
		
		@Override
		public String getBucketExpressionClass() {
			return Date.class.getName();
		}
		
		@Override
		public String getHeaderExpression() {
			return "$V{" + groupName + "}";
		}
		
		@Override
		public String getHeaderExpressionClass() {
			return Date.class.getName();
		}
	}

	/**
	 * Moves the value to 1970-01-01 and truncates it to the second.
	 *
	 * @param value the value
	 * @return the start
	 */
	@Override
	public Object getStart(Object value) {
		
		LocalDateTime time = new LocalDateTime(value);
		// Pinning every value to 1970-01-01 makes time of day alone decide equality between
		// starts.
		time = time.withDate(1970, 1, 1);
		return time.withMillisOfSecond(0);
	}

	/**
	 * Returns the last millisecond of this second.
	 *
	 * @param value the value
	 * @return the end
	 */
	@Override
	public Object getEnd(Object value) {

		// Example: 08:15:30.250 on any date gives 1970-01-01T08:15:30.000 to 08:15:30.999.
		return ((LocalDateTime) getStart(value)).plusSeconds(1).minusMillis(1);
	}

	/**
	 * Converts the value into a java.sql.Timestamp.
	 *
	 * @param value the value
	 * @return the range end value
	 */
	@Override
	protected Object getRangeEndValue(Object value) {

		if (value == null) return null;
		// toDateTime() uses the default zone to turn the local time back into epoch millis.
		return new Timestamp(((LocalDateTime) value).toDateTime().getMillis());
	}

	/**
	 * Whether the end of one member is adjacent to the start of the next.
	 *
	 * @param dm1end the dm1end
	 * @param dm2start the dm2start
	 * @return true, if successful
	 */
	@Override
	protected boolean areAdjacentValues(Object dm1end, Object dm2start) {

		return ((LocalDateTime) dm1end).plusMillis(1).equals(dm2start);
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.dimengine.SqlGroupingProducer#getGroupByExpression(com.brirenex.commons.dataset.expr.ExpressionFactory, java.lang.String)
	 */
	@Override
	public String getGroupByExpression(ExpressionFactory factory, String column) {
		
		// Key = hour*3600 + minute*60 + second, the seconds since midnight, from 0 to 86,399. For
		// example, 08:15:30 gives 28,800 + 900 + 30 = 29,730.
		Operator func2 = factory.getFunction("hour");
		func2.addOperand(factory.createVariable(column, null));
		Operator func3 = factory.getArithmeticOperator("multiply");
		func3.addOperand(func2);
		func3.addOperand(factory.getLiteral(new Integer(60 * 60), ObjectType.INTEGER));
		func3.setParen(true);
		
		Operator func4 = factory.getFunction("minute");
		func4.addOperand(factory.createVariable(column, null));
		Operator func5 = factory.getArithmeticOperator("multiply");
		func5.addOperand(func4);
		func5.addOperand(factory.getLiteral(new Integer(60), ObjectType.INTEGER));
		func5.setParen(true);
		
		Operator func6 = factory.getFunction("second");
		func6.addOperand(factory.createVariable(column, null));
		
		Operator func7 = factory.getArithmeticOperator("add");
		func7.addOperand(func3);
		func7.addOperand(func5);
		func7.addOperand(func6);
		func7.setParen(true);
		System.out.println("Minute Categorizer = " + func7.toString());
		
		return func7.toString();
	}
	
}
