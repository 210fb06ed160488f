/*
 * A dimension bound to one column of a ColumnDataSetImpl that delegates expression building to its
 * categorizer.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

import java.util.List;

public class ColumnBasedDimensionImpl extends AbstractColumnDimensionImpl implements Dimension {

	private DataColumn data;

	public ColumnBasedDimensionImpl(ColumnDataSetImpl dataSet
			, String fieldName) {
		super(dataSet);
		// A null fieldName leaves both the column and the field name unset.
		if(fieldName != null){
			data = dataSet.getColumn(fieldName);
			setFieldName(fieldName);
		}
	}
	
	protected DataColumn getData(){
		return data;
	}
	
	/**
	 * For a date-time bucket categorizer that is also a DataDiscriminator, a field name ending in
	 * "_Lowest" is mapped back to its base field by dropping those 7 characters, e.g.
	 * "orderDate_Lowest" gives "orderDate".
	 */
	public String getFieldExpression() {
		if (categorizer != null && categorizer.isDateTimeBucketCategorizer() 
				&& categorizer instanceof DataDiscriminator && getFieldName().endsWith("_Lowest")) {
			return getFieldName().substring(0, getFieldName().length() - 7);
		}
		return getFieldName();
	}

	/**
	 * Both overloads return null when no categorizer is set.
	 */
	public Expression getExpression(List<? extends DimensionMember> memberList, ExpressionEvaluator eval) {
        return (categorizer == null) ? null : categorizer.getExpression(memberList, eval);		
	}

	public Expression getExpression(DimensionMember dimensionMember, ExpressionEvaluator eval) {
        return (categorizer == null) ? null : categorizer.getExpression(dimensionMember, eval);
	}
}
