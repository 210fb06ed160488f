/*
 * Rebuilds an expression tree by dispatching on each node's expression type. Operators and
 * functions come back as clones holding transformed operands, lists and ranges are changed in
 * place, and variables and literals pass through unchanged. Subclasses override the per-kind
 * hooks, such as getVariable, getFunction or get(Literal), to replace nodes. Each hook recurses
 * through get(Expression), so a replacement applies at every depth. The evaluator is stored for
 * subclasses to read through getExpressionEvaluator; the walk shown here does not use it.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.List;

public class ExpressionTransformerImpl implements ExpressionTransformer, Cloneable {

    private ExpressionEvaluator evaluator;

    public ExpressionTransformerImpl(ExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    protected ExpressionEvaluator getExpressionEvaluator() {
        return evaluator;
    }

    public void setExpressionEvaluator(ExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * An operator is returned as a parenthesized clone, so it keeps its grouping wherever it is
     * put; other expressions are returned as they are.
     */
    protected Expression addParens(Expression expr) {
        if (expr instanceof Operator && !((Operator) expr).isParen()) {
            return ((Operator) ((Operator) expr).clone()).setParen(true);
        }
        return expr;
    }

    /**
     * Operator types reach get(Operator), which dispatches again to the typed overload, so
     * overriding either layer intercepts them.
     */
    public Expression get(Expression expr) {
        switch (expr.getExpressionType()) {
            case LITERAL:
                return get((Literal) expr);
            case VARIABLE:
                Variable var = (Variable) expr;
                // SubstitutionVariable is a Variable, so it must be tested first for its own hook
                // to be used; by default that hook hands it on to getVariable.
                if (var instanceof SubstitutionVariable) {
                    return getSubstitutionVariable((SubstitutionVariable) var);
                } else {
                    return getVariable(var);
                }
            case RANGE:
                return getRange((Range) expr);
            case LIST:
                return get((ExpressionList) expr);
            case COMPARISON:
            case ARITHMETIC:
            case LOGICAL:
            case IN:
            case FUNCTION:
                return get((Operator) expr);
            default:
                // An unrecognised type fails instead of being passed through unchanged.
                throw new IllegalArgumentException(
                        "unknown expression type " + expr.getExpressionType());
        }
    }

    protected Expression get(Operator expr) {
        switch (expr.getExpressionType()) {
            case COMPARISON:
                return get((ComparisonOperator) expr);
            case ARITHMETIC:
                return get((ArithmeticOperator) expr);
            case LOGICAL:
                return get((LogicalOperator) expr);
            case IN:
                return get((In) expr);
            case FUNCTION:
                return getFunction(expr);
            default:
                throw new IllegalArgumentException(
                        "unknown expression type " + expr.getExpressionType());
        }
    }

    /**
     * Operands are transformed before the clone is made, and only the clone receives the new list,
     * so the input operator's operand list is not replaced.
     */
    protected Expression getOperator(Operator expr) {
        List<Expression> newOps = new ArrayList<Expression>();
        for (Expression op : expr.getOperands()) {
            newOps.add(get(op));
        }
        expr = (Operator) expr.clone();
        expr.setOperands(newOps);
        return expr;
    }

    /**
     * Function calls get the generic operator handling unless a subclass overrides this hook.
     */
    protected Expression getFunction(Operator expr) {
        return getOperator(expr);
    }

    protected Expression get(ArithmeticOperator expr) {
        return getOperator(expr);
    }

    protected Expression get(In expr) {
        return getOperator(expr);
    }

    protected Expression get(LogicalOperator expr) {
        return getOperator(expr);
    }

    protected Expression get(ComparisonOperator expr) {
        return (ComparisonOperator) getOperator(expr);
    }

    /**
     * Unlike operators, the list object is modified in place and returned, so anything else
     * holding it sees the new members.
     */
    protected Expression get(ExpressionList expr) {
        List<Expression> newMembers = new ArrayList<Expression>();
        for (Expression op : expr.getMembers()) {
            newMembers.add(get(op));
        }
        expr.setMembers(newMembers);
        return expr;
    }

    /**
     * Also in place: start is transformed before end, and the same range object is returned.
     */
    protected Expression getRange(Range expr) {
        expr.setStart(get(expr.getStart()));
        expr.setEnd(get(expr.getEnd()));
        return expr;
    }

    /**
     * A subclass can override this to treat substitution variables apart from plain variables.
     */
    protected Expression getSubstitutionVariable(SubstitutionVariable expr) {
        return getVariable(expr);
    }

    protected Expression getVariable(Variable var) {
        return var;
    }

    protected Expression get(Literal expr) {
        return expr;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares this evaluator until
            // setExpressionEvaluator is called on it.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so reaching this branch means the clone contract
            // itself failed.
            throw new UnsupportedOperationException("unexpected exception", e);
        }
    }
}
