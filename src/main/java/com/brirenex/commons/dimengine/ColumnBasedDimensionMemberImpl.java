/*
 * Base class for members of a column dimension. It holds the member's row set and label, reaches
 * its categorizer through its dimension, and builds its filter expression by passing itself as a
 * one-element list to the dimension. Ordering compares getValue with nulls first; getValue returns
 * null here, so base members compare as equal unless a subclass returns a value.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.commons.intset.IntSet;

import java.sql.Time;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalTime;

public abstract class ColumnBasedDimensionMemberImpl extends DimensionMemberImpl {

	protected static final List<DimensionMember> emptyDimensionMembers 
	= Collections.emptyList();
	
	/**
	 * Filled by BucketExpressionCategorizer.addMembers through setRowSet.
	 */
	private IntSet rowSet;
	protected String label;
	
	protected ColumnBasedDimensionMemberImpl(ColumnBasedDimensionImpl dim){
		setDimension(dim);
	}
	

	public ColumnBasedDimensionImpl getColumnBasedDimension(){
		return (ColumnBasedDimensionImpl) getDimension();
	}

	@Override
	public Categorizer getCategorizer() {
		return getColumnBasedDimension().getCategorizer();
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The label as the formatter gives it, or the raw label without one; null turns into "".
	 */
	@Override
	public String getLabel(Formatter formatter) {
		String text = formatter != null ? formatter.format(label, null) : label;
		return text == null ? "" : text;
	}

	/**
	 * The unformatted label, or "" when the label is null.
	 */
	@Override
	public String getName() {
		return getLabel(null);
	}
	

	@Override
	public Object getValue(){
		return null;
	}

	@Override
	public IntSet getRowSet() {
		return rowSet;
	}
	
	protected void setRowSet(IntSet set){
		rowSet = set;
	}

	/**
	 * Always returns false. Only should be true for "all values" member. 
	 */
	@Override
	public boolean containsAll() {
		return false;
	}

	/**
	 * Always returns false. Only should be true for "all values" member.
	 */
	@Override
	public boolean isAll() {
		return false;
	}

	@Override
	public Expression getExpression(ExpressionEvaluator eval) {
		List<? extends DimensionMember> list = Collections.singletonList(this);
		return getColumnBasedDimension().getExpression(list, eval);
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(DimensionMember dm) {
		Comparable v1 = (Comparable) getValue();
		Comparable v2 = (Comparable) dm.getValue();
		if (v1 == null) {
			return v2 == null ? 0 : -1;
		}
		if (v2 == null) {
			return 1;
		}
		return v1.compareTo(v2);
	}

	@Override
	public boolean isLastLevel() {
		return true;
	}
	
	/**
	 * Renders null as "" and java.sql.Time through Joda's LocalTime, whose ISO form looks like
	 * "13:05:00.000"; any other object uses its own toString.
	 */
	protected class PrintValue {
		
		Object obj;
		
		public PrintValue(Object obj) {
			this.obj = obj;
		}
		
		public String toString() {
			if (obj == null) {
				return "";
			}
			if (obj instanceof Time) {
				Time time = (Time) obj;
				return new LocalTime(time).toString();
			}
			return obj.toString();
		}
	}
}
