/*
 * Represents a bracket-quoted variable that carries a Field kind and, optionally, the Field it
 * came from. Its Java type is that field's type, or String when no field is attached. getProperty
 * finds an existing child property and, failing that, retries with a trailing own-name suffix
 * removed. If both lookups fail, it registers a new child variable of the requested kind.
 */
package com.brirenex.commons.dataset.expr;

import com.brirenex.commons.formula.Field;

public class MDXVariable extends Variable {

	private Field field;
	private Field.Kind kind;
	
	public MDXVariable(String name, Field.Kind kind) {
		super(name);
		this.kind = kind;
		this.setQuoteType(QuoteType.BRACKETS);
	}

	public MDXVariable(String name, Field field) {
		this(name,field.getKind());
		this.field = field;
	}
	
	public MDXVariable(Field field) {
		this(field.getName(),field.getKind());
		this.field = field;
	}

	public ObjectType getObjectType() {
		return getEvaluator().getObjectType(getJavaType());
	}
	
	public String getJavaType() {
		String type = String.class.getName();
		if (this.field != null) {
			type = this.field.getType();
		}
		return type;
	}
	
	public Field.Kind getKind(){
		return this.kind;
	}

	public Field getField(){
		return this.field;
	}
	
	public MDXVariable getProperty(String name){
		return getProperty(name, Field.Kind.MEMBER);
	}
	
	public MDXVariable getProperty(String name, Field.Kind kind) {
		if (name.equals("[NULL]")){
			name = "NULL";
		}
		MDXVariable prop = (MDXVariable)super.getProperty(name);
		if (prop == null && name.endsWith("[" + getName() + "]")){
			// Removes the bracketed own name along with its two brackets; for a variable named
			// Sales, Key[Sales] becomes Key.
			final String propName = name.substring(0, name.length() -getName().length() - 2);
			prop = (MDXVariable)super.getProperty(propName);
		}
		
		if (prop == null) {
			prop = new MDXVariable(name, kind);
			this.setProperty(prop);
		}
		return prop;
	}
}
