package com.brirenex.commons.dataset.expr;

/**
 * Binary arithmetic operator (add, subtract, multiply, divide, percentRatio).
 * Operand types must be numeric. If both are integers, the result
 * is an integer, otherwise the result is a decimal.
 */
public class ArithmeticOperator extends AbstractOperator
{
  public static final String ADD = "add";
  public static final String SUBTRACT = "subtract";
  public static final String MULTIPLY = "multiply";
  public static final String DIVIDE = "divide";
  public static final String PERCENT_FIELD_RATIO = "percentRatio";
  
  public ExpressionType getExpressionType()
  {
    return ExpressionType.ARITHMETIC;
  }

  /**
   * Only the first two operands are type-checked. The result is INTEGER only when both are
   * INTEGER or LONG, e.g. INTEGER with DECIMAL gives DECIMAL. Any non-numeric operand throws.
   */
  public ObjectType getObjectType()
  {
    Expression o1 = getOperand(0);
    Expression o2 = getOperand(1);
    if (!isOperandTypeValid(o1))
      throw new IllegalArgumentException("operand " + o1 + " must be decimal or integer");
    if (!isOperandTypeValid(o2))
      throw new IllegalArgumentException("operand " + o2 + " must be decimal or integer");
    if (!o1.getObjectType().equals(ObjectType.DECIMAL) &&
        !o2.getObjectType().equals(ObjectType.DECIMAL))
      return ObjectType.INTEGER;
    return ObjectType.DECIMAL;
  }

  private boolean isOperandTypeValid(Expression operand)
  {
    return operand.getObjectType().equals(ObjectType.DECIMAL) ||
           operand.getObjectType().equals(ObjectType.INTEGER) ||
           operand.getObjectType().equals(ObjectType.LONG);
  }

  public boolean isAnyAry()
  {
    return false;
  }

  /**
   * A right operand of the same precedence is wrapped too, so a - (b - c) keeps its grouping.
   */
  protected boolean operandNeedsParens(Operator operand)
  {
    return super.operandNeedsParens(operand) || (getOperandCount() > 0 && operand.getPrecedence() == getPrecedence());
  }

  public boolean isBinary()
  {
    return true;
  }

  public boolean isUnary()
  {
    return false;
  }

  /**
   * All operands are joined with the symbol, so three operands print as a + b + c. Parens come
   * from the operands themselves.
   */
  public String toBaseString()
  {
    StringBuffer b = new StringBuffer();
    for (Expression o: getOperands())
    {
      if (b.length() > 0)
        b.append(" " + getSymbol() + " ");
      b.append(o.toString());
    }
    return b.toString();
  }
    
    public String toBaseTranslatedString()
    {
      StringBuffer b = new StringBuffer();
      for (Expression o: getOperands())
      {
        if (b.length() > 0)
          b.append(" " + getSymbol() + " ");
        b.append(o.toTranslatedString());
      }
      return b.toString();
    }


  /**
   * Multiply, divide and percentRatio (5) bind tighter than add and subtract (4).
   * setOperandParensIfNeeded relies on this ordering.
   */
  public int getPrecedence()
  {
    if (getName().equals(ADD) || getName().equals(SUBTRACT))
      return 4;
    return 5;
  }
}
