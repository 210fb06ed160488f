/*
 * Visits an expression tree depth first, sending each node to a protected handler chosen by its
 * expression type. Operator, list and range handlers recurse into their children, and the leaf
 * handlers do nothing, so subclasses override only the handlers they need. A stack of contexts
 * runs alongside the recursion: each walk pushes a context for its node and pops it afterwards. A
 * parent can therefore leave a data-column flag and an expected type in its own context, and the
 * child reads them as its caller context.
 */
package com.brirenex.commons.dataset.expr;

import java.util.Stack;

public class ExpressionWalker implements Cloneable {

    private Stack<Context> contextStack;

    public ExpressionWalker() {
        contextStack = new Stack<Context>();
        contextStack.push(new Context());
    }

    public void walk(Expression expr) {
        // While a child is visited, the parent's context is frozen so that only the newest context
        // can change its data-column flag. It is unfrozen after the pop, so the parent can set
        // flags again before its next child.
        contextStack.peek().setReadOnly(true);
        contextStack.push(new Context());
        switch (expr.getExpressionType()) {
            case LITERAL:
                literal((Literal) expr);
                break;
            case VARIABLE:
                Variable var = (Variable) expr;
                // The subtype check picks the substitution handler; every other variable goes to
                // variable().
                if (var instanceof SubstitutionVariable)
                    substitution((SubstitutionVariable) var);
                else
                    variable(var);
                break;
            case RANGE:
                range((Range) expr);
                break;
            case LIST:
                list((ExpressionList) expr);
                break;
            case COMPARISON:
            case ARITHMETIC:
            case LOGICAL:
            case IN:
            case FUNCTION:
                operator((Operator) expr);
                break;
        }
        contextStack.pop();
        contextStack.peek().setReadOnly(false);
    }

    /**
     * One for the base context pushed by the constructor, plus one per walk in progress, so it is
     * 2 inside the handler for the root expression.
     */
    public int getLevel() {
        return contextStack.size();
    }

    protected Context getCallerContext() {
        // Second from the top is the context of the node whose handler called walk. Outside a walk
        // the stack holds one entry, so this index is -1 and the call throws.
        return contextStack.get(contextStack.size() - 2);
    }

    protected Context getCalleeContext() {
        return contextStack.get(contextStack.size() - 1);
    }

    public class Context {

        private boolean passingDataColumn;
        private boolean readOnly;
        private String expectedType;


        public void setExpectingDataColumns(boolean passingDataColumn) {
            // Thrown when this is a parent context frozen by walk.
            if (readOnly)
                throw new IllegalAccessError("only callee context can be set");
            this.passingDataColumn = passingDataColumn;
        }

        public boolean isExpectingDataColumns() {
            return passingDataColumn;
        }

        /**
         * The java type the caller expects from this level, if it set one. Unlike the data column
         * flag it may be set on any context.
         */
        public String getExpectedType() {
            return expectedType;
        }

        public void setExpectedType(String expectedType) {
            this.expectedType = expectedType;
        }

        private void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

    }

    protected void operator(Operator expr) {
        switch (expr.getExpressionType()) {
            case COMPARISON:
                comparison((ComparisonOperator) expr);
                break;
            case ARITHMETIC:
                arithmetic((ArithmeticOperator) expr);
                break;
            case LOGICAL:
                logical((LogicalOperator) expr);
                break;
            case IN:
                in((In) expr);
                break;
            case FUNCTION:
                function(expr);
                break;
        }
    }

    protected void arithmetic(ArithmeticOperator expr) {
        for (Expression op : expr.getOperands()) {
            walk(op);
        }
    }

    protected void function(Operator expr) {
        for (Expression op : expr.getOperands()) {
            walk(op);
        }
    }

    protected void in(In expr) {
        for (Expression op : expr.getOperands()) {
            walk(op);
        }
    }

    protected void logical(LogicalOperator expr) {
        for (Expression op : expr.getOperands()) {
            walk(op);
        }
    }

    protected void comparison(ComparisonOperator expr) {
        for (Expression op : expr.getOperands()) {
            walk(op);
        }
    }

    protected void list(ExpressionList expr) {
        for (Expression op : expr.getMembers()) {
            walk(op);
        }
    }

    protected void range(Range expr) {
        walk(expr.getStart());
        walk(expr.getEnd());
    }

    protected void variable(Variable expr) {
    }

    protected void substitution(SubstitutionVariable var) {
    }

    protected void literal(Literal expr) {
    }

    @Override
    public Object clone() {
        try {
            // Object.clone is shallow, so the copy shares this walker's context stack.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException(
                    "unexpected exception",
                    e);
        }
    }
}
