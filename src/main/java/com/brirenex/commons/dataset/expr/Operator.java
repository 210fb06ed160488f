package com.brirenex.commons.dataset.expr;

import java.util.List;

/**
 * An expression that applies a named operator to an ordered operand list. Its typing and
 * validation rules come from the OperatorDefinition returned by getDefinition().
 */
public interface Operator extends Expression {
    String getName();

    /** returns operands as a list. */
    List<Expression> getOperands();

    int getOperandCount();

    Expression getOperand(int index);

    void deleteOperand(int index);

    void setOperand(int index, Expression ex);

    /** set all operands.
     *
     * @param ops - just a reference (doesn't copy list)
     */
    void setOperands(List<Expression> ops);

    void addOperand(Expression ex);

    boolean isUnary();
    boolean isBinary();

    boolean isAnyAry();

    /** if true, this operator will be wrapped in parentheses during display.  Allows visual display
     * to differ in situations where expression reference could be ambiguous
     */
    boolean isParen();

    /**
     * setParen and not return an Operator so calls can be chained, unlike setNot.
     */
    Operator setParen(boolean val);

    Object clone();
    boolean isNot();
    void setNot(boolean not);
    Operator not(boolean not);

    String getSymbol();

    OperatorDefinition getDefinition();

    Expression getLHS();
    Expression getRHS();

    int getPrecedence();

}
