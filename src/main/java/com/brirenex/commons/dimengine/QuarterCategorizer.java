/*
 * Groups dates into calendar quarters. The static bucket and label pair turn a date into a
 * zero-based quarter number and then into a header such as "Q1". The report expressions built by
 * getJRBucketExpression and getJRHeaderExpression call those same static methods by class name.
 * getGroupByExpression builds a separate year-qualified quarter key through the expression
 * factory, and dateMinusUnit steps back one quarter.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dimengine.formatting.Formatter;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.base.BaseLocal;

public class QuarterCategorizer extends AbstractDateTimeCategorizer{

	/**
	 * A null date gives a null bucket. Otherwise the quarter is read from a Calendar in the
	 * default time zone and locale.
	 */
	public static Integer bucket(Date value){
		if(value == null){
			return null;	
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(value);
		return doBucket(cal);
	}

    /**
     * A null bucket gives an empty label. Bucket 1 gives "Q2".
     */
    public static String label(Integer bucketValue){
        if(bucketValue == null){ return "";}
        return "Q"+(bucketValue+1);
    }
    
    private static Integer doBucket(Calendar cal){
		if(cal == null){ return null;}
		// Calendar.MONTH is zero-based, so integer division by 3 maps months 0 to 11 onto quarters
		// 0 to 3. For example, month index 4 gives 1.
		return new Integer(cal.get(Calendar.MONTH)/3);
	}

    @Override
    public Object getBucketValue(Calendar cal) {
        return doBucket(cal);
    }

	public String getLabel(LocalDate start, Formatter formatter) {
		return "deprecated";
	}


	@Override
	protected BaseLocal dateMinusUnit(BaseLocal date) {
		LocalDate localDate = (LocalDate) date;
		return localDate.minusMonths(3);
	}

	@Override
	public String getJRBucketExpression(String dateFieldName){
		// The call goes through the runtime class name, so with a subclass the expression names
		// that subclass. The static bucket method it calls must stay public.
		return this.getClass().getName()+".bucket($F{"+dateFieldName+"})";
	}
	
	@Override
	public String getJRHeaderExpression(String levelName){
		return this.getClass().getName()+".label($V{"+levelName+"})";
	}
	
	@Override
	public Object getEnd(Object value) {
		return null;
	}

	@Override
	public Object getStart(Object value) {
		return null;
	}

	// builds year * 4 + floor((month - 1) / 3)
	@Override
	public String getGroupByExpression(ExpressionFactory factory, String fieldName) {
		Operator expr = null;
		{
			expr = factory.getFunction("year");
			expr.addOperand(factory.createVariable(fieldName, null));
		}
		Operator expr1 = null;
		{
			expr1 = factory.getArithmeticOperator("multiply");
			expr1.addOperand(expr);
			expr1.addOperand(factory.getLiteral(Integer.valueOf(4), ObjectType.INTEGER));
			expr1.setParen(true);
		}
		Operator expr2 = null;
		{
			expr2 = factory.getFunction("month");
			expr2.addOperand(factory.createVariable(fieldName, null));
		}
		Operator expr3 = null;
		{
			expr3 = factory.getArithmeticOperator("subtract");
			expr3.addOperand(expr2);
			expr3.addOperand(factory.getLiteral(Integer.valueOf(1), ObjectType.INTEGER));
			expr3.setParen(true);
		}
		Operator expr4 = null;
		{
			expr4 = factory.getArithmeticOperator("divide");
			expr4.addOperand(expr3);
			expr4.addOperand(factory.getLiteral(Integer.valueOf(3), ObjectType.INTEGER));
			expr4.setParen(true);
		}
		Operator expr5 = null;
		{
			expr5 = factory.getFunction("floor");
			expr5.addOperand(expr4);
			expr5.setParen(true);
		}
		Operator expr6 = null;
		{
			expr6 = factory.getArithmeticOperator("add");
			expr6.addOperand(expr1);
			expr6.addOperand(expr5);
			expr6.setParen(true);
		}
	
		return expr6.toString();
	}

}
