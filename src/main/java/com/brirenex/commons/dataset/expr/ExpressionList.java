/*
 * Holds an ordered, mutable list of member expressions and presents it as a set-typed list
 * expression. Callers read the members' shared object type and java type from it, and it prints
 * the members in parentheses, either plain or translated.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ExpressionList implements Expression {
	private List<Expression> members = new ArrayList<Expression>();
	
	public ExpressionList()
	{
	}
	

	@Override
	public ObjectType getObjectType() {
		return ObjectType.SET;
	}

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.LIST;
	}

	
	/**
	 * Takes the first non-null member type, then returns null as soon as a later member has a
	 * different non-null type; members with a null type are skipped. Types A, null, A give A,
	 * types A, B give null, and an empty list gives null.
	 */
	public ObjectType getMemberType(){
		ObjectType memberType = null;
		for(Expression m : members) {
			if (memberType == null)
				memberType = m.getObjectType();
			else {
				if (m.getObjectType() != null && !m.getObjectType().equals(memberType))
					return null;
			}
		}
		return memberType;
	}
	
	public void setMembers(Collection<Expression> members) {
		// Builds a fresh list rather than clearing the old one, so the passed collection is only
		// copied from and any list handed out earlier by getMembers keeps its old contents.
		this.members = new ArrayList<Expression>();
		for(Expression m : members)
			addMember(m);
	}

	public void addMember(Expression member) {
		members.add(member);
	}

	/**
	 * Returns the live list, so adding to it adds members to this expression.
	 */
	public List<Expression> getMembers() {
		return members;
	}
	

	/**
	 * A new list holding the same members.
	 */
	public ExpressionList clone() {
		// The copy gets its own list but shares the member expression objects themselves.
		ExpressionList copy = new ExpressionList();
		copy.setMembers(members);
		return copy;
	}

	public Expression getProperty(String name) {
		return null;
	}

	public Object getValue() {
		return null;
	}

	/**
	 * The java type the members share (TypeUtil.getCompatibleType), java.lang.Object when there is
	 * none; "in" checks its left side against it.
	 */
	public String getJavaType() {
		String type = Object.class.getName();
		for (Expression m : members)
			type = TypeUtil.getCompatibleTypeOrDefault(type, m.getJavaType(), type);
		return type;
	}

	public String toString()
	{
		
		StringBuffer s = new StringBuffer("(");
		

		boolean first = true;
		// Members are joined with ", ", so two members give "(a, b)" and no members give "()".
		for(Expression m : members) {
			if (!first)
				s.append(", ");
			first = false;
			s.append(m.toString());
		}	
		s.append(")");

		return s.toString();
	}
	
	public String toTranslatedString()
	{
		
		StringBuffer s = new StringBuffer("(");

		Iterator mi = members.iterator();
		boolean first = true;

		while(mi.hasNext()) {
			if (!first)
				s.append(", ");
			first = false;
			Expression expr = (Expression) mi.next();
			s.append(expr.toTranslatedString());
		}	
		s.append(")");

		return s.toString();
	}


}
