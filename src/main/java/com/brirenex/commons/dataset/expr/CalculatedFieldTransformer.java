/*
 * Expands variables that name calculated fields into their formulas, transforming each formula
 * recursively and recording each variable it visits. A negated variable passes its negation to the
 * expanded formula, and the result goes through addParens. Variables with no formula are returned
 * as they are.
 */
package com.brirenex.commons.dataset.expr;

import java.util.HashSet;
import java.util.Set;

public class CalculatedFieldTransformer extends ExpressionTransformerImpl
{
  private ExpressionLookup lookup;
  private Set<Variable> variables = new HashSet<Variable>();

  public CalculatedFieldTransformer(ExpressionEvaluator evaluator, ExpressionLookup lookup)
  {
    super(evaluator);
    this.lookup = lookup;
  }

  protected Expression getVariable(Variable var)
  {
    // Added before the lookup, so replaced variables are recorded as well as kept ones.
    variables.add(var);
    Expression formula = lookup.lookupExpression(var);
    if (formula != null)
    {
      formula = get(formula);
      if (formula instanceof Operator)
        formula = ((Operator) formula).not(var.isNot());
      else if (formula instanceof Variable)
        formula = ((Variable) formula).not(var.isNot());
      return addParens(formula);
    }
    return var;
  }

  public Set<Variable> getVariables()
  {
    return variables;
  }

  public interface ExpressionLookup
  {
    Expression lookupExpression(Variable var);
  }
}
