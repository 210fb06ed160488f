package com.brirenex.commons.datarator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class represent aggregate column info in memory dataset.
 * Contains expression.
 */
public class EffectiveAggregateColumnInfo extends ColumnInfo {
	private static Logger log = LogManager.getLogger(EffectiveAggregateColumnInfo.class);

	/**
	 * The name and type go to ColumnInfo first, and then the expression is set on the built
	 * object.
	 */
	public EffectiveAggregateColumnInfo(String name, String expression, String type){
		super(name, type);
		setExpression(expression);
	}
}
