/*
 * Turns the distinct values of a dimension's column into linked dimension members, and turns a
 * selection of members back into a filter expression. addMembers drops values that the
 * isAggregatedField hook rejects and sorts the rest with nulls first. It converts dates to the
 * client time zone and chains each member to its neighbours. When there are more values than
 * getMaxMembers, the tail is folded into one multi-value member labelled Other. getExpression
 * collects the values held by the selected members and builds an equals, in or not-in test on the
 * dimension's field.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.dataset.ColumnDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.intset.IntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Has ranked, multi-value capabilities
 *
 */
public class DefaultCategorizer extends Categorizer {

	public void addMembers(ColumnBasedDimensionImpl dim) {
		DataColumn col = dim.getData();
		if (col != null) {  // if null, there are no members
			List sorted = new ArrayList();
			Iterator vi = col.unique().iterator();
			while (vi.hasNext()) {
				Object val = vi.next();
				if (!isAggregatedField(val, col, dim.getDataSet())) {
					sorted.add(val);
				}
			}
			Collections.sort(sorted, AbstractDataSet.getNullsFirstComparator());
			DimensionMember prev = null;
			// With maxMembers 5 and 8 distinct values, the loop makes single-value members for
			// sorted values 0 to 3, and the Other member takes values 4 to 7, so the member count
			// never exceeds maxMembers.
			if (sorted.size() > this.getMaxMembers()) {
				IntSet rowsWithSingleValueMembers = col.getIntSetFactory().empty();
				int i = 0;
				for ( ; i < this.getMaxMembers() - 1; i++) {
					IntSet intset = dim.getData().getRowSet(sorted.get(i));
					DimensionMember member = new SingleValueDimensionMember(dim, intset, 
							toClientTimezone(sorted.get(i)));
					dim.addMember(member);
					rowsWithSingleValueMembers = rowsWithSingleValueMembers.or(member.getRowSet());
					if (prev != null) {
						prev.setNext(member);
						member.setPrevious(prev);
					}
					prev = member;
				}
				// remaining rows: all rows minus those already covered by single value members
				IntSet otherRows = col.getIntSetFactory().all(col.size());
				// Other's rows are every row not in a single-value member, so rows whose values
				// isAggregatedField dropped also land in Other.
				otherRows = otherRows.andNot(rowsWithSingleValueMembers); 
				// The Other member is not linked into the previous/next chain.
				DimensionMember other = new MultiValueDimensionMember(dim, sorted.subList(i, sorted.size()), otherRows);
				other.setLabel("Other");
				dim.addMember(other);
			} else {
				vi = sorted.iterator();
				while (vi.hasNext()) {
					Object v = vi.next();
					IntSet intset = dim.getData().getRowSet(v);
					DimensionMember member = new SingleValueDimensionMember(dim, intset, toClientTimezone(v));
					dim.addMember(member);
					if (prev != null) {
						prev.setNext(member);
						member.setPrevious(prev);
					}
					prev = member;
				}
			}
		}
		// The dimension type is recorded even when there is no column, as the string null.
		dim.setType(col == null ? "null" : col.getType().getName());
	}

	private Object toClientTimezone(Object v) {
		if (!(v instanceof Date)) {
			return v;
		}
		// Only Date values are shifted to the client time zone; the row sets are still looked up
		// with the original value.
		return getTimeZoneTransformer().toClientTimezone(v);
	}

	// by default, return member; could be overriden by implementation classes
	protected DimensionMember prepareMember(DimensionMember member, ColumnDataSet dataSet) {
		return member;
	}
		
	// by default, we don't filter out any fields;  could be overriden by implementation classes
	protected boolean isAggregatedField(Object value, DataColumn col, ColumnDataSetImpl dataSet)
	{
		return false;
	}
	
	public JRCategorizerAdapter getJRAdapter(String fieldName, String fieldType, String groupName){
		return new MyAdapter(fieldName, fieldType, groupName);
	}
	
	protected class MyAdapter implements JRCategorizerAdapter{
		private String fieldName;
		private String fieldType;
		private String groupName;
		public MyAdapter(String fieldName, String fieldType, String groupName){
			this.fieldName = fieldName;
			this.fieldType = fieldType;
			this.groupName = groupName;
		}

		public String getBucketExpression() {
			// Groups directly on the raw field, so the bucket and header classes are just the
			// field's own type.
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
	}
	
	/**
	 * list must all belong to the same dimension;  assumes all members of same dimension are OR'ed together and intersected with others
	 */
	public Expression getExpression(List<? extends DimensionMember> memberList, ExpressionEvaluator eval) {
		ColumnBasedDimensionImpl dim = null;
		Set<Object> valueSet = new HashSet<Object>();
		OtherDimensionMember other = null;
		for (DimensionMember member : memberList) {
			// The dimension comes from the first member, so the list must hold at least one
			// member; a member from any other dimension raises IllegalArgumentException.
			if (dim == null) {
				dim = (ColumnBasedDimensionImpl)member.getDimension();
			} else if (dim != member.getDimension()) {
				throw new IllegalArgumentException("members in list must all be from the same dimension");
			}
			switch (member.getDimensionMemberType()) {
			case SINGLE_VALUE:
				valueSet.add(((SingleValueDimensionMember)member).getValue());
				break;
			case MULTI_VALUE:
				valueSet.addAll(((MultiValueDimensionMember)member).getValues());
				break;
			case OTHER:
				other = (OtherDimensionMember)member;
				break;
			case ALL:
				return null; // if any member is 'all', then effectively the entire dimension is selected and we don't need to filter on it
			default:
				throw new RuntimeException("unexpected DimensionMemberType: " + member.getDimensionMemberType());
			}
		}

		// build the filter expression for the dimension members
		// multiple different value selections in single dimension get 'or'ed together

		Expression lhs = eval.getVariable(dim.getFieldExpression());
		Expression valueExpr = null;
		// valueSet is a HashSet, so repeated values collapse; one value gives field equals A, two
		// or more give field in (A, B, ...), and none leaves valueExpr null.
		if (valueSet.size() == 1) {
			Expression lit = eval.getLiteral(valueSet.iterator().next());
			valueExpr = eval.getOperator("equals", new Expression[]{lhs, lit});
		} else if (valueSet.size() > 1) {
			ExpressionList rhs = eval.getList();
			for (Object value : valueSet) {
				rhs.addMember(eval.getLiteral(value));
			}
			valueExpr = eval.getOperator("in", new Expression[]{lhs, rhs});
		}

		Expression otherExpr = null;
		if (other != null) {
			List<Object> otherValues = new ArrayList<Object>();
			for (DimensionMember m : other.getRankedMembers()) {
				switch (m.getDimensionMemberType()) {
				case SINGLE_VALUE:
					valueSet.add(((SingleValueDimensionMember)m).getValue());
					break;
				case MULTI_VALUE:
					valueSet.addAll(((MultiValueDimensionMember)m).getValues());
					break;
				case ALL:
					break;
				default:
						throw new RuntimeException("unexpected DimensionMemberType: " + m.getDimensionMemberType());
				}
				// otherExpr matches rows whose field value is not among the values of the Other
				// member's ranked members.
				otherValues.add(m.getValue());
			}

			ExpressionList rhs = eval.getExpressionList(otherValues);
			otherExpr = eval.getOperator("in", new Expression[]{lhs, rhs}).not(true);
		}
		return eval.or(new Expression[]{valueExpr, otherExpr}); // note one or both may be null
	}
}
