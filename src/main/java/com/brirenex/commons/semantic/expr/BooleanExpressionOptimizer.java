/*
 * The optimize method first runs the inner ParameterVariableInliner, which replaces parameter
 * variables with their values and records in variablesToWrap each variable whose field-expression
 * chain ends in a wrappable boolean expression. The overridden get then walks the tree, counting
 * nesting depth in level. The type-specific handlers mark child operands through
 * wrapChildBooleanExpression before recursing into them, and get wraps a result only after the
 * transform, looking up the original expression in expressionsToWrap. The select statement context
 * must be set before optimize, since wrapChildBooleanExpression switches on it, and the
 * boolean-type flag decides between folding into 'not' flags and rewriting to numeric comparisons.
 */
package com.brirenex.commons.semantic.expr;

import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.InListHandler;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.SQLGenerator;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rewrites boolean expressions for SQL generation: parameter variables are inlined,
 * comparisons and IN lists against boolean literals are folded into the operand's
 * <code>not</code> flag, and boolean sub-expressions that the current clause cannot
 * take as they are get wrapped with the <code>wrapBooleanExpression</code> operator.
 */
public class BooleanExpressionOptimizer extends ExpressionTransformerImpl {
   private static final Logger log = LogManager.getLogger(BooleanExpressionOptimizer.class);
   public static final String WRAP_BOOLEAN_EXPRESSION = "wrapBooleanExpression";
   public static final String WRAP_BOOLEAN_ARGUMENT = "wrapBooleanArgument";
   public static final String WRAP_ITSELF_AS_BOOLEAN_ARGUMENT = "wrapItselfAsBooleanArgument";

    private final JdbcBaseDataSet dataSet;
    private SQLGenerator.SelectStatementContext selectStatementContext;
    /**
     * Depth of nested get calls; a value of 1 or less counts as the root expression.
     */
    private int level;
    private boolean databaseSupportsBooleanType;
    /**
     * Identity-based set, so two equal but distinct sub-expressions are marked separately; get
     * removes an entry when it wraps it, so each mark is applied once.
     */
    private Set<Expression> expressionsToWrap = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Filled while inlining parameters and consulted by canWrapExpression and
     * isOptimizableExpression; unlike expressionsToWrap this set compares by equals.
     */
    private Set<Expression> variablesToWrap = new HashSet<>();

    private final Literal trueLiteral;
    private final Literal falseLiteral;
    private final Literal nullLiteral;

    public BooleanExpressionOptimizer(JdbcBaseDataSet dataSet) {
        super(dataSet.getExpressionEvaluator());
        this.dataSet = dataSet;
        this.trueLiteral = (Literal) getExpressionEvaluator().getLiteral(true);
        this.falseLiteral = (Literal) getExpressionEvaluator().getLiteral(false);
        this.nullLiteral = (Literal) getExpressionEvaluator().getLiteral(null);
    }

    public Expression optimize(Expression expression) {
        logDebug("--- Start of optimization", expression);

        logDebug("Injecting all parameter variables", expression);
        // Inlining runs first so every later step sees parameter values rather than parameter
        // variables.
        expression = new ParameterVariableInliner(getExpressionEvaluator()).get(expression);
        logDebug("End of parameter variable injection", expression);

        // Here level is still the starting value (0 unless setLevel changed it), so a starting
        // level of 0 or 1 counts as root and marks the whole expression.
        if (isRootExpression()) {
            logDebug("Wrap root expression", expression);
            wrapChildBooleanExpression(expression);
        }
        expression = get(expression);

        logDebug("--- End of optimization", expression);
        return expression;
    }

    @Override
    public Expression get(Expression expr) {
        // The increment happens before the type handlers run, so the top expression is handled at
        // level 1 (still root) and its operands at level 2.
        level++;
        logDebug("Start of get", expr);

        Expression result = super.get(expr);

        logDebug("End of get", expr);
        level--;

        // The lookup uses the original expr rather than result, because marks are placed on
        // expressions before they are transformed.
        if (expressionsToWrap.contains(expr)) {
            expressionsToWrap.remove(expr);
            result = getExpressionEvaluator().getOperator(WRAP_BOOLEAN_EXPRESSION, new Expression[]{result});
            logDebug("Wrapping result", result);
        }
        return result;
    }

    protected Expression get(In expr) {
        // Only IN with a literal list on the right and a boolean left side is rewritten;
        // everything else is returned untouched, without visiting its operands.
        if (!isExpressionType(Expression.ExpressionType.LIST, expr.getRHS()) ||
                !isBooleanType(expr.getLHS())) {
            return expr;
        }

        expr = (In) getExpressionEvaluator().replaceParameters(expr);
        ExpressionList list = (ExpressionList) get(expr.getRHS());
        List<Expression> members = new ArrayList<>(list.getMembers());

        //if one of the list's members is null, and the database supports boolean type,
        //then add <lhs> = null ('not' option from IN operator is applied) rather than <lhs> (not) in <list>
        Expression isNullExpression = null;
        // The XOR adds the null test when exactly one of "list has null" and "IN is negated"
        // holds: 'b in (true, null)' gives true XOR false and 'b not in (true)' gives false XOR
        // true, so both build 'b = null'.
        if (databaseSupportsBooleanType && !expr.isIgnoreNull() &&
                members.contains(nullLiteral) ^ expr.isNot()) {
            // The left side is cloned with 'not' cleared so the null test does not inherit the
            // operand's negation or change the original.
            Expression lhs = clone(expr.getLHS());
            setNot(lhs, false);
            isNullExpression = get(createOperator("equals", false, false, true, lhs, nullLiteral));
        }

        // List.remove(Object) drops only the first null literal, so further copies stay in
        // members.
        members.remove(nullLiteral);

        Expression lhs;
        // allMatch is also true for an empty list, so an IN whose only member was null ends up in
        // optimizeInLHS, which handles the empty case.
        if (databaseSupportsBooleanType && members.stream().allMatch(m ->
                m.equals(falseLiteral) || m.equals(trueLiteral)) &&
                isOptimizableExpression(expr.getLHS())) {
            lhs = optimizeInLHS(expr.isNot(), get(expr.getLHS()), members);
        } else if (!members.isEmpty()) {
            Expression newRHSList = getExpressionEvaluator().getExpressionList(members);
            wrapChildBooleanExpression(expr.getLHS());
            lhs = createOperator(expr.getName(), expr.isParen(), expr.isNot(), true, get(expr.getLHS()), newRHSList);
        } else {
            // Reached only when no boolean type or a non-optimizable left side meets an empty
            // remaining list.
            lhs = expr.isNot() ? InListHandler.trueExpr(getExpressionEvaluator())
                    : InListHandler.falseExpr(getExpressionEvaluator());
        }

        if (isNullExpression != null) {
            // The combined 'or' is parenthesised so it binds as one operand inside the enclosing
            // expression.
            return createOperator("or", true, false, true, lhs, isNullExpression);
        }
        return lhs;
    }

    protected Expression get(ComparisonOperator expr) {
        // Handle boolean literals
        Expression lhs = expr.getLHS();
        Expression rhs = expr.getRHS();

        boolean isBooleanLHS = isBooleanType(lhs);
        boolean isBooleanRHS = isBooleanType(rhs);

        boolean canOptimizeLHS = isBooleanLHS && isOptimizableExpression(lhs);
        // Folding needs a literal on the right; a boolean variable or operator on the right takes
        // the generic path.
        boolean canOptimizeRHS = isBooleanRHS && isExpressionType(Expression.ExpressionType.LITERAL, rhs);

        if (databaseSupportsBooleanType && canOptimizeLHS && canOptimizeRHS) {
            // Fold the comparison with a boolean literal into the LHS itself:
            // 'not' flips for a false literal, for notEqual and for a negated comparison
            boolean not = expr.isNot() ^ isNot(rhs) ^ "notEqual".equals(expr.getName());

            Expression res;
            if (lhs instanceof Operator) {
                Operator op = (Operator) lhs;
                res = createOperator(op.getName(), op.isParen(), op.isNot() ^ not, false,
                        op.getOperands().toArray(new Expression[0]));
            } else {
                // Non-operators are cloned so flipping the 'not' flag leaves the original variable
                // unchanged; a literal is swapped for the shared true or false literal.
                res = setNot(clone(lhs), isNot(lhs) ^ not);
            }

            // The folded expression goes back through get so it gets its own type handling and
            // level bookkeeping.
            return get(res);
        } else {
            // Both sides are marked before get runs on them, since get checks the mark once the
            // child is transformed.
            wrapChildBooleanExpression(lhs);
            wrapChildBooleanExpression(rhs);

            // If the database has no boolean type and either side is boolean, set ignore null explicitly
            boolean ignoreNull = expr.isIgnoreNull() ||
                    (!databaseSupportsBooleanType && (isBooleanLHS || isBooleanRHS));
            return createOperator(expr.getName(), expr.isParen(), expr.isNot(), ignoreNull, get(lhs), get(rhs));
        }
    }

    @Override
    protected Expression getFunction(Operator expr) {
        // Functions whose definition has this property get every boolean operand marked, subject
        // to the select context rules.
        if (expr.getDefinition().testProperty(WRAP_BOOLEAN_ARGUMENT)) {
            expr.getOperands().forEach(this::wrapChildBooleanExpression);
        }
        return super.getFunction(expr);
    }

    @Override
    protected Expression get(ExpressionList expr) {
        expr.getMembers().forEach(this::wrapChildBooleanExpression);
        return super.get(expr);
    }

    @Override
    protected Expression get(LogicalOperator expr) {
        // Without a boolean type, a non-optimizable boolean operand 'not b' becomes 'b = 0' and
        // plain b becomes 'b = 1'; expr and the operand are changed in place before the base
        // transform runs.
        if (!databaseSupportsBooleanType) {
            //some databases can't work directly with boolean type in some cases,
            //so non-optimizable boolean operands are rewritten as 'operand = 1' or 'operand = 0'
            for (int i = 0; i < expr.getOperandCount(); i++) {
                Expression operand = expr.getOperand(i);
                if (!isOptimizableExpression(operand) && isBooleanType(operand)) {
                    Expression rhsLiteral = !isNot(operand) ? getExpressionEvaluator().getLiteral(1) : getExpressionEvaluator().getLiteral(0);
                    // the negation is now carried by the literal, so clear 'not' on the operand
                    setNot(operand, false);
                    operand = createOperator("equals", false, false, true, operand, rhsLiteral);
                    expr.setOperand(i, operand);
                }
            }
        }
        return super.get(expr);
    }

    private Expression optimizeInLHS(boolean isExprNot, Expression lhs, List<Expression> members) {
        // Covers an IN whose only member was null, which was removed before this call.
        if (members.isEmpty()) {
            //an empty list: 'not in ()' is always true and 'in ()' is always false
            lhs = isExprNot ? InListHandler.trueExpr(getExpressionEvaluator())
                    : InListHandler.falseExpr(getExpressionEvaluator());
        } else if (members.containsAll(Arrays.asList(trueLiteral, falseLiteral))) {
            // both true and false are listed: the result is a constant
            lhs = isExprNot
                    ? InListHandler.falseExpr(getExpressionEvaluator())
                    : InListHandler.trueExpr(getExpressionEvaluator());
        } else {
            // only one of true/false is listed: the result is lhs with the resulting 'not' flag
            boolean resultNot = isNot(lhs) ^ isExprNot ^ members.contains(falseLiteral);
            lhs = setNot(lhs, resultNot);
        }
        return lhs;
    }

    private void wrapChildBooleanExpression(Expression expr) {
        switch (selectStatementContext) {
            // In the WHERE clause the root is never marked, and nested expressions fall through to
            // the marking path of the other three clauses; any other context marks nothing.
            case IN_WHERE_CLAUSE:
                // WHERE clause can accept boolean expression only at the root node.
                if (isRootExpression()) {
                    return;
                }
            case IN_FIELD_LIST:
            case IN_GROUP_BY_CLAUSE:
            case IN_ORDER_BY_CLAUSE:
                break;
            default:
                return;
        }

        if (!canWrapExpression(expr)) {
            return;
        }
        logDebug("Mark expression to be wrapped", expr);
        expressionsToWrap.add(expr);
    }

    private boolean canWrapExpression(Expression expr) {
        if(!isBooleanType(expr)){
            return false;
        }
        switch (expr.getExpressionType()) {
            case FUNCTION:
                Operator function = (Operator) expr;
                // An expression already wrapped is skipped so it is not wrapped twice.
                if (WRAP_BOOLEAN_EXPRESSION.equals(function.getName())) {
                    return false;
                }
                return function.getDefinition().testProperty(WRAP_ITSELF_AS_BOOLEAN_ARGUMENT);
            case VARIABLE:
                // Only variables recorded during inlining, whose field expression is itself
                // wrappable, can be wrapped.
                return variablesToWrap.contains(expr);
            case COMPARISON:
            case IN:
            case LOGICAL:
                return true;
            default:
                return false;
        }
    }

    private Expression createOperator(String name, boolean isParen, boolean not, boolean ignoreNull,
                                      Expression... operands) {
        // The cast assumes the evaluator returns an AbstractOperator for every name used here:
        // equals, or, and the names of existing operators.
        AbstractOperator operator = (AbstractOperator) getExpressionEvaluator().getOperator(name, operands);
        operator.setParen(isParen);
        operator.setNot(not);
        operator.setIgnoreNull(ignoreNull);
        return operator;
    }

    private Expression setNot(Expression expression, boolean not) {
        if (expression instanceof Operator) {
            ((Operator) expression).setNot(not);
        } else if (expression instanceof Variable) {
            ((Variable) expression).setNot(not);
        } else if (expression instanceof Literal) {
            // A literal cannot carry a 'not' flag, so it is swapped for the shared true or false
            // literal whatever its value, e.g. setNot(nullLiteral, true) returns falseLiteral.
            expression = not ? falseLiteral : trueLiteral;
        }
        return expression;
    }

    private boolean isNot(Expression expression) {
        if (expression instanceof Operator) {
            return ((Operator) expression).isNot();
        } else if (isExpressionType(Expression.ExpressionType.VARIABLE, expression)) {
            return ((Variable) expression).isNot();
        } else if (isExpressionType(Expression.ExpressionType.LITERAL, expression)) {
            // Only a Boolean.FALSE literal counts as negated; null and true literals give false.
            return Boolean.FALSE.equals(expression.getValue());
        }
        return false;
    }

    private Expression clone(Expression expression) {
        if (expression instanceof Operator) {
            return (Expression) ((Operator) expression).clone();
        } else if (expression instanceof Variable) {
            return (Expression) ((Variable) expression).clone();
        } else {
            // Literals and any other types are returned as the same instance.
            return expression;
        }
    }

    private boolean isRootExpression() {
        return level <= 1;
    }

    private boolean isBooleanType(Expression expression) {
        return expression != null && ObjectType.BOOLEAN.equals(expression.getObjectType());
    }

    private boolean isExpressionType(Expression.ExpressionType type, Expression expression) {
        return expression != null && type != null && type == expression.getExpressionType();
    }

    private boolean isOptimizableExpression(Expression exp) {
        // Every non-variable counts as optimizable; a variable counts only if inlining recorded it
        // in variablesToWrap.
        return variablesToWrap.contains(exp) || !isExpressionType(Expression.ExpressionType.VARIABLE, exp);
    }

    private class ParameterVariableInliner extends ExpressionTransformerImpl {
        ParameterVariableInliner(ExpressionEvaluator evaluator) {
            super(evaluator);
        }

        protected Expression getVariable(Variable rootVar) {
            Expression exp = rootVar;

            // Follows variable to field expression to variable, stopping at a parameter variable,
            // at a non-variable, or at null when no field expression exists.
            while (exp != null) {
                if (exp instanceof ParameterVariable) {
                    // A parameter variable is replaced by its value, which is cast to Expression.
                    return (Expression) exp.getValue();
                }
                if (!isExpressionType(Expression.ExpressionType.VARIABLE, exp)) {
                    break;
                }
                exp = getVariableExpression((Variable) exp);
            }

            // The end of the chain decides, but the root variable is recorded, because the later
            // passes see the root variable in the tree.
            if (canWrapExpression(exp)) {
                variablesToWrap.add(rootVar);
            }
            return rootVar;
        }

        private Expression getVariableExpression(Variable var) {
            // The full name is tried first and the short name is used when the data set has no
            // column under the full name.
            SemanticLayerField field = dataSet.hasColumn(var.getFullName()) ?
                    (SemanticLayerField) dataSet.getColumnInfo(var.getFullName()) :
                    (SemanticLayerField) dataSet.getColumnInfo(var.getName());
            if (field != null && field.getFieldExpression() != null) {
                return field.getFieldExpression();
            } else {
                return null;
            }
        }
    }

    private void logDebug(String message, Expression expression) {
        // Indentation is two spaces per nesting level, e.g. four spaces at level 2.
        log.debug(String.format("%s%s. Expr: \"%s\"",
                String.join("", Collections.nCopies(Math.max(0, level * 2), " ")), message, expression));
    }

    public BooleanExpressionOptimizer setSelectStatementContext(SQLGenerator.SelectStatementContext selectStatementContext) {
        this.selectStatementContext = selectStatementContext;
        return this;
    }

    public BooleanExpressionOptimizer setDatabaseSupportsBooleanType(boolean databaseSupportsBooleanType) {
        this.databaseSupportsBooleanType = databaseSupportsBooleanType;
        return this;
    }

    /**
     * With setLevel(1), optimize still treats the expression as root, but get then handles it at
     * level 2, so its operands count as nested.
     */
    public BooleanExpressionOptimizer setLevel(int level) {
        this.level = level;
        return this;
    }
}
