package com.brirenex.commons.dataset.expr;

import java.util.regex.Pattern;

public class GenericFunction extends AbstractOperator {

    private static final Pattern startQuote = Pattern.compile("'|N'");
    private static final Pattern endQuote = Pattern.compile("'$");

    private Object value;

    /**
     * This operator can handle any number of params.
     *
     * @return boolean
     */
    public boolean isAnyAry() {
        // Any number of operands is accepted, including none, which renders as "name()".
        return true;
    }

    /**
     * A generic function is not a binary operation.
     * @return false
     */
    public boolean isBinary() {
        return false;
    }

    public boolean isUnary() {
        return false;
    }

    public Expression.ExpressionType getExpressionType() {
        return Expression.ExpressionType.FUNCTION;
    }

    public void setNot(boolean not) {
        // isParen() is overridden below to return false, so this always clears the paren flag
        // after negation.
        boolean hadParens = isParen();
        
        super.setNot(not);
        
        setParen(hadParens);
    }

    /**
     * Renders the function as name(operand1, operand2, ...).
     */
    public String toBaseString() {
        StringBuffer s = new StringBuffer(getName() + "(");
        for (int i=0; i<getOperands().size(); i++) {
            if (i > 0) s.append(", ");
            Expression operand = getOperand(i);
            String operandString = null;
            // A non-negated operator is rendered by toBaseString, without its own wrapping.
            // Negated operands and all other expressions use toString.
            if (operand instanceof AbstractOperator && !((AbstractOperator)operand).isNot())
                operandString = ((AbstractOperator)operand).toBaseString();
            else
                operandString = operand.toString();
            s.append(operandString);
        }
        s.append(")");

        return s.toString();
    }

    public Object getValue() {
        if (value instanceof String) {            
            // remove beginning quoting
            String unescapedValue = startQuote.matcher((String)value).replaceFirst("");
            // trim trailing quote
            return endQuote.matcher(unescapedValue).replaceFirst("");
        }

        // Values that are not strings, including null, are returned as stored.
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    protected boolean operandNeedsParens(Operator operand) {
        // The operands sit between the call's own parentheses and are separated by commas, so none
        // needs extra parentheses.
        return false;
    }

    /**
     * A function call is never wrapped in parentheses.
     * @return false
     */
    public boolean isParen() {
        return false;
    }

    public int getPrecedence() {
        return 6;
    }
}
