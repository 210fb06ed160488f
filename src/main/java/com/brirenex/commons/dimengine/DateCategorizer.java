/*
 * Sorts dates into period buckets for a dimension. An incoming Date is loaded into a reused
 * Calendar and handed to a subclass, which also supplies labels, group-by expressions and report
 * expressions. Bucket values are handled as Joda LocalDate when labelling, finding range ends and
 * checking adjacency. The inner adapter passes report field and group names to the subclass
 * expression builders.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;

public abstract class DateCategorizer extends BucketExpressionCategorizer {
	
 	public static final String YEAR = "year" ;
	public static final String YEAR_QUARTER = "year_quarter" ;
	public static final String QUARTER = "quarter" ;
	public static final String YEAR_MONTH = "year_month" ;
	public static final String MONTH = "month" ;
	public static final String DAY = "day" ;
 	
 	private String period ;
	/**
	 * One Calendar serves every call, so each getBucketValue call overwrites the date left by the
	 * previous one.
	 */
	private Calendar cal = Calendar.getInstance() ;
 	
		
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}

	
	
	// -------------------------------------------------------------------------------------------------
	// Categorizer methods
	
	public Object getBucketValue(Object value) {
		Date date = (Date) value;
		if (date == null)
			return null;
		// The subclass overload reads the period parts from this shared calendar, so the date must
		// be set before delegating.
		cal.setTime(date) ;
		return getBucketValue(cal) ;
	}
 	public abstract Object getBucketValue(Calendar calendar) ;

	
	public String getLabel(Object value, DimensionMember.Formatter formatter) {
		LocalDate date = (LocalDate) value;
		// A null value gets the superclass label instead of reaching the LocalDate overload.
		if (date == null)
			return super.getLabel(value, formatter);
		return getLabel(date, formatter) ;
	}
	public abstract String getLabel(LocalDate date, DimensionMember.Formatter formatter) ;
	
	
	@Override
	protected Object getRangeEndValue(Object value) {
		if (value == null)
			return null;
		LocalDate date = (LocalDate) value;
		// Range ends are returned as DateMidnight, the start of that day in the default time zone.
		return date.toDateMidnight() ;
	}
	@Override
	protected boolean areAdjacentValues(Object dm1end, Object dm2start) {
		LocalDate end = (LocalDate) dm1end;
		LocalDate start = (LocalDate) dm2start;
		// A member ending on the 31st of one month and one starting on the 1st of the next are
		// adjacent, since plusDays(1) lands exactly on the start.
		return end.plusDays(1).equals(start) ;
 	}

	@Override
	public JRCategorizerAdapter getJRAdapter(String fieldName, String fieldType, String groupName) {
		return new MyAdapter(fieldName, fieldType, groupName);
 	}
		
	public abstract String getJRBucketExpression(String fieldName) ;
	
	public abstract String getJRHeaderExpression(String groupName) ;
			
	
	// -------------------------------------------------------------------------------------------------
	// Filter and Group by methods
	
	public abstract String getGroupByExpression(ExpressionFactory factory, String fieldName) ;
	
	
	
	protected class MyAdapter implements JRCategorizerAdapter {

		private String fieldName ;
		private String fieldType ;
		private String groupName ;
		
		public MyAdapter(String fieldName, String fieldType, String groupName) {
			this.fieldName = fieldName ;
			this.fieldType = fieldType ;
			this.groupName = groupName ;
		}
		
		public String getBucketExpression() {
			return getJRBucketExpression(fieldName);
		}
		public String getBucketExpressionClass() {
			// Bucket expressions from subclasses are declared to the report as Integer, and header
			// expressions as String.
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
