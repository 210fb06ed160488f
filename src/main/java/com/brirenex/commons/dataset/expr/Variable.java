/*
 * Represents a named reference in a dotted path such as a.b.c. Each Variable may hold a value
 * expression that supplies its value and Java type, plus child properties keyed by name. Its
 * parent link is set when it is added as a property. Names are rendered with per-part quoting, and
 * equality and hashing use the rendered full name. Changing the name, parent or quote type of a
 * Variable held in a hash-based collection therefore changes its hash. An evaluator can be
 * inherited from ancestors.
 */
package com.brirenex.commons.dataset.expr;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class Variable implements Expression, Cloneable {
	private String name;
	private Expression valueExpression;
	private ExpressionEvaluator evaluator;
	private Variable parent;
	private Map<String, Variable> propertyMap;
	/**
	 * NONE by default; only the name-and-expression constructor infers it from the name.
	 */
	private QuoteType quoteType = QuoteType.NONE;
	/**
	 * Negation flag, rendered by toString as (not ...); it is not part of equals.
	 */
	private boolean not = false;
    private boolean defined = true;
    /**
     * Used only while there is no value expression.
     */
    private String javaType = "java.lang.Object";
	
	public enum QuoteType {
		NONE, BRACKETS, QUOTES
	}
	
	/**
	 * Brackets are tested first, so a name that is both bracketed and quoted reports BRACKETS.
	 */
	public static QuoteType quoteType(String varString) {
		if (varString.startsWith("[") && varString.endsWith("]"))
			return QuoteType.BRACKETS;
		if (varString.startsWith("\"") && varString.endsWith("\""))
			return QuoteType.QUOTES;
		return QuoteType.NONE;
	}
	
	/**
	 * Steps run in order: doubled single quotes collapse, one pair of brackets is stripped, then
	 * one pair of double quotes is stripped with doubled double quotes collapsed. Example: [it''s]
	 * becomes it's.
	 */
	public static String dequote(String quoted) {
		String ret = quoted.replace("''", "'");
		if (ret.startsWith("[") && ret.endsWith("]"))
			ret = ret.substring(1, ret.length() - 1);
		if (ret.startsWith("\"") && ret.endsWith("\"")) {
			ret = ret.substring(1, ret.length() - 1);
			ret = ret.replace("\"\"", "\"");
		}
		return ret;
	}
	
	public Variable(final String name, final Expression valueExpression) {
		this.name = name;
		this.valueExpression = valueExpression;
		setQuoteType(quoteType(name));
	}

	/**
	 * Leaves quoteType at NONE and valueExpression null, so getJavaType returns the given type.
	 */
	public Variable(final String name, String javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	public Variable(final String name) {
		this(name, "java.lang.Object");
	}

	public ObjectType getObjectType() {
		if (valueExpression != null) {
			return valueExpression.getObjectType();
		} else {
			return null;
		}
	}

	public Expression.ExpressionType getExpressionType() {
		return Expression.ExpressionType.VARIABLE;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Expression getValueExpression() {
		return valueExpression;
	}
	
	public void setValueExpression(Expression valueExpression) {
		this.valueExpression = valueExpression;
	}

	public Object getValue() {
		return valueExpression == null ? null : valueExpression.getValue();
	}
	
	@Override
	public String toString() {
		// Each part keeps its own quoting. Doubles single quotes, the reverse of the first step of
		// dequote, so it's becomes it''s.
		String varString = getFullName(null).replaceAll("'", "''");
		if (isNot())
			varString = "(not " + varString + ")";
		return varString;
	}

    /**
     * Ancestors are rendered with the quote type passed in, not their own. For example, parent "a"
     * and child "b c" with BRACKETS give [a].[b c]. With null each part uses its own quote type.
     */
    public String getFullName(QuoteType quoteType) {
		String fullName = getName();
		switch (quoteType == null ? getQuoteType() : quoteType) {
		case QUOTES:
			// Embedded double quotes are doubled, so a"b renders as "a""b".
			fullName = fullName.replaceAll("\"", "\"\"");
			fullName = '"' + fullName + '"';
			break;
		case BRACKETS:
			fullName = '[' + fullName + ']';
			break;
		default:
		}
		if (parent != null)
			fullName = parent.getFullName(quoteType) + "." + fullName;
		return fullName;
	}

	/**
	 * Applies this variable's own quote type to every ancestor too, unlike toString; equals and
	 * hashCode rely on this form.
	 */
	public String getFullName() {
		return getFullName(getQuoteType());
	}
	
	public String toTranslatedString() {
		return toString();
	}

	public Expression getProperty(final String name) {
		return propertyMap == null ? null : propertyMap.get(name);
	}
	
	public void setProperty(Variable var) {
		setProperty(var.getName(), var);
	}

	/**
	 * The key may differ from the child's name. A second child under the same key replaces the
	 * first in its original position, while the replaced child keeps its parent link.
	 */
	public void setProperty(final String name, Variable value) {
		if (propertyMap == null)
			propertyMap = new LinkedHashMap<String, Variable>();
		value.setParent(this);
		propertyMap.put(name, value);
	}

	public void setEvaluator(ExpressionEvaluator evaluator) {
		// The first assignment only stores the evaluator. Replacing an existing one reparses the
		// current expression's text with the new evaluator, and a parse failure surfaces as a
		// RuntimeException.
		boolean hadOldEval = this.evaluator != null;
		this.evaluator = evaluator;
		if (hadOldEval && valueExpression != null) {
			try {
				valueExpression = evaluator.parseExpression(valueExpression.toString());
			} catch (DomELParsingException e) {
				throw new RuntimeException("exception reparsing '"+valueExpression.toString()+"'", e);
			} 
		}
	}

	public ExpressionEvaluator getEvaluator() {
		// Walks up to the nearest ancestor that has an evaluator; null if none does.
		if (evaluator == null && parent != null)
			return parent.getEvaluator();
		else
			return evaluator;
	}

	public Variable getParent() {
		return parent;
	}

	public void setParent(Variable parent) {
		this.parent = parent;
	}
	
	/**
	 * Copies evaluator, name, parent and value expression into newExp, which must be a Variable;
	 * its quote type, not flag, defined flag, Java type and properties stay as they were.
	 */
	public void copy(Expression newExp) {
		Variable v = (Variable)newExp;
		v.evaluator = this.evaluator;
		v.name = this.name;
		v.parent = this.parent;
		v.valueExpression = this.valueExpression;
	}
	
	public LinkedList<Variable> getAncestors(boolean includeMe) {
		LinkedList<Variable> alist = new LinkedList<Variable>();
		// Each step adds to the front, so the list runs root first; for c in a.b.c with includeMe
		// true it is [a, b, c].
		for (Variable v = (includeMe) ? this : this.getParent(); v != null; v = v.getParent()) {
			alist.addFirst(v);
		}
		return alist;
	}
	
	public void setNot(boolean not) {
		this.not = not;
	}
	
	public boolean isNot() {
		return not;
	}

	public String getJavaType() {
		// The value expression's type takes precedence over the stored javaType.
		if (this.getValueExpression() != null) {
			return this.getValueExpression().getJavaType();
		} else {
			return javaType;
		}
	}

	public QuoteType getQuoteType() {
		return quoteType;
	}

	public void setQuoteType(QuoteType quoteType) {
		this.quoteType = quoteType;
	}
	
	public boolean isDefined() {
		return defined;
	}
	
	public void setDefined(boolean defined) {
		this.defined = defined;
	}
	
	//use this to create a new Variable that has been clone()d with the not property flipped
	public Variable not(boolean not) {
		if (not) {
			// Object.clone is shallow, so the copy shares its parent, value expression and
			// property map with this variable.
			Variable opposite = (Variable) clone();
			opposite.setNot(!this.isNot());
			return opposite;
		}
		return this;
	}
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("orly?"); //can't happen since we are Cloneable
		}
	}
	
	/**
	 * Compares full names only, so a different quote type makes variables unequal, while the not
	 * flag, value and Java type are ignored.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Variable))
			return false;
		final Variable v = (Variable)o;
		return v.getFullName().equals(getFullName());
	}
	
	public int hashCode() {
		return getFullName().hashCode();
	}
}
