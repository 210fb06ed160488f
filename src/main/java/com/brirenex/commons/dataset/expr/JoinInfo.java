/*
 * Holds the description of one join between data sets: the join type, the table aliases, the
 * target data set id, the from and to fields, and the join condition. The condition is kept both
 * as an Expression and as its string form, and setJoinExpression keeps the two in step. Only the
 * string survives serialization because the Expression is transient. Equality and hashing rest on
 * the alias, the expression string and the target data set id alone. toString renders the join as
 * SQL-like text and uses rq to quote names.
 */
package com.brirenex.commons.dataset.expr;

import java.io.Serializable;

/*
 * Contains info about joins.
 * 
 * joinType -- inner|leftOuter... etc
 */

public class JoinInfo implements Cloneable, Serializable {
	

	public static final String INNER = "inner";
	public static final String LEFT_OUTER = "leftOuter";
	public static final String RIGHT_OUTER = "rightOuter";
	public static final String FULL_OUTER = "fullOuter";
	/**
	 * Used until setJoinType is called; toString treats any value other than the three outer types
	 * as a plain join.
	 */
	public static final String DEFAULT_JOIN_TYPE = INNER;

	private boolean isComplexJoin = false;
	private String leftTableAlias;
	private String rightTableAlias;
	private String alias;
	private String referenceId;
	private String fromField;
	private String toField;
	private String joinType = DEFAULT_JOIN_TYPE;
	/**
	 * Transient, so after deserialization only joinExpressionString remains and getJoinExpression
	 * returns null.
	 */
	private transient Expression joinExpression;
	private String toDataSetId;
	private String joinExpressionString;
	private int weight = 1;

	public String getLeftTableAlias() {
		return leftTableAlias;
	}

	public void setLeftTableAlias(String leftTableAlias) {
		this.leftTableAlias = leftTableAlias;
	}

	public String getRightTableAlias() {
		return rightTableAlias;
	}

	public void setRightTableAlias(String rightTableAlias) {
		this.rightTableAlias = rightTableAlias;
	}

	public String getJoinType() {
		return joinType;
	}

	public void setJoinType(String joinType) {
		this.joinType = joinType;
	}

	public String getFromField() {
		return fromField;
	}

	public void setFromField(String fromColumn) {
		this.fromField = fromColumn;
	}

	public String getToField() {
		return toField;
	}

	public void setToField(String toColumn) {
		this.toField = toColumn;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String refId) {
		this.referenceId = refId;
	}

	/**
	 * Copies each field into a new instance instead of calling super.clone; the joinExpression
	 * reference is shared between original and copy.
	 */
	public Object clone() {
		JoinInfo ji = new JoinInfo();
		ji.alias = this.alias;
		ji.referenceId = this.referenceId;
		ji.fromField = this.fromField;
		ji.joinType = this.joinType;
		ji.toField = this.toField;
		ji.joinExpression = this.joinExpression;
		ji.joinExpressionString = this.joinExpressionString;
		ji.isComplexJoin = this.isComplexJoin;
		ji.leftTableAlias = this.leftTableAlias;
		ji.rightTableAlias = this.rightTableAlias;
		ji.toDataSetId = this.toDataSetId;
		ji.weight = this.weight;
		
		return ji;
	}
	
	// this is not a substitute for correct hashCode and equals methods. just
	// helps with these implementations
	public static boolean equalsWithNull(Object o1, Object o2) {
		return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
	}

	/**
	 * Compares only alias, joinExpressionString and toDataSetId, matching hashCode, so joins that
	 * differ only in type, fields, aliases or weight are equal.
	 */
	public boolean equals(Object o) {		
		if (!(o instanceof JoinInfo)) {
			return false;
		}
		JoinInfo ji = (JoinInfo) o;		
		return equalsWithNull(this.alias, ji.alias) &&
			   equalsWithNull(this.joinExpressionString, ji.joinExpressionString) &&
			   equalsWithNull(this.toDataSetId, ji.toDataSetId);
	}

	public int hashCode() {
		// Standard 31-multiplier hash over the same three fields that equals uses, with null
		// counting as 0.
		int h = (alias == null) ? 0 : alias.hashCode();
		h = 31 * h + ((joinExpressionString == null) ? 0 : joinExpressionString.hashCode());
		h = 31 * h + ((toDataSetId == null) ? 0 : toDataSetId.hashCode());
		return h;
	}

	public boolean getIsComplexJoin() {
		return isComplexJoin;
	}

	public void setIsComplexJoin(boolean isComplexJoin) {
		this.isComplexJoin = isComplexJoin;
	}

	public Expression getJoinExpression() {
		return this.joinExpression;
	}

	public String getJoinExpressionString() {
		return this.joinExpressionString;
	}

	/**
	 * Sets only the string form; joinExpression is not changed.
	 */
	public void setJoinExpressionString(String exprStr) {
		this.joinExpressionString = exprStr;
	}

	public void setJoinExpression(Expression expr) {
		this.joinExpression = expr;
		// Keeps the string form in step with the Expression, and that string also feeds equals and
		// hashCode.
		this.joinExpressionString = (expr == null) ? null : expr.toString();
	}

	public void setToDataSetId(String dsid) {
		this.toDataSetId = dsid;
	}

	public String getToDataSetId() {
		return this.toDataSetId;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String join;
		// Maps the stored join type to SQL keywords; inner and any unknown value both become a
		// plain join.
		if (joinType.equals(FULL_OUTER)) {
			join = "full outer join";
		} else if (joinType.equals(LEFT_OUTER)) {
			join = "left outer join";
		} else if (joinType.equals(RIGHT_OUTER)) {
			join = "right outer join";
		} else {
			join = "join";
		}
		// Complex joins print the aliases and the raw expression string. Simple joins print join,
		// then the data set, the alias and on (condition). The condition comes from the
		// Expression's translated form, else the stored string, else a NULL marker.
		if (isComplexJoin) {
			sb.append("alias='" + alias + ", leftTable alias='" +  leftTableAlias + ", rightTable alias='" + rightTableAlias + "', ");
			sb.append(joinExpressionString);
		} else {
			String toDataSetIdString = (toDataSetId == null) ? "toDataSetId=NULL" : toDataSetId;
			String aliasString = (alias == null) ? "alias=NULL" : alias;
			String joinExpressionTranslatedString = (joinExpression != null) ? joinExpression.toTranslatedString() : 
					(joinExpressionString != null) ? joinExpressionString : "joinExpression=NULL";
			sb.append(join).append(' ').append(rq(toDataSetIdString)).append(' ')
			  .append(rq(aliasString)).append(" on (")
		      .append(joinExpressionTranslatedString).append(')');
		}
		return sb.toString();
	}
	
	/**
	 * Double-quotes a name that is not a plain identifier, then doubles single quotes, for example
	 * a'b becomes a''b and order lines becomes "order lines".
	 */
	public static String rq(String s) {
		// Example: order lines fails the identifier pattern because of the space, so it becomes
		// "order lines"; a'b passes because quotes are allowed after the first character, and the
		// next step turns it into a''b.
		if (!s.matches("[a-zA-Z_$\\u00C0-\\uFFFE][a-zA-Z_$0-9'\\u00C0-\\uFFFE]*"))
			s = '"' + s.replace("\"", "\"\"") + '"';
		return s.replaceAll("'", "''");
	}
}
