/*
 * Builds a dimension over a WorkingDataSet that has one member per row, plus a trailing all-values
 * member, and links the row members into a chain in row order. It also supplies adapter
 * expressions for the bucket and header, and turns a selection of members into a filter
 * expression. createDimension calls addMembers, which needs the dimension's data set to be a
 * WorkingDataSet. getExpression then reads values from the members of one such dimension.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSet;
import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DetailsCategorizer extends Categorizer {

	private static final long serialVersionUID = -4963572975447491434L;

	/**
	 * The fieldName argument is not used. A data set that is not a WorkingDataSet is rejected
	 * here, before the cast in addMembers could fail.
	 */
	public ColumnBasedDimensionImpl createDimension(ColumnDataSetImpl dataSet, String fieldName) {
		if (dataSet instanceof WorkingDataSet == false) {
			throw new IllegalArgumentException("dataset must be a WorkingDataSet");
		}
		DetailsDimension dim = new DetailsDimension(dataSet);
		dim.setCategorizer(this);
		addMembers(dim);
		// The all-values member is added after the row members, so it comes last in member order
		// and is not linked into the previous/next chain.
		dim.addMember(new AllValuesDimensionMember(dim));
		return dim;
	}

	/**
	 * Each member's row set and label come from the position that mapRow returns for visible row
	 * i. For example, if rows 0 and 1 map to 5 and 2, the members are labelled "5" and "2", and
	 * "5".next is "2". With zero rows, no members are added.
	 */
	public void addMembers(ColumnBasedDimensionImpl dim) {
		DetailsDimension detailsDim = (DetailsDimension)dim;
		WorkingDataSet wds = (WorkingDataSet)detailsDim.getDataSet();
		DimensionMember prev = null;
		for (int i=0; i<wds.getRowCount(); i++) {
			int mappedPosition = wds.mapRow(i);
			DetailsDimensionMember member = new DetailsDimensionMember(dim, mappedPosition);
			member.setLabel(String.valueOf(mappedPosition));
			dim.addMember(member);
			if (prev != null) {
				prev.setNext(member);				
				member.setPrevious(prev);				
			}
			prev = member;
		}
		// This is the four-character string "null", not a null reference.
		detailsDim.setType("null");
	}

	/**
	 * Always false, so no value in this dimension is treated as an aggregated field.
	 */
	protected boolean isAggregatedField(Object value, DataColumn col, ColumnDataSet dataSet) {
		return false;
	}

    public JRCategorizerAdapter getJRAdapter(String fieldName, String fieldType, String groupName) {
        return new MyAdapter(fieldName, fieldType, groupName);
    }

    /**
     * Builds the bucket expression from fieldName inside $F{...} and the header from groupName
     * inside $V{...}. Both report fieldType as their class.
     */
    protected class MyAdapter implements JRCategorizerAdapter {

    	private String fieldName;
    	private String fieldType;
    	private String groupName;

        public MyAdapter(String fieldName, String fieldType, String groupName) {
        	this.fieldName = fieldName;
        	this.fieldType = fieldType;
        	this.groupName = groupName;
        }

		public String getBucketExpression() {
			return "$F{" + fieldName + "}";
		}

		public String getBucketExpressionClass() {
			return fieldType;
		}

		public String getHeaderExpression() {
			return "$V{" + groupName + "}";
		}

		public String getHeaderExpressionClass() {
			return fieldType;
		}

	};

	@Override
	public Expression getExpression(List<? extends DimensionMember> memberList, ExpressionEvaluator eval) {
		ColumnBasedDimensionImpl dim = null;
		// The HashSet removes duplicate values, so the order of the in list follows hash
		// iteration, not member order.
		Set<Object> valueSet = new HashSet<Object>();
		for (DimensionMember member : memberList) {
			if (dim == null) {
				dim = (ColumnBasedDimensionImpl)member.getDimension();
			} else if (dim != member.getDimension()) {
				throw new IllegalArgumentException("members in list must all be from the same dimension");
			}
			if (member instanceof SingleValueDimensionMember) {
				valueSet.add(((SingleValueDimensionMember)member).getValue());
			} else if (member instanceof AllValuesDimensionMember) {
				// The return happens at once, discarding any values already collected from earlier
				// members.
				return null;
			} else if (member instanceof MultiValueDimensionMember) {
				valueSet.addAll(((MultiValueDimensionMember)member).getValues());
			}
		}
		Expression lhs = eval.getVariable(dim.getFieldExpression());
		// For example, values 3 and 3 collapse to one entry and give equals(field, 3), while 3 and
		// 7 give in(field, [3, 7]).
		if (valueSet.size() == 1) {
			Expression lit = eval.getLiteral(valueSet.iterator().next());
			return eval.getOperator("equals", new Expression[]{lhs, lit});
		} else {
			ExpressionList rhs = eval.getList();
			for (Object value : valueSet) {
				rhs.addMember(eval.getLiteral(value));
			}
			return eval.getOperator("in", new Expression[]{lhs, rhs});
		}

	}

}
