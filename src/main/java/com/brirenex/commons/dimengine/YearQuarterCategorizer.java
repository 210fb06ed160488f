/*
 * Groups dates by quarter using one integer: year*4 plus the zero-based quarter. For example,
 * August 2024 (Calendar month 7) gives 8096 + 7/3 = 8098. label reverses this: 8098 % 4 + 1 = 3
 * and 8098 / 4 = 2024, giving "Q3 2024". getGroupByExpression rebuilds the same number from the
 * one-based MONTH, and getStart/getEnd bound the quarter.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.base.BaseLocal;

public class YearQuarterCategorizer extends AbstractDateTimeCategorizer {
	
	public static Integer bucket(Date date) {
        if (date == null) return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime( date );

        return doBucket( cal );
    }
	
	public static String label(Integer bucketValue) {
        // A null bucket gives an empty label.
        if (bucketValue == null) return "";

        return "Q" + ((bucketValue % 4) + 1) + " " + (bucketValue/4);
    }
	
	private static Integer doBucket(Calendar cal) {
        // Because of this guard, getBucketValue(null) returns null instead of throwing.
        if (cal == null) return null;

        return doBucket(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
    }
	
	private static Integer doBucket(int year, int month) {
		// Integer division maps Calendar months 0-2 to 0, 3-5 to 1, 6-8 to 2 and 9-11 to 3.
		return year * 4 + month/3;
	}
	
	public Object getBucketValue(Calendar c) {
        return doBucket(c);
	}
	
	protected BaseLocal dateMinusUnit(BaseLocal date) {
		BaseLocal localDate;
		if (date instanceof LocalDateTime) {
			localDate = (LocalDateTime)date;
			// One quarter is three months here, so stepping back moves to the same day in the
			// previous quarter.
			return ((LocalDateTime)localDate).minusMonths(3);
		} else {
			localDate = (LocalDate)date;
			return ((LocalDate)localDate).minusMonths(3);
		}
	}

	public Object getStart(Object value) {
		BaseLocal date;
		int monthStartingQuarter;
		if (value instanceof Timestamp) {
			date = new LocalDateTime(value);
			// Subtracts the month's offset within its quarter from the one-based month. For
			// August: 8 - ((8 - 1) % 3) = 8 - 1 = 7, which is July, the start of Q3.
			monthStartingQuarter = ((LocalDateTime)date).getMonthOfYear() - ((((LocalDateTime)date).getMonthOfYear() - 1) % 3);
			return new LocalDateTime(0L).withYear(((LocalDateTime)date).getYear()).withMonthOfYear(monthStartingQuarter).withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
		} else {
			date = new LocalDate(value);
			monthStartingQuarter = ((LocalDate)date).getMonthOfYear() - ((((LocalDate)date).getMonthOfYear() - 1) % 3);
			// Same quarter-start rule as the timestamp branch, applied to a plain LocalDate
			// without any time fields.
			return ((LocalDate)date).withMonthOfYear(monthStartingQuarter).withDayOfMonth(1);
		}
	}

	public Object getEnd(Object value) {
		if (value instanceof Timestamp) {
			// Starting from the quarter's first instant, this adds three months and steps back 1
			// ms. For Q3 2024 that is 2024-09-30T23:59:59.999.
			return  ((LocalDateTime)getStart(value)).plusMonths(3).minusMillis(1);
		} else {
			// For plain dates the quarter ends on its last day, for example 2024-09-30.
			return  ((LocalDate)getStart(value)).plusMonths(3).minusDays(1);
		}
	}
	
	public String getJRBucketExpression( String fieldName) {
        return this.getClass().getName() + ".bucket($F{" + fieldName + "})";
    }

    public String getJRHeaderExpression( String fieldName) {
        return this.getClass().getName() + ".label($V{" + fieldName + "})";
    }
    
	/*
	 * In order to implement the temporal grouping functions, we have to 
	 * convert the date expression to an int. So below we're essentially
	 * creating the following expression:
	 * YEAR*4 + FLOOR((MONTH-1)/3)
	 */
	public String getGroupByExpression(ExpressionFactory expFactory,
			String fieldName) {
		//  YEAR(+DATE)
		Operator year = expFactory.getFunction("year");
		year.addOperand(expFactory.createVariable(fieldName, null));		
		
		// YEAR(+DATE)*4
		Operator mult = expFactory.getArithmeticOperator("multiply");
		mult.addOperand(year);
		mult.addOperand(expFactory.getLiteral(new Integer(4), ObjectType.INTEGER));
		mult.setParen(true);
		// YEAR(+DATE)*4+FLOOR((MONTH(+DATE)-1)/3)
		Operator subtract = expFactory.getArithmeticOperator("subtract");
		Operator month = expFactory.getFunction("month");
		month.addOperand(expFactory.createVariable(fieldName, null));	
		subtract.addOperand(month);
		subtract.addOperand(expFactory.getLiteral(new Integer(1), ObjectType.INTEGER));
		subtract.setParen(true);
		Operator divide = expFactory.getArithmeticOperator("divide");
		divide.addOperand(subtract);
		divide.addOperand(expFactory.getLiteral(new Integer(3), ObjectType.INTEGER));
		divide.setParen(true);
		Operator floor = expFactory.getFunction("floor");
		floor.addOperand(divide);
		floor.setParen(true);
		Operator add = expFactory.getArithmeticOperator("add");
		add.addOperand(mult);
		add.addOperand(floor);
		add.setParen(true);
	
		// Trace for August 2024: 2024*4 + FLOOR((8 - 1) / 3) = 8096 + 2 = 8098, the same value
		// bucket computes from the zero-based Calendar month.
		return add.toString();
	}
}
