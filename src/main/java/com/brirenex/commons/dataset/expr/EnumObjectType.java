/*
 * Restricts an argument expression to a fixed set of accepted literal values or to calls of named
 * functions, keeping both sets in insertion order without duplicates. acceptValues and
 * acceptFunctions add to the sets and return this for chaining. validate checks a FUNCTION
 * argument by its operator name and a LITERAL by set membership, optionally case-insensitive for
 * strings, and rejects every other expression kind. Each rejection throws ArgumentValueException
 * carrying the accepted values.
 */
package com.brirenex.commons.dataset.expr;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An ObjectType which validates well-known values and/or the result of any of a well-known 
 * list of functions.
 * 
 **/
public class EnumObjectType extends ObjectType {
	private Set<Object> values = new LinkedHashSet<Object>();
	private Set<String> functions = new LinkedHashSet<String>();
	private boolean ignoreCase;
	
	/**
	 * Only the base type's string form is passed up; the value and function sets start empty.
	 */
	protected EnumObjectType(ObjectType baseType) {
		super(baseType.toString());
	}
	
	public void setValues(Object ...values) {
		for (Object v: values) {
			this.values.add(v);
		}
	}
	
	public void setFunctions(Object ...functions) {
		for (Object function: functions) {
			this.functions.add((String)function);
		}
	}
	
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	@Override
	public ObjectType acceptFunctions(Object ...functions) {
		setFunctions(functions);
		return this;
	}

	@Override
	public ObjectType acceptValues(Object ...values) {
		setValues(values);
		return this;
	}


	@Override
	public void validate(ObjectTypeMapper mapper, Expression arg)
			throws FieldException {
		// A missing argument is reported as a count error, not a value error.
		if (arg == null) throw new ArgumentCountException();
		if (arg.getExpressionType().equals(Expression.ExpressionType.FUNCTION)) {
			for (String function: functions) {
				String functionName = ((Operator)arg).getName();
				if (functionName.equals(function)) return;
			}
			throw new ArgumentValueException(values);
		} else if (!arg.getExpressionType().equals(Expression.ExpressionType.LITERAL)) {
			throw new ArgumentValueException(values);
		} else if (ignoreCase && arg.getValue() instanceof String) {
			// With ignoreCase, a String literal is compared against the String values; other
			// literals must be listed as they are.
			String value = (String)arg.getValue();
			for (Object v: values) {
				if (v instanceof String && value.equalsIgnoreCase((String)v)) return;
			}
			throw new ArgumentValueException(values);
		} else  if (!values.contains(arg.getValue())) {
			throw new ArgumentValueException(values);
		}
		
	}

}
