package com.brirenex.commons.dataset.expr;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;

/**
 * This class defines a factory that generates components of an expression.
 * 
 **/
public interface ExpressionFactory {

	/**
	 * Returns a Literal for the given value.
	 */
	public Expression getLiteral(Object obj);

	/**
	 * Returns a Literal for the given String literal and Expression type.
	 */
	public Expression getLiteral(String literal, ObjectType type) throws ParseException;

	/**
	 * Get a literal for the given value and type.
	 */
	public Literal getLiteral(Object value, ObjectType type);
	
	/**
	 * Get an integer literal for the given value.
	 */
	public Literal getIntegerLiteral(Object value);

	/**
	 * Get a long literal for the given value.
	 */
	public Literal getLongLiteral(Object value);

	/**
	 * Get a big integer literal for the given value.
	 */
	public Literal getBigIntegerLiteral(Object value);

	/**
	 * Get a decimal literal for the given value.
	 */
	public Literal getDecimalLiteral(Object value);

	/**
	 * Get a string literal for the given value.
	 */
	public Literal getStringLiteral(Object value);

	/**
	 * Get a boolean literal for the given value.
	 */
	public Literal getBooleanLiteral(Object value);

	/**
	 * Get a character literal for the given value.
	 */
	public Literal getCharacterLiteral(Object value);

	/**
	 * Get a timestamp literal for the given value.
	 */
	public Literal getTimestampLiteral(Object value) throws ParseException;

	/**
	 * Get a time literal for the given value.
	 */
	public Literal getTimeLiteral(Object value) throws ParseException;

	/**
	 * Get a date literal for the given value.
	 */
	public Literal getDateLiteral(Object value) throws ParseException;
	
	/**
	 * Parses a date with an optional time component
	 * separated by a single space and returns a literal.
	 * 
	 * @param date the date string
	 * @param timeFormat the time format
	 * @param type the type
	 * @return a literal representing the date
	 */
	public Literal getTemporalLiteral(String date, String timeFormat, ObjectType type) throws ParseException; 

	/**
	 * Returns an operator parsing an operator representing a logical operation.
	 * @param opStr the operator string
	 * @return a operator representing a logical operation
	 */
	public Operator getLogicalOperator(String opStr); 

	/**
	 * Returns an operator parsing an operator representing a comparison operation.
	 * @param opStr the operator string
	 * @return an operator representing a comparison operation.
	 */
	public Operator getComparisonOperator(String opStr); 
	
	/**
	 * Returns an operator parsing a string that represents an arithmetic operation.
	 * @param opStr the operator string
	 * @return an operator representing arithmetic operation.
	 */
	public Operator getArithmeticOperator(String opStr);
	
	/**
	 * Returns an operator of the given string.
	 * @param opStr the operator
	 * @param operands the operands for the operator.
	 * @return the operator.
	 */
	public Operator getOperator(String opStr, Expression ...operands);
	
	/**
	 * Returns an "in" operator.
	 */
	public Operator getInOperator();

	/**
	 * Returns an ExpressionList.
	 */
	public ExpressionList getExpressionList();

	/**
	 * Returns an ExpressionList with the given list.
	 * @param list the expressions
	 */
	public ExpressionList getExpressionList(List<Expression> list);

	/**
	 * Takes plain values rather than expressions, unlike the overload that takes a List of
	 * Expression.
	 */
	public ExpressionList getExpressionList(Collection<Object> values);

	/**
	 * Returns a variable with the given name.
	 * @param nameExpr the variable name
	 * @param type the variable type
	 */
	public Variable createVariable(String nameExpr, Expression type);

	/**
	 * Returns a function with the given name.
	 * @param name the function name
	 */
	public Operator getFunction(String name);
	
	/**
	 * No bounds are given here; the overload below takes both ends as expressions.
	 */
	public Range getRange();

	/**
	 * from and to are expressions, so either end may be a literal, variable or other expression.
	 */
	public Range getRange(Expression from, Expression to);

	/**
	 * Definitions such as ComparisonOperatorDefinition, whose validate rejects any operand count
	 * other than two and incompatible left and right types.
	 */
	public List<OperatorDefinition> getOperatorDefinitionList();
	

	/**
	 * ComparisonOperatorDefinition checks an in operand that is a ParameterVariable holding an
	 * Expression by that expression's type, not by its own.
	 */
	Expression getParameterExpression(Object value);
	

}
