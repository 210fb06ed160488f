package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Class representing a join between two data set columns
 * in a JoinedDataSetInfo.
 *
 */
public class Join implements Serializable {
	/**
	 * Used whenever the stored weight is zero or negative.
	 */
	public static final int DEFAULT_WEIGHT = 1;
	private String left;
	private String right;
	private String type;
	private String expr;			// expression controlling cardinality of join predicate
	private Expression parsedExpr;	// parsed expression controlling cardinality of join predicate
	private int weight;
	private int overloadedWeight;  // overloadedWeight of this join, used during graph-manipulations
	
	@EasyXML.MapToAttribute
	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	@EasyXML.MapToAttribute
	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}

	@EasyXML.MapToAttribute
	public String getType() {
		// A null type reads as "inner", so an unset type and "inner" compare and hash alike.
		if(type != null) return type;
		return getDefaultJoinType();
	}

	public void setType(String type) {
		this.type = type;
	}
	
	@EasyXML.MapToAttribute
	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}
	
	public Expression getParsedExpr() {
		return parsedExpr;
	}
	
	public void setParsedExpr(Expression parsedExpr) {
		this.parsedExpr = parsedExpr;
	}

	@EasyXML.MapToAttribute
	public int getWeight() {
		// A non-positive weight is replaced and written back: after setWeight(-3) this returns 1.
		if (weight <= 0) {
			weight  = DEFAULT_WEIGHT;
		}
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	
	/**
	 * Getter for internal field overloadedWeight.
	 * WARNING: DO NOT use externally; getter for graph analysis tools.
	 */
	public int getOverloadedWeight() {
		// Uses the raw weight field, not getWeight(), so a join whose weight was never set reports
		// 0 here.
		if (overloadedWeight == 0) {   // unless the overloaded-weight has already been set, 
									   // will initialize to the weight, right here
			overloadedWeight = weight;
		}
		return overloadedWeight;
	}

	
	/**
	 *  WARNING: DO NOT use externally; setter for graph analysis tools.
	 */
	public void setOverloadedWeight(int overloadedWeight) {
		this.overloadedWeight = overloadedWeight;
	}
	
	/**
	 * WARNING: DO NOT use externally; 
	 * setter for graph analysis tools to alter overloaded weights.
	 */
	public void addToOverloadedWeight(int weight) {
		// Seeds from weight as getOverloadedWeight does: with weight 2 and no overload yet, adding
		// 3 gives 5.
		if (this.overloadedWeight == 0) {
			this.overloadedWeight = this.weight;
		}
		
		this.overloadedWeight += weight;
	}
	
    /** 
     * Returns the default join type
     */
    public static String getDefaultJoinType() {
    	return "inner";
    }
    
    /**
     * This is reserved for debugging.
     */
	public String toString() {
		String leftString, rightString, typeString, exprString;
		leftString = getLeft() == null ? "NULL" : getLeft();
		rightString = getRight() == null ? "NULL" : getRight();
		typeString = getType() == null ? "NULL" : getType();
		exprString = getExpr() == null ? "NULL" : getExpr();
		
		String weightString = Integer.toString(getWeight());
		// format of the join attributes, note sequence goes: left, right, type, weight, expr.
		return new StringBuffer("<join left='")
		    .append(leftString)
			.append("' right='")
			.append(rightString)
			.append("' type='")
			.append(typeString)
			.append("' weight='")
			.append(weightString)
			.append("' expr='")
			.append(exprString)
			.append("'/>") 
			.toString();		
	}

	/**
	 * Returns a copy of this join. The overloaded weight is not copied.
	 * Joins are used in Sets, so equals and hashCode are defined; see hashCode.
	 */
	public Join getJoinCopy() {
		Join j = new Join();
		j.setLeft(this.getLeft());
		j.setRight(this.getRight());
		// getType() never returns null, so the copy always holds an explicit type.
		j.setType(this.getType());
		j.setExpr(this.getExpr());
		j.setParsedExpr(this.getParsedExpr());
		j.setWeight(this.getWeight());
		return j;
	}
	
	/**
	 * Warning: Not a shallow clone! 
	 * 
	 * Creates a new join in which the 'left' is the 'right' of argument Join 'j' and the 'right' is the 'left' of argument Join 'j'.
	 * The join type is modified to reflect the reversal, see logic below; the cardinality expression is re-parsed.
	 * The other attributes, i.e. overload weight, weight are just copied.
	 * @param evaluator the ExpressionEvaluator used to parse the join expression (this method will not cast)
	 * @throws IllegalArgumentException if DomELParsingException happens
	 */
	public static Join reverseBasicJoin(Join j, ExpressionEvaluator evaluator) {
		if (j == null) return null;
		String jLeft = j.getLeft();
		String jRight = j.getRight();
		String jExpr = j.getExpr();
		int jWeight = j.getWeight();
		int jOverloadedWeight = j.getOverloadedWeight();
		
		Expression jParsedExprCopy;
		try {
			// Parsed again, so the reversed join does not share j's parsed expression.
			jParsedExprCopy = evaluator.parseExpression(jExpr);
		}
		catch (DomELParsingException de) {
			throw new IllegalArgumentException("could not parse expression for join '" + j + "'. " + de.getMessage());
		}
		
		String jJoinType = null;
		// If the join-type of 'j' is specified,
		// set the new join-type to type to follow logic below:
		//		Reverse the join. "leftOuter" becomes rightOuter and "rightOuter" becomes leftOuter;
		//		"fullOuter" and "inner" remain the same
		if (StringUtils.isBlank(j.getType())) {
			jJoinType = getDefaultJoinType();
		}
		else if (j.getType().equals("leftOuter")) {
			jJoinType = "rightOuter";
		}
		else if (j.getType().equals("rightOuter")) {
			jJoinType = "leftOuter";
		}
		else if (j.getType().equals("fullOuter") || j.getType().equals("inner")) {
			jJoinType = j.getType();
		}
		
		Join rJoin = new Join();
		rJoin.setLeft(jRight);
		rJoin.setRight(jLeft);
		rJoin.setType(jJoinType);
		rJoin.setParsedExpr(jParsedExprCopy);
		rJoin.setExpr(jExpr);
		rJoin.setWeight(jWeight);
		// Reading j's overloaded weight seeds it on j when it was unset.
		rJoin.setOverloadedWeight(jOverloadedWeight);
		return rJoin;
	}
	
	
	@Override
	/**
	 * Keep this as just the basic definition: left, right, type and weight all match.
	 * Sets of Joins rely on equals() and hashCode() using only left, right, type and weight.
	 */
	public int hashCode() {
          // Built from getters, so weights of 0 or below hash as 1. expr and the overloaded weight
          // are excluded: joins differing only in those are equal.
          return Objects.hash(getLeft(), getRight(), getType(), getWeight());
	}
	
	@Override
	/**
	 * @see note at definition of hashCode, above
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		// The class check means a subclass instance never equals a Join.
		if (o == null || getClass() != o.getClass()) return false;
		
		Join j = (Join)o;
		return Objects.equals(getLeft(), j.getLeft()) && Objects.equals(getRight(), j.getRight()) &&
				Objects.equals(getType(), j.getType()) && getWeight() == j.getWeight();
	}
	
	/**
	 * For debugging complex graph computations. Allows you to find the joins 
	 * that are causing your problem.
	 *
	 */
	public static String printListOfJoin(List<Join> joins) {
		if (joins == null || joins.size() <= 0) {
			return "NO List<Join> to print.";
		}
		StringBuilder sb = new StringBuilder();
		// Sums overloaded weights; reading them also seeds any unset ones. Null entries are
		// skipped.
		int overloadedWeight = 0;
		for (Join j : joins) {
		if (j != null) {
			sb.append(j.toString() + ", \n");
			overloadedWeight += j.getOverloadedWeight();
		    }
		}
		sb.append("  total graph weight: " + overloadedWeight);
		sb.append("\n\n");
		return sb.toString();
	}
	
}
