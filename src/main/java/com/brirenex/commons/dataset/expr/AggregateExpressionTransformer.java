/*
 * Rewrites an expression tree so that aggregation is applied at the right level. Constants get a
 * constant aggregate. An operator is rebuilt with each operand transformed recursively when an
 * operand is already an aggregate, or when it is a divide or percentRatio over two or more
 * non-literal operands under Sum or Average. Any other operator is wrapped whole in the aggregate.
 * A variable with a formula registered through setFormula is replaced by its transformed formula,
 * and the class also serves as the formula lookup for CalculatedFieldTransformer. A given
 * AggregateCreator builds the aggregates; otherwise the evaluator's operator named by
 * aggregateFunction is used.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AggregateExpressionTransformer extends ExpressionTransformerImpl implements CalculatedFieldTransformer.ExpressionLookup 
{
  private static final Log log =
          LogFactory.getLog(AggregateExpressionTransformer.class);
  
  
  /**
   * Compared with aggregateFunction through equals, so the case must match exactly.
   */
  public static final String Sum = "Sum";
  public static final String Average = "Average";
  public static final String Count = "Count";
  
  private String aggregateFunction;
  private AggregateCreator aggregateCreator;
  /**
   * Keyed by the variable's full name, as read in lookupExpression.
   */
  private Map<String, Operator> formulaMap = new HashMap<String, Operator>();

  public AggregateExpressionTransformer(ExpressionEvaluator evaluator, String aggregateFunction)
  {
      this(evaluator, aggregateFunction, null);
  }
  
  public AggregateExpressionTransformer(ExpressionEvaluator evaluator, String aggregateFunction, AggregateCreator aggCreator)
  {
      super(evaluator);
      this.aggregateFunction = aggregateFunction;
      this.aggregateCreator = aggCreator;
  }

  /**
   * Example with Sum: a / b over two plain variables counts nonAgg = 2 and is a divide, so it
   * becomes divide(Sum(a), Sum(b)) rather than Sum(a / b).
   */
  protected Expression get(Operator expr)
  {
    if (ExpressionEvaluator.isConstantExpression(expr))
    {
      if (aggregateCreator != null)
          return aggregateCreator.createConstantAggregate(expr);
      else
          return getExpressionEvaluator().getOperator(aggregateFunction, expr);
    }
    else if (applyAggregatesToOperands(expr))
    {
      List<Expression> operands = new ArrayList<Expression>(); 
      for (Expression op: expr.getOperands())
        operands.add(addParens(get(op)));
      return getExpressionEvaluator().getOperator(expr.getName(), operands.toArray(new Expression[0]));
    }
    return createAggregate(expr);
  }

  /**
   * Literals are left out of both counts. Example: a / 2 under Sum gives nonAgg = 1, so the whole
   * quotient is aggregated.
   */
  protected boolean applyAggregatesToOperands(Operator expr)
  {
      Operator op = expr;
    int nonAgg = 0;
    int agg = 0;
    for (Expression operand: expr.getOperands())
    {
      if (!(operand instanceof Literal))
      {
        if (ExpressionEvaluator.isAggregate(operand))
          agg ++;
        else
          nonAgg ++;
      }
    }
    if (agg > 0)
      return true;
    return nonAgg >= 2 && (op.getName().equals(ArithmeticOperator.DIVIDE) || op.getName().equals(ArithmeticOperator.PERCENT_FIELD_RATIO)) && 
        (aggregateFunction.equals(Sum) || aggregateFunction.equals(Average));
  }
  
  /**
   * A registered formula is transformed in place of the variable; otherwise the variable itself is
   * wrapped in the aggregate.
   */
  protected Expression getVariable(Variable var)
  {
    Expression formula = lookupExpression(var);
    if (formula != null)
      return get(formula);
    else
        return createAggregate(var);
  }

  public Expression get(Literal expr)
  {
      if (aggregateCreator != null)
          return aggregateCreator.createConstantAggregate(expr);
      else
          return getExpressionEvaluator().getOperator(aggregateFunction, expr);
  }
  
  /**
   * A failure in the creator is logged and not rethrown; the evaluator's operator named by the
   * current function is used instead.
   */
  public Expression createAggregate(Expression expr) {
      
      if (aggregateCreator != null) {
          try 
          {
              return aggregateCreator.createAggregate(expr);
          } 
          catch (Exception e) 
          {
              log.error(e.getMessage(), e);
          }
      }
      return getExpressionEvaluator().getOperator(getAggregateFunction(), expr);
  }
  
  public void setAggregateFunction(String aggregateFunction) { this.aggregateFunction = aggregateFunction; }
  public String getAggregateFunction() { return aggregateFunction; }

  /**
   * A second call with the same name replaces the earlier formula.
   */
  public void setFormula(String var, Operator formula)
  {
    formulaMap.put(var, formula);
  }
  
  /**
   * Returns null for a name with no registered formula, which makes getVariable aggregate the
   * variable directly.
   */
  public Expression lookupExpression(Variable var) { return formulaMap.get(var.getFullName()); }
}
