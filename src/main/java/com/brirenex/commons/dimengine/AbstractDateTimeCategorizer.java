/*
 * Base for categorizers that bucket date and time values. A Date is copied into a clone of a
 * shared Calendar and passed to the subclass's Calendar-based getBucketValue. Joda LocalDate range
 * ends become a DateTime at start of day, and LocalDateTime range ends become a Timestamp. Two
 * ranges are adjacent when the first end plus one millisecond, or plus one day for dates, equals
 * the next start. Subclasses also supply report-engine bucket and header expressions, wrapped by
 * an adapter that declares Integer buckets and String headers, and a group-by expression.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.base.BaseLocal;

public abstract class AbstractDateTimeCategorizer extends BucketExpressionCategorizer {

	public static final String YEAR = "year";
	public static final String YEAR_QUARTER = "year_quarter";
	public static final String QUARTER = "quarter";
	public static final String YEAR_MONTH = "year_month";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	private Calendar cal = Calendar.getInstance();
	
	public Object getBucketValue(Object value) {
		Date date = (Date) value;
		if (date == null){
			return null;
		}
		// Cloning leaves the shared template Calendar untouched between calls while keeping its
		// zone and locale settings.
		Calendar newCal = (Calendar)cal.clone();
		newCal.setTime(date);
		return getBucketValue(newCal);
	}
	
	public abstract Object getBucketValue(Calendar cal);
	
	protected abstract BaseLocal dateMinusUnit(BaseLocal date);
	
	@Override
	protected Object getRangeEndValue(Object value) {
		if (value == null){
			return null;
		}
		
		if (value instanceof LocalDate) {
			return ((LocalDate) value).toDateTimeAtStartOfDay();	
		} else if (value instanceof LocalDateTime) {
			return new Timestamp(((LocalDateTime)value).toDateTime().getMillis());
		}
		return value;
	}

	@Override
	protected boolean areAdjacentValues(Object dm1end, Object dm2start) {
		if (dm1end instanceof LocalDateTime) {
			return ((LocalDateTime) dm1end).plusMillis(1).equals(dm2start);
		}
		// Any end value that is not a LocalDateTime is cast to LocalDate, so day N is adjacent to
		// day N+1.
		return ((LocalDate)dm1end).plusDays(1).equals(dm2start);
	}
	
	public JRCategorizerAdapter getJRAdapter(String fieldName,String fieldType,String groupName) {
		return new MyAdapter(fieldName,fieldType,groupName);
	}
	
	public abstract String getJRBucketExpression(String fieldName);

	public abstract String getJRHeaderExpression(String groupName);
	
	public abstract String getGroupByExpression(ExpressionFactory ef,String fieldName);
	
	protected class MyAdapter implements JRCategorizerAdapter {
		
		private String fieldName;
		private String fieldType;
		private String groupName;
		
		public MyAdapter(String fieldName,String fieldType,String groupName) {
			this.fieldName = fieldName;
			this.fieldType = fieldType;
			this.groupName = groupName;
		}

		public String getBucketExpression() {
			return getJRBucketExpression(fieldName);
		}

		public String getBucketExpressionClass() {
			return "java.lang.Integer";
		}

		public String getHeaderExpression() {
			return getJRHeaderExpression(groupName);
		}

		public String getHeaderExpressionClass() {
			return "java.lang.String";
		}
		
	}

}
