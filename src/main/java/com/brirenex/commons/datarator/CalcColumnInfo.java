/*
 * Describes a column whose values come from an expression string, adding that expression to the
 * name and type kept by the parent class.
 */
package com.brirenex.commons.datarator;

public class CalcColumnInfo extends ColumnInfo {

	String expression;

	public CalcColumnInfo(String name, String expression, String type) {
		super(name, type);
		this.expression = expression;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CalcColumnInfo)) return false;
		CalcColumnInfo ci = (CalcColumnInfo) o;
		return super.equals(o) && AbstractDataSet.equalsWithNull(expression, ci.expression);
	}

	@Override
	public Object clone() {
		// The copy is rebuilt through the constructor from the name, expression and type.
		return new CalcColumnInfo(getName(), expression, getType());
	}
}
