/*
 * Holds a constant value and its declared ObjectType as an Expression node. toString renders it as
 * expression text: strings are quoted with embedded quotes doubled, decimals in exponent notation
 * are expanded to plain digits, and other values use their own toString. compare orders two
 * literals of the same type through Comparable, and equals matches values, ignoring case when the
 * argument's type is String.
 */
package com.brirenex.commons.dataset.expr;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Literal implements Expression {
	
	private Object value;
	
	private ObjectType objectType;
	
	/**
	 * Leaves value and objectType null until the setters are called.
	 */
	protected Literal() { 
		
		
	}

	public Literal (Object value, ObjectType type) {
		setValue(value);
		setObjectType(type);
	}
	
	public ExpressionType getExpressionType() {
		return ExpressionType.LITERAL;
	}

	public ObjectType getObjectType() {
		return objectType;
	}
	
	public void setObjectType(ObjectType type) {
		objectType = type;
	}
	
	
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * The class of the value; the null literal gives java.lang.Object.
	 */
	public String getJavaType() {
		return value == null ? Object.class.getName() : value.getClass().getName();
	}

	public String toString() {
		
		// Wraps the text in single quotes and doubles each embedded quote, so O'Brien becomes
		// 'O''Brien'.
		if (ObjectType.STRING.equals(objectType)) {
			return "'"+value.toString().replaceAll("'","''")+"'";
		} else if (ObjectType.DECIMAL.equals(objectType)) {
			// Exponent notation such as 1E+3 is expanded to 1000. Locale.ROOT keeps '.' as the
			// separator, and 340 fraction digits keep small values from being rounded.
			if (value.toString().contains("E")) {
				DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
				df.setGroupingSize(0);
				df.setMaximumFractionDigits(340);
				return df.format(value);
			}
			else
				return value.toString();
		} else {
			if (value==null) {
				return "null";
			} else {
				return value.toString();
			}
		}
		
		
	}
	
	public String toTranslatedString() {
		return toString();
	}

	public Expression getProperty(String name) {
		return null;
	}
	
	/**
	 * Returns null when the argument is not a Literal or has another ObjectType. The listed types
	 * are compared through Comparable, and any other type throws.
	 */
	public Integer compare(Object o) {
		if ((o == null) || (! (o instanceof Literal)))
			return null;
		
		Literal l = (Literal) o;
		
		if (! getObjectType().equals(l.getObjectType()))
			return null;
		
		if (getObjectType().equals(ObjectType.DATE) || 
			getObjectType().equals(ObjectType.TIMESTAMP) ||
			getObjectType().equals(ObjectType.TIME) ||
			getObjectType().equals(ObjectType.STRING) ||
			getObjectType().equals(ObjectType.CHARACTER) ||
			getObjectType().equals(ObjectType.INTEGER) ||
			getObjectType().equals(ObjectType.LONG) ||
			getObjectType().equals(ObjectType.DECIMAL) ||
			getObjectType().equals(ObjectType.BOOLEAN)) {
			
			
			Comparable c1 = (Comparable) getValue();
			Comparable c2 = (Comparable) l.getValue();
			
			int result = c1.compareTo(c2);
			
			return new Integer(result);
		} else {
			throw new IllegalArgumentException("Unhandled type for compare: "+getObjectType());
		}
	}

  @Override
  public boolean equals(Object obj) {
    if(obj==null || obj.getClass()!=this.getClass()){
      return false;
    } else if(this==obj){
      return true;
    } else {
      // If either value is null, the two are equal only when both are null.
      if (this.getValue() == null || ((Literal)obj).getValue() == null) {
        return this.getValue() == ((Literal)obj).getValue();
      }
      // String literals compare case-insensitively
      if (((Literal)obj).getObjectType().getType().equalsIgnoreCase("String")) {
        return this.getValue().toString().equalsIgnoreCase(((Literal)obj).getValue().toString());
      } else {
        return this.getValue().equals(((Literal)obj).getValue());
      }
    }
  }
}
