/*
 * Buckets dates by calendar month and turns those buckets into labels, report expressions and a
 * group-by expression. The static bucket method and the instance getBucketValue both go through
 * doBucket, so report-side and engine-side bucketing give the same zero-based month index. That
 * index ignores the year, while getGroupByExpression folds the year in, so the same month of
 * different years groups separately there.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.base.BaseLocal;

/**
 * Categorizes a date expression by month
 */
public class MonthCategorizer
    extends AbstractDateTimeCategorizer {

    public MonthCategorizer() {
        super();
    }

    /**
     * Uses a Calendar in the default time zone and locale; a null date gives a null bucket rather
     * than an error.
     */
    public static Integer bucket(Date date) {
        if( date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return doBucket(cal);
    }

    /**
     * The bucket is used directly as an index into the locale's month names, so 0 gives the first
     * month; a null bucket gives an empty label.
     */
    public static String label(Integer bucketValue) {
        if (bucketValue == null) return "";
        return new DateFormatSymbols().getMonths()[bucketValue.intValue()];
    }

    @Override
    protected BaseLocal dateMinusUnit(BaseLocal date) {
        // Only LocalDate values are accepted; any other BaseLocal fails the cast.
        LocalDate localDate = (LocalDate) date;
        return localDate.minusMonths(1);
    }

    private static Integer doBucket(Calendar cal) {
        // Calendar.MONTH is zero-based, so a March date yields 2.
        return new Integer(cal.get(Calendar.MONTH));
    }

    @Override
	public Object getBucketValue(Calendar cal) {
        return doBucket(cal);
    }

    /**
     * Returns null; a month bucket has no start date.
     */
    @Override
	public Object getStart(Object value) {
        return null;
    }

    /**
     * Returns null; a month bucket has no end date.
     */
    @Override
	public Object getEnd(Object value) {
        return null;
    }

    @Override
	public String getJRHeaderExpression(String colName) {
        // Uses the runtime class name so subclasses reference themselves; for colName "d" this
        // yields "<class>.label($V{d})".
        return getClass().getName() + ".label($V{" + colName + "})";
    }

    @Override
	public String getJRBucketExpression(String colName) {
        return getClass().getName() + ".bucket($F{" + colName + "})";
    }

    /**
     * Uses a calculation that combines month and year.
     */
    @Override
	public String getGroupByExpression(ExpressionFactory factory, String colName) {
        // Builds (year * 12 + month) so each year takes its own block of twelve values and months
        // of different years never share a group.
        Operator year = factory.getFunction("year");
        year.addOperand(factory.createVariable(colName, null));

        Operator multByTwelve = factory.getArithmeticOperator("multiply");
        multByTwelve.addOperand(year);
        multByTwelve.addOperand(factory.getLiteral(new Integer(12), ObjectType.INTEGER));
        // Parenthesizing keeps the product grouped when the expression is rendered as text.
        multByTwelve.setParen(true);

        Operator month = factory.getFunction("month");
        month.addOperand(factory.createVariable(colName, null));

        Operator add = factory.getArithmeticOperator("add");
        add.addOperand(multByTwelve);
        add.addOperand(month);
        add.setParen(true);

        return add.toString();
    }
}
