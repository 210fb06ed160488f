/*
 * Base for operator nodes in an expression tree. It holds a name, an ordered operand list,
 * parenthesis and negation flags, and an OperatorDefinition that supplies the symbol and resolves
 * result types. Operands added through addOperand, setOperand or setOperands are wrapped in
 * parentheses when their precedence is lower than this operator's. The wrapping uses a clone, so
 * the node the caller passed in keeps its own flags. Rendering adds parentheses before the not
 * prefix, and type lookups fall back to the external Java type when the definition throws.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * Common implementation of an operator
 */
public abstract class AbstractOperator implements Operator, Cloneable
{
  private String name;
  /**
   * Order matters: getLHS and getRHS read positions 0 and 1, and equals and hashCode compare
   * operands by position.
   */
  private List<Expression> operands = new ArrayList<Expression>();
  private boolean paren;
  private boolean not;
  private boolean ignoreNull = false;
  /**
   * getSymbol dereferences this directly, and both type lookups go through it first.
   */
  private OperatorDefinition definition;
    /**
     * Used only when the definition fails to resolve a type from the operands.
     */
    private String externalJavaType;
  
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getSymbol() { return definition.getSymbol(); }

  /**
   * Returns the live list, so operands added through it skip the parenthesis wrapping that
   * addOperand does.
   */
  public List<Expression> getOperands()
  {
    return operands;
  }

  public int getOperandCount()
  {
    return operands.size();
  }

  public Expression getOperand(int i)
  {
    return operands.get(i);
  }

  public void deleteOperand(int i)
  {
    operands.remove(i);
  }

  public void setOperand(int i, Expression expr)
  {
    operands.set(i, setOperandParensIfNeeded(expr));
  }
  
  /**
   * A null list leaves the current operands untouched. Otherwise a fresh list is built and each
   * element passes through addOperand, so the caller's list is not kept.
   */
  public void setOperands(List<Expression> operands)
  {
  	if (operands != null)
  	{
  		this.operands = new ArrayList<Expression>();
      for (Expression op : operands)
	      addOperand(op);
  	}
  }

  public void addOperand(Expression expr)
  {
    operands.add(setOperandParensIfNeeded(expr));
  }

  /**
   * Example: a multiply (precedence 5 in ArithmeticOperator) given an add operand (precedence 4)
   * stores a parenthesized clone, which prints as (a + b) * c; the add passed in keeps paren
   * false.
   */
  private Expression setOperandParensIfNeeded(Expression operand)
  {
    if (!(operand instanceof Operator))
      return operand;
    Operator op = (Operator) operand;
    if (op.isParen())
      return op;
    if (operandNeedsParens(op))
    {
      op = (Operator) op.clone();
      op.setParen(true);
    }
    return op;
  }

  protected boolean operandNeedsParens(Operator operand)
  {
    return operand.getPrecedence() < getPrecedence();
  }
  
  public String toString()
  {
    String str = toBaseString();
    // Parentheses go on first, so a negated operator prints as not (a + b).
    if (isParen())
      str = "(" + str + ")";
    if (isNot())
      str = "not " + str;
    return str;
  }
  
  public abstract String toBaseString();
  
  public String toTranslatedString()
  {
    String str = toBaseTranslatedString();
    if (isParen())
      str = "(" + str + ")";
    if (isNot())
      str = "not " + str;
    return str;
  }
  
  /**
   * Function-call form, e.g. name max with operands x and y gives max(x, y), each operand rendered
   * by its own toTranslatedString.
   */
  public String toBaseTranslatedString() {
      StringBuffer s = new StringBuffer(getName() + "(");
      for (int i = 0; i < operands.size(); i++) {
          if (i > 0) {
              s.append(", ");
          }
          s.append(getOperand(i).toTranslatedString());
      }
      s.append(")");
      return s.toString();
  }

  public boolean isParen()
  {
    return paren;
  }

  public Operator setParen(boolean paren)
  {
    this.paren = paren;
    return this;
  }

  public Expression getProperty(String name)
  {
    return null;
  }

  /**
   * An operator node has no constant value, so asking for one throws.
   */
  public Object getValue()
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * super.clone copies fields shallowly, including the operand list reference; setOperands then
   * gives the clone its own list, so changing one operator's list does not change the other's. The
   * operand expressions themselves are reused, except where addOperand wraps one in a
   * parenthesized clone.
   */
  public Object clone()
  {
    try
    {
      AbstractOperator clone = (AbstractOperator) super.clone();
      clone.setOperands(new ArrayList<Expression>(getOperands()));
      return clone;
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalArgumentException("ack");
    }
  }

  public boolean isNot()
  {
    return not;
  }

  /**
   * Negating also turns paren on, so not applies to the whole group; clearing not leaves paren as
   * it was.
   */
  public void setNot(boolean not)
  {
    this.not = not;
    if (not)
      setParen(true);
  }

  /**
   * not(true) returns a clone with the flag flipped, so a negated operator comes back un-negated
   * but still parenthesized; not(false) returns this same instance.
   */
  public Operator not(boolean not)
  {
    if (not)
    {
      Operator opposite = (Operator) clone();
      opposite.setNot(!isNot());
      return opposite;
    }
    return this;
  }

  public Expression getLHS()
  {
    return operands.get(0);
  }

  public Expression getRHS()
  {
    return operands.get(1);
  }

  public void setIgnoreNull(boolean ignoreNull)
  {
    this.ignoreNull = ignoreNull;
  }

  public boolean isIgnoreNull()
  {
    return ignoreNull;
  }

  public void setDefinition(OperatorDefinition definition)
  {
    this.definition = definition;
  }

  public OperatorDefinition getDefinition() { return definition; }

  /**
   * If the definition throws any RuntimeException and no external type is set, an
   * IllegalArgumentException carries the original message plus the field name. Otherwise the
   * external type name is mapped through the definition's ObjectTypeMapper.
   */
  public ObjectType getObjectType()
  {
    try {
        return definition.getObjectType(getOperands());
    }
    // If the type cannot be resolved from the operands, fall back to the
    // externalJavaType set on the field
    catch (RuntimeException e) {
        String externalJavaType = getExternalJavaType();
        if (externalJavaType == null) {
            String m = e.getMessage() + " For field '" + getName() + "', fallback attempt to load externalJavaType FAILED.";
            throw new IllegalArgumentException(m);
        }
        ObjectTypeMapper mapper = this.definition.getObjectTypeMapper();
        return mapper.getObjectType(externalJavaType);
    }
  }

  /**
   * Same fallback as getObjectType, but it returns the external type name as is and keeps the
   * original exception as the cause.
   */
  public String getJavaType()
  {
      try {
          return definition.getJavaReturnType(getOperands());
      }
      // If the type cannot be resolved from the operands, fall back to the
      // externalJavaType set on the field
      catch(RuntimeException e) {
          String externalJavaType = getExternalJavaType();
          if (externalJavaType == null) {
              String m = e.getMessage() + " For field '" + getName() + "', fallback attempt to load externalJavaType FAILED.";
              throw new IllegalArgumentException(m, e);
          }
          return externalJavaType;
      }
  }
  
  /**
   * Compares only the name, the operands by position and the not flag; paren, ignoreNull,
   * definition and external type are ignored, so (a + b) equals a + b.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof Operator))
      return false;
    Operator op = (Operator) o;
    if (getName() != null ? !getName().equals(op.getName()) : op.getName() != null)
      return false;
    if (op.getOperandCount() != getOperandCount())
      return false;
    for (int i = 0; i < getOperandCount(); i++)
    {
      if (!getOperand(i).equals(op.getOperand(i)))
        return false;
    }
    return isNot() == op.isNot();
  }

  /**
   * Uses the same fields as equals. Example: two operands give the name's hash + 17*h0 + 18*h1,
   * plus 'm' (109) when the operator is negated.
   */
  public int hashCode()
  {
    int hash = getName().hashCode();
    for (int i = 0; i < getOperandCount(); i++)
      hash += (i + 17) * getOperand(i).hashCode();
    if (not)
      hash += 'm';
    return hash;
  }

  public String getExternalJavaType() {
    return externalJavaType;
  }

  public void setExternalJavaType(String s) {
    externalJavaType = s;
  }
}
