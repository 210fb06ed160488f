package com.brirenex.commons.dataset.expr;

import java.util.HashMap;
import java.util.Map;

/*
 * Supports expression like this:
 * 
 * count(column / otherColumn)
 * count(simpleVars / `complex var`)
 * 
 * A division of two non-literal operands is turned into a division of the
 * aggregated operands; anything else is wrapped in the aggregate function.
 */
 
public class EMEAExpressionTransformer extends ExpressionTransformerImpl
{
    /**
     * Name of the aggregate function that get and getVariable wrap around non-split expressions.
     */
    private String aggregateFunction ;

    private Map<String,String> formulaMap = new HashMap<String,String>() ;
    
    private boolean needsTransforming ;
    public boolean needsTransforming() { return needsTransforming ; } ;
    public void setNeedsTransforming(boolean needs) { needsTransforming = needs ; }
     
	public EMEAExpressionTransformer(ExpressionEvaluator evaluator, String aggregateFunction)
	{
		super(evaluator) ;
		setAggregateFunction(aggregateFunction) ;	
	}
	
	/*
	 * A division is split into the division of its transformed operands,
	 * any other operator is aggregated as a whole.
	 */
	 @Override
     protected Expression get(Operator expr)
     {		
		 if ( checkIfTransformationNeeded(expr))
		 {
			// Set whenever a division is split and never cleared here; callers reset it through
			// setNeedsTransforming.
			needsTransforming = true ;
			
		    Expression lhs = super.get(expr.getOperand(0)) ;
		    Expression rhs = super.get(expr.getOperand(1)) ;
		    // For count(a / b) this builds count(a) / count(b); wrapIt parenthesizes any
		    // multi-operand side.
		    return getExpressionEvaluator().getOperator(
		    		"divide", wrapIt(lhs), wrapIt(rhs)) ;
		 }
		    return aggIt(expr) ;
     }
	 
	  protected boolean checkIfTransformationNeeded(Expression expr)
	  {
		  if (!(expr instanceof Operator)) return false;
		  Operator op = (Operator) expr;
		  

		  // Only a division whose operands are both non-literal is split, so count(a / 2) stays
		  // aggregated as a whole.
		  if (!op.getName().equals("divide")) return false;

		  if (op.getOperand(0) instanceof Literal) return false;
		  if (op.getOperand(1) instanceof Literal) return false;
		  return true;

	  }
	  
	  
	  /* Cache the formula by name so that it can be re-used if a column or var
	   * that uses that name is present in later expressions.
	   * 
	   */
	  public void setFormula(String var, String formula)
	  {
		  // A later call with the same name replaces the earlier formula.
		  formulaMap.put(var, formula) ;
	  }
	  
	  public String lookupFormula(Variable var)
	  {
		 return formulaMap.get(var.getFullName()) ;
	  }
	  
	 /* 
	  * Uses the cached formula of the variable when it is a division that needs
	  * transforming, otherwise aggregates the variable itself.
	  */
	 @Override
	 protected Expression getVariable(Variable var)
	 {
		 // look up column name in map
		 String formula = lookupFormula(var) ;
		if (formula != null)
		{
				try
				{
					Expression e = getExpressionEvaluator().parseExpression(formula) ;	
					if (checkIfTransformationNeeded(e))
					{
						// A variable whose cached formula is such a division is replaced by the
						// split formula rather than aggregated by name.
						return get(e) ;
					}
					else
					{
						return aggIt(var) ;
					}
				}
				catch (Exception e)
				{
					// Also catches failures raised while transforming the parsed formula, not only
					// parse errors.
					throw new RuntimeException("error parsing formula " + formula, e) ;
				}
		}
		 return aggIt(var) ;
	 }


	 private Expression wrapIt(Expression expr)
	 {
		 if (expr instanceof Operator)
		 {
			 Operator oret = (Operator)expr ;
			 // Single-operand operators such as count(x) get no parentheses.
			 if (oret.getOperands().size() > 1)
			 {
				 oret.setParen(true) ;
			 }
		 }
		 return expr ;
	 }

	
	 protected Operator aggIt(Expression expr)
	 {
	     return getExpressionEvaluator().getOperator(getAggregateFunction(), expr);
	 }

	public void setAggregateFunction(String aggregateFunction) {
		this.aggregateFunction = aggregateFunction;
	}

	public String getAggregateFunction() {
		return aggregateFunction;
	}


}
