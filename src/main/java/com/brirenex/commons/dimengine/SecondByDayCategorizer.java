package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.LocalDateTime;
import org.joda.time.base.BaseLocal;

/******************************************************************************
 * Categorizes date-time values by the second, keeping the date.
 * 
 */
public class SecondByDayCategorizer extends AbstractDateTimeCategorizer {
	
	/**
	 * Bucket.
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
	
	private static Date doBucket(Calendar cal) {

		// Changes the caller's Calendar in place; getBucketValue passes its argument straight
		// through.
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
	 * Subtracts a seconds worth of time from the given date.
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
			// public static taking (Date, TimeZone). The zone comes from the REPORT_TIME_ZONE
			// parameter.
			return SecondByDayCategorizer.class.getName() + ".bucket($F{" + fieldName + "}, $P{REPORT_TIME_ZONE})";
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
	 * Returns this time truncated to the nearest second.
	 *
	 * @param value the value
	 * @return the start
	 */
	@Override
	public Object getStart(Object value) {
		
		// Joda path: the value's local fields are kept and only the milliseconds are dropped.
		LocalDateTime time = new LocalDateTime(value);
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

		// Example: 12:34:56.789 gives a start of 12:34:56.000 and an end of 12:34:56.999.
		return ((LocalDateTime) getStart(value)).plusSeconds(1).minusMillis(1);
	}

	/**
	 * Get range end value.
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
		
		// Key = year*32,140,800 + month*2,678,400 + day*86,400 + hour*3,600 + minute*60 + second,
		// treating every month as 31 days. Each unit's step exceeds the most the lower units can
		// add, so keys are distinct per second and rise with time. Dec 31 23:59:59 adds 34,905,599
		// to its year term, and Jan 1 00:00:00 of the next year adds 34,905,600. Keys of present-day
		// years pass the 32-bit integer range, so the year step is written as a decimal
		// (32140800.0), which the database multiplies without overflow.
		Operator func2 = factory.getFunction("year");
		func2.addOperand(factory.createVariable(column, null));
		Operator func3 = factory.getArithmeticOperator("multiply");
		func3.addOperand(func2);
		func3.addOperand(factory.getLiteral(new BigDecimal(86400 * 372).setScale(1), ObjectType.DECIMAL));
		func3.setParen(true);
		
		Operator func4 = factory.getFunction("month");
		func4.addOperand(factory.createVariable(column, null));
		Operator func5 = factory.getArithmeticOperator("multiply");
		func5.addOperand(func4);
		func5.addOperand(factory.getLiteral(new Integer(86400 * 31), ObjectType.INTEGER));
		func5.setParen(true);
		
		Operator func6 = factory.getFunction("day");
		func6.addOperand(factory.createVariable(column, null));
		Operator func7 = factory.getArithmeticOperator("multiply");
		func7.addOperand(func6);
		func7.addOperand(factory.getLiteral(new Integer(86400), ObjectType.INTEGER));
		func7.setParen(true);
		
		Operator func8 = factory.getFunction("hour");
		func8.addOperand(factory.createVariable(column, null));
		Operator func9 = factory.getArithmeticOperator("multiply");
		func9.addOperand(func8);
		func9.addOperand(factory.getLiteral(new Integer(3600), ObjectType.INTEGER));
		func9.setParen(true);
		
		Operator func10 = factory.getFunction("minute");
		func10.addOperand(factory.createVariable(column, null));
		Operator func11 = factory.getArithmeticOperator("multiply");
		func11.addOperand(func10);
		func11.addOperand(factory.getLiteral(new Integer(60), ObjectType.INTEGER));
		func11.setParen(true);
		
		Operator func12 = factory.getFunction("second");
		func12.addOperand(factory.createVariable(column, null));
		
		Operator func13 = factory.getArithmeticOperator("add");
		func13.addOperand(func3);
		func13.addOperand(func5);
		func13.addOperand(func7);
		func13.addOperand(func9);
		func13.addOperand(func11);
		func13.addOperand(func12);
		func13.setParen(true);
		System.out.println("Second By Day Categorizer = " + func13.toString());
		
		return func13.toString();
	}
	
}
