package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Used to optimize large lists.
public class InListHandler {
	private ExpressionEvaluator eval;
	
	public InListHandler(ExpressionEvaluator eval) {
		this.eval = eval;
	}

	/**
	 * splits in lists into multiple nested ORs containing chunks of limit or smaller.
	 * In SQL, this is immediately ignorable if null is not in list and not is false.
	 * If null is part of the list but not is false: "x in (null, a, b, ...)" becomes "(x in (a, b, ...) or x = null)"
	 * If null is not part of the list but not is true: "x not in (a, b, ...)" becomes "(x not in (a, b, ...) or x = null)"
	 * If a null check is added, nested in is replaced with an in that doesn't return true for null.
	 * @param in
	 * @param limit
	 * @return the original in operator if no splitting or null handling is needed.
	 */
	public Operator splitInList(In in, int limit) {
		if (!in.getName().equals(In.IN) || in.getOperandCount() != 2 || !(in.getRHS() instanceof ExpressionList)) {
			throw new IllegalArgumentException("only call splitInList() with an expression in " +
					"the form of 'x in (a, b, c, ...)'");
		}
		// A list already rewritten with its own null check is returned as is, so repeated calls do
		// not wrap it again.
		if (in.isIgnoreNull()) {
			return in; // already processed and null ignored.
		}
		ExpressionList list = (ExpressionList) in.getRHS();
		if (list.getMembers().isEmpty()) {
			// in empty list is always false/not in empty list is always true
			// x in () -> 1=0
			// x not in () -> 1=1
			return in.isNot() ? trueExpr(eval) : falseExpr(eval);
		}

		Operator in1, in2;
		Expression nullExpr = null;
		// find nulls. make another list that is the original list minus the nulls
		List<Expression> nonNullMembers = new ArrayList<Expression>(list.getMembers());
		// Every null literal is removed, and the last one found is kept for the equals check.
		for (Iterator<Expression> mi = nonNullMembers.iterator(); mi.hasNext(); ) {
			Expression member = mi.next();
			if (isNull(member)) {
				nullExpr = member;
				mi.remove();
			}
		}
		boolean listHasNull = nullExpr != null; // save for later
		
		// Since the empty case has already returned, reaching here means every member was a null
		// literal.
		if (nonNullMembers.isEmpty()) {
			// list of only nulls: "x in (null)" -> "x = null", "x not in (null)" -> "not x = null"
			if (!listHasNull) {
				throw new RuntimeException("not expected; did not find null member in " + in);
			}
			Operator isNull = eval.getOperator("equals", in.getLHS(), nullExpr);
			isNull.setNot(in.isNot()); // this covers the "not in (null)" case
			return isNull;
		}
		
		// The size test counts the nulls too; when it passes only because of nulls, listHasNull is
		// already true.
		if (listHasNull || in.isNot() || list.getMembers().size() > limit) {
			
			// nonNullInExpr is used later if handling nulls requires an extra top-level or expression. In the case of x in (null, 1, 2), nonNullInExpr would be x in (1, 2)
			Operator nonNullInExpr;
			if (nonNullMembers.size() > limit) {
				// x in (a, b, c, d)...
				// => (x in (a, b) or x in (c, d))...
				List<Operator> ins = new ArrayList<Operator>(); 
				for (int i = 0; i < nonNullMembers.size(); i += limit) {
					List<Expression> sublist = nonNullMembers.subList(i, Math.min(i + limit, nonNullMembers.size()));
					Operator inPart = eval.getOperator("in", in.getLHS(), eval.getExpressionList(sublist));
					ins.add(inPart);
				}
				nonNullInExpr = (Operator) eval.or(ins.toArray(new Operator[]{}));
				// The parentheses keep the or group together so that setNot below negates all of
				// it.
				nonNullInExpr.setParen(true);
			} else {
				nonNullInExpr = eval.getOperator("in", in.getLHS(), eval.getExpressionList(nonNullMembers));
			}
			nonNullInExpr.setNot(in.isNot());
			in1 = nonNullInExpr;
			// Since == binds tighter than ^, this is true when exactly one of "not" and "has null"
			// holds; a null check is added only in that case.
			if (in.isNot() ^ listHasNull == true) {
				// add null check.
				// "x not in (a, ...)" and "x in (null, a,...)"
				// => "(x not in (a, ...) or x = null)" and "(x in (a, ...) or x = null)"
				if (nonNullInExpr instanceof In) {
					((In) nonNullInExpr).setIgnoreNull(true); // ignore null, since this is taken care of by the subsequent or x is null check
				}
				in2 = eval.getOperator("equals", in.getLHS(), eval.getNull());
				in2 = eval.getOperator("or", in1, in2);
				in2.setParen(true);
				return in2;
			} else {
				// "x not in (null, a, b, c,...)" becomes not (x in (a, b) or x in (c, d))...
				return in1;
			}
		} else {
			return in;
		}
	}	
	
	/**
	 * A constant condition built from literals that is always false (0 = 1); trueExpr is 1 = 1.
	 */
	public static Operator falseExpr(ExpressionEvaluator eval) {
		Expression zero = eval.getLiteral(0);
		Expression one = eval.getLiteral(1);
		return eval.getOperator("equals", zero, one);
	}
	
	public static Operator trueExpr(ExpressionEvaluator eval) {
		Expression one = eval.getLiteral(1);
		return eval.getOperator("equals", one, one);
	}

	/**
	 * Only a literal null counts; an expression that evaluates to null at run time does not.
	 */
	public static boolean isNull(Expression expr) {
		return expr.getExpressionType().equals(Expression.ExpressionType.LITERAL) && expr.getValue() == null;
	}	
}
