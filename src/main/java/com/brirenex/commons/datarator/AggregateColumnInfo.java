/*
 * Describes an aggregate column: the name and type are kept by ColumnInfo, together with the
 * aggregate expression and an optional first-level expression and function. Equality requires the
 * other object to be an AggregateColumnInfo and then defers to ColumnInfo. Clone builds a new
 * instance from the getters.
 */
package com.brirenex.commons.datarator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregateColumnInfo extends ColumnInfo {
	private static Logger log = LogManager.getLogger(AggregateColumnInfo.class);
	
	public AggregateColumnInfo(String name, String expression, String type, String firstLevelExpression, String firstLevelFunction)  {
		super(name, type);
		setExpression(expression);
		setFirstLevelExpression(firstLevelExpression);
		setAggregateFirstLevelFunction(firstLevelFunction);
	}
	public boolean equals(Object o) {
		if (! (o instanceof AggregateColumnInfo)) { 
			return false; 
		}
		return super.equals(o);
	}
	public Object clone()  {
		return new AggregateColumnInfo(getName(), getExpression(), getType(),
				getFirstLevelExpression(), getAggregateFirstLevelFunction());
	}
}
