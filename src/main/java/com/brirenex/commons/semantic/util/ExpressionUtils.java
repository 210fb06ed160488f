package com.brirenex.commons.semantic.util;

import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Expression Helper class
 * 
 *
 */
public class ExpressionUtils {

	/**
	 * Utility function to get all join variables in the expression of source Join instance.
	 * @param join
	 * @param evaluator
	 * @return List of Variable arrays (Tuple 2-dim)
	 */
	public static List<Variable[]> getAllJoinVariablesForExpression(Join join, ExpressionEvaluator evaluator){
		List<Variable[]> varPair = new ArrayList<Variable[]>();
		// A null or empty join expression is passed on and yields an empty list.
		String expr = join.getExpr();
		return getAllJoinVariablesForExpression(expr, evaluator);
	}

	/**
	 * Utility function to get all join variables in the expression.
	 * @param expr
	 * @param evaluator
	 * @return List of Variable arrays (Tuple 2-dim)
	 */
	public static List<Variable[]> getAllJoinVariablesForExpression(String expr, ExpressionEvaluator evaluator){
		final List<Variable[]> varPair = new ArrayList<Variable[]>();
		
		
		// Null or empty input returns an empty list without calling the evaluator.
		if(expr!=null && expr.length()>0){
			Expression e = null;
			try{
				// Any parse failure is swallowed, so an unparsable expression and one with no
				// joins both give an empty list.
				e = evaluator.parseExpression(expr);
			}catch(Exception ex){
				// an expression that can't be parsed yields no join variables
				return varPair;
			}
			
			varPair.addAll(getAllJoinVariablesForExpression(e));
		}
		
		return varPair;
	}
	
	/**
	 * Utility function to get all join variables in the expression.
	 * @param expression
	 * @return List of Variable arrays (Tuple 2-dim)
	 */
	public static List<Variable[]> getAllJoinVariablesForExpression(Expression expression){
		final List<Variable[]> varPair = new ArrayList<Variable[]>();
		
		if(expression==null){
			return varPair;
		}
		
		new ExpressionWalker(){
			@Override
			public void comparison(ComparisonOperator op) {
				// Only these six comparison names count, and only when both operands are
				// variables. For example, a.x = b.y yields [a.x, b.y] in operand order, while a.x
				// = 5 yields nothing.
				if(!op.getName().equals("in") && (op.getName().equals("equals") || 
						op.getName().equals("greaterOrEqual") ||
						op.getName().equals("lessOrEqual") ||
						op.getName().equals("greater") ||
						op.getName().equals("less") ||
						op.getName().equals("notEqual"))){
					if(op.getOperand(0) instanceof Variable && op.getOperand(1) instanceof Variable){
						varPair.add(new Variable[]{(Variable)op.getOperand(0), (Variable)op.getOperand(1)});
					}
				}
				
			}
			
		}.walk(expression);
		
		return varPair;
	}
	
		
}
