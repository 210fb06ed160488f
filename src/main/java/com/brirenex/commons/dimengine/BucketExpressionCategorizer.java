/*
 * Builds range-shaped dimension members by mapping each distinct column value to a bucket key,
 * then turns selections of those members back into filter expressions. addMembers merges row sets
 * per bucket, sorts the buckets nulls first and links them as a previous/next chain. Buckets
 * beyond getMaxMembers are folded into one "Other" member. The getExpression methods and
 * buildRangeFromMembers merge neighbouring member ranges, using the subclass's areAdjacentValues,
 * into an OR of "in" range operators made by createRangeExpression. Subclasses supply the bucket
 * key, start, end and adjacency for one grouping scheme.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses of this categorizer will group data by a range of values. 
 * Each subclass implements a single way of grouping, such as by month.
 */
public abstract class BucketExpressionCategorizer extends Categorizer {

	public BucketExpressionCategorizer (){
	}

	@Override
	public void addMembers(ColumnBasedDimensionImpl dim) {
		DataColumn col = dim.getData();
		Map<Object, ColumnBasedDimensionMemberImpl> memberMap 
				= new HashMap<Object, ColumnBasedDimensionMemberImpl>();
		Map<Object, IntSet> memberSetMap 
				= new HashMap<Object, IntSet>();
		
		// Each unique value is shifted to the client time zone before bucketing, so bucket keys,
		// starts and ends are computed in that zone. For categorizers whose name
		// CategorizerByTypeEnum classes as DATE, the shifted value also replaces value, which is
		// afterwards read only by the null check.
		for(Object value : col.unique()){
			// Aggregated values do not become members
			if (isAggregatedField(value, col, dim.getDataSet())) {
				continue;
			}
			
			IntSet valueSet = col.getRowSet(value);
			Object shiftedValue = getTimeZoneTransformer().toClientTimezone(value, TimeZoneContextHolder.getTimeZone());
			Object bucketValue = getBucketValue(shiftedValue);
			if (CategorizerByTypeEnum.isCategorizerTypeOf(getName(), CategorizerByTypeEnum.Type.DATE)) {
				value = shiftedValue;
			}

			ColumnBasedDimensionMemberImpl member = memberMap.get(bucketValue);
			// The first value seen for a bucket creates its member, taking start, end and index
			// from that value; a null value gets the no-argument member. Later values in the same
			// bucket only OR their rows into the stored set.
			if(member ==null){
				if(value == null){
					member = new RangeDimensionMember(dim);
				}
				else{
					member = new RangeDimensionMember(dim
							, getStart(shiftedValue)
							, getEnd(shiftedValue)
							, getIndex(shiftedValue));
				}
				memberMap.put(bucketValue, member);
				memberSetMap.put(bucketValue, valueSet);
			}
			else{
				IntSet bucketValueSet = memberSetMap.get(bucketValue);
				bucketValueSet = bucketValueSet.or(valueSet);
				memberSetMap.put(bucketValue, bucketValueSet);
			}
		}
		
		// Row sets are attached only after every unique value has been merged, so each member gets
		// the union of rows for its whole bucket.
		for(Object key:memberMap.keySet()){
			memberMap.get(key).setRowSet(memberSetMap.get(key));
		}
		
		List<Object> bucketValueList = new ArrayList<Object>(memberMap.keySet());
		Collections.sort(bucketValueList, AbstractDataSet.getNullsFirstComparator());
		DimensionMember prev = null;
		
		Iterator<Object> bvi = bucketValueList.iterator();
		// memberSize counts buckets taken so far. Once getMaxMembers is reached, the else branch
		// drains the iterator in one pass. For example, with a limit of 3 and 5 buckets, buckets 4
		// and 5 become one member spanning bucket 4's start to bucket 5's end, and the loop then
		// ends. That member is not linked to its neighbours.
		for(int memberSize=0;bvi.hasNext();memberSize++){
			if(memberSize< getMaxMembers()){
				DimensionMember member = memberMap.get(bvi.next());
				dim.addMember(member);
				if (prev != null) {
					prev.setNext(member);
					member.setPrevious(prev);
				}
				prev = member;
			}
			else{
				DimensionMember otherFirstMember = memberMap.get(bvi.next());
				DimensionMember otherLastMember = otherFirstMember;
				while (bvi.hasNext()) {
					otherLastMember = memberMap.get(bvi.next());
				}
				DimensionMember other = new MultiRangeDimensionMember(dim
						,((RangeDimensionMember)otherFirstMember).getStart()
						, ((RangeDimensionMember)otherLastMember).getEnd());
				other.setLabel("Other");//FIXME localize
				dim.addMember(other);
			}
			
		}
		
		dim.setType(col.getType().getName());
	}

	/**
	 * Default hook that keeps every value as a member; it has the same signature as
	 * DataDiscriminator.isAggregatedField.
	 */
	public boolean isAggregatedField(Object value, DataColumn col, ColumnDataSetImpl dataSet) {
		return false;
	}	

	abstract public Object getStart(Object date);
	
	abstract public Object getEnd(Object date);
	
	abstract public Object getBucketValue(Object date);
	
	@Override
	public Expression getExpression(DimensionMember dimensionMember, ExpressionEvaluator eval) {
		RangeDimensionMember rdm = (RangeDimensionMember) dimensionMember;
		return createRangeExpression((ColumnBasedDimensionImpl) rdm.getDimension(), eval, rdm.getStart(), rdm.getEnd());
	}

	/**
	 * When an OTHER member is selected (the last one wins if there are several), the result is the
	 * selected ranges ORed with the negation of the ranges of the other member's ranked members
	 * that were not selected. The result is null when that excluded list is empty or holds an All
	 * member.
	 */
	@Override
	public Expression getExpression(List<? extends DimensionMember> memberList, ExpressionEvaluator eval) {
		// Clone list to avoid causing problems with removal
		memberList = new ArrayList<DimensionMember>(memberList);
		
		// Pull out "other" member, if it exists.
		OtherDimensionMember other = null;
		Iterator<? extends DimensionMember> mi = memberList.iterator();
		while (mi.hasNext()) {
			DimensionMember m = mi.next();
			if (m.getDimensionMemberType().equals(DimensionMember.DimensionMemberType.OTHER)) {
				other = (OtherDimensionMember) m;
				mi.remove();
			}
		}
		// build expression from ranges sorted by lowest value, combining adjacent ranges
		Expression expr = buildRangeFromMembers(memberList, eval);
		
		// If no "other" member just return the expression
		if (other == null) {
			return expr;
		}
		else {
			// combine with exclusion of "other" membes ranked members
			List<? extends DimensionMember> otherMemberList = other.getRankedMembers();
			otherMemberList.removeAll(memberList);
			Operator excludeExpr = buildRangeFromMembers(otherMemberList, eval);
			return excludeExpr == null ? null : eval.or(expr, excludeExpr.not(true));
		}
		
	}

	// return Operator.in expression including all the ranges for all the members in the List
	// Returns null if list for memberList contains an All member.
	protected Operator buildRangeFromMembers(List<? extends DimensionMember> memberList, ExpressionEvaluator eval) {
		if (memberList == null || memberList.isEmpty()) {
			return null;
		}
		memberList = new ArrayList<DimensionMember>(memberList);
		Collections.sort(memberList);
		Object bottom = null;
		Object top = null;
		Operator expr = null;
		ColumnBasedDimensionImpl dim = null;
		boolean includeNull = false;
		for (DimensionMember member : memberList) {
			if (dim == null) {
				dim = (ColumnBasedDimensionImpl) member.getDimension();
			} else if (dim != member.getDimension()) {
				throw new IllegalArgumentException("members in list must all be from the same dimension");
			}
			switch (member.getDimensionMemberType()) {
			case RANGE:
				RangeDimensionMember range = (RangeDimensionMember) member;
				if (range.isNullMember()) {
					includeNull = true;
				} else {
					if (bottom == null) {
						bottom = range.getStart();
						top = range.getEnd();
					} else if (areAdjacentValues(top, range.getStart())) {
						top = range.getEnd();
					} else {
						Expression currentRange = createRangeExpression(dim, eval, bottom, top);
						expr = (Operator) eval.or(expr, currentRange);
						bottom = range.getStart();
						top = range.getEnd();
					}
				}
				break;
			case ALL:
				return null;
			default:
				throw new IllegalArgumentException("unexpected member type: " + member.getDimensionMemberType());
			}
		}
		if (bottom != null) {
			expr = (Operator) eval.or(expr, createRangeExpression(dim, eval, bottom, top));
		}
		if (includeNull) {
			expr = (Operator) eval.or(expr, createRangeExpression(dim, eval, null, null));
		}
		return expr;
	}
	
	/**
	 * A null start stands for the null bucket and yields a field-equals-null test. Otherwise both
	 * endpoints go through getRangeEndValue. For TIME fields, each non-null endpoint must be a
	 * Timestamp; it is rewrapped as java.sql.Time with the same milliseconds.
	 */
	protected Operator createRangeExpression(ColumnBasedDimensionImpl dim, ExpressionEvaluator eval
			, Object start, Object end) {
		Expression fieldVar = eval.getVariable(dim.getFieldExpression());
		start = updateLegacyStartTimeLiterals(fieldVar.getObjectType(), start);
		end = updateLegacyEndTimeLiterals(fieldVar.getObjectType(), end);
		boolean isTime = fieldVar.getObjectType() == ObjectType.TIME;
		if (start == null) {
			return eval.getOperator("equals", fieldVar, eval.getNull());
		}
		Range range = eval.getExpressionFactory().getRange();
		Object startRangeVal = getRangeEndValue(start);
		if (isTime && startRangeVal != null) {
			Timestamp ts = (Timestamp) startRangeVal;
			startRangeVal = new Time(ts.getTime());
		}
		range.setStart(eval.getLiteral(startRangeVal));
		Object endRangeVal = getRangeEndValue(end);
		if (isTime && endRangeVal != null) {
			Timestamp ts = (Timestamp) endRangeVal;
			endRangeVal = new Time(ts.getTime());
		}		
		range.setEnd(eval.getLiteral(endRangeVal));
		return eval.getOperator("in", fieldVar, range);
	}

	/**
	 * Identity hooks that subclasses may override to adjust start and end literals for the field's
	 * object type.
	 */
	public Object updateLegacyStartTimeLiterals(ObjectType objectType, Object startTime) {
		return startTime;
	}

	public Object updateLegacyEndTimeLiterals(ObjectType objectType, Object endTime) {
		return endTime;
	}	

	/**
	 * Hook that maps a member endpoint to the value used as a range literal; the default returns
	 * it unchanged.
	 */
	protected Object getRangeEndValue(Object value) {
		return value;	// better be a Literal!
	}

	/**
	 * True when both are null, or when o1 is non-null and equals o2.
	 */
	public static boolean equalsWithNull(Object o1, Object o2) {
		return  (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
	}

	/**
	 * Must return true when start directly follows top, so that buildRangeFromMembers merges the
	 * two ranges into one.
	 */
	protected abstract boolean areAdjacentValues(Object top, Object start);

	/**
	 * Default member index passed to RangeDimensionMember; subclasses override it.
	 */
	public int getIndex(Object val) {
		return -1;
	}
}
