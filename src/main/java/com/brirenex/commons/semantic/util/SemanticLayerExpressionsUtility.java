/*
 * Parses domain filter and element expressions and attaches table context to their variables,
 * using a recursive walker that visits every node of a parsed Expression tree. The walker checks
 * each node before its children and passes the matching ones to an ExpressionCallback; the
 * callback's type argument decides which nodes it receives. getRelatedTableFilterExpressions
 * splits a dataset filter on its top-level "and" and gives table-aliased parents to
 * ResourceVariables that have none. updateExpressionWithTableAlias does the same for plain
 * Variables using a table's id, then renders the expression back to a string.
 */
package com.brirenex.commons.semantic.util;

import com.brirenex.commons.datarator.AbstractGenericDataSet;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.core.util.type.GenericParametersHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.RecognitionException;

/**
 * Expression manupulation utilities for applying expressions on sets of tables
 *
 */
public class SemanticLayerExpressionsUtility {

    /**
     * Message key for an element expression that fails to parse.
     */
    public static final String DOMAIN_SCHEMA_RESOURCES_ELEMENT_EXPRESSION_PARSE_ERROR = "domain.schema.resources.element.expression.parse.error";

    /**
     * @param dataSet
     * @param tableAlias
     * @return all filter expressions (as map with expression string as a key) of a dataSet related to specified table (including expressions containing variables without any table alias).
     * @throws org.antlr.v4.runtime.RecognitionException
     *               if the filter of a JdbcBaseDataSet can't be parsed
     */
    public static Map<String, Expression> getRelatedTableFilterExpressions(AbstractGenericDataSet dataSet, final String tableAlias) throws JSExceptionWrapper {
        Expression filter;
        try {
            // A RecognitionException is rethrown as is for a JdbcBaseDataSet; for any other
            // dataset it becomes an IllegalStateException that names the dataset class.
            filter = dataSet.getExpressionEvaluator().parseExpression(dataSet.getFilterString());
        } catch (RecognitionException e) {
            if (!(dataSet instanceof JdbcBaseDataSet)) {
                throw new IllegalStateException("dataSet " + dataSet.getClass() + " is not JdbcBaseDataSet");
            } else {
                throw e;
            }
        }
        List<Expression> expressions;
        // Only a top-level "and" is split into its conjuncts. For "a == 1 and b > 2" the map gets
        // two entries, while an "or" or a single comparison stays one whole expression.
        if (filter instanceof LogicalOperator && "and".equals(((LogicalOperator) filter).getName())) {
            expressions = ((LogicalOperator) filter).getOperands();
        } else {
            expressions = new ArrayList<Expression>() {{
                add(filter);
            }};
        }

        // Keys are taken after the walk has set the parents, so they are the strings with the
        // alias included. Two conjuncts that print the same keep only the later one.
        Map<String, Expression> result = new HashMap<String, Expression>(expressions.size());
        for (Expression expression : expressions) {
            walkExpression(expression, new ExpressionCallback<ResourceVariable>() {
                @Override
                public void callback(ResourceVariable resourceVariable) {
                    GenericDataSet currentVariableDataSet = resourceVariable.getDataSet();
                    // Variables with no dataset or with an existing parent are left alone. The
                    // cast expects the variable's dataset to be an AbstractSemanticLayerDataSet.
                    if (currentVariableDataSet != null && resourceVariable.getParent() == null) {
                        resourceVariable.setParent(new ResourceVariable((AbstractSemanticLayerDataSet) currentVariableDataSet, tableAlias));
                    }
                }
            });

            result.put(expression.toString(), expression);

        }

        return result;
    }

    /**
     * Updates expression String with table alias for table fields which (admitted) belong to different domain, but they don't
     * have any table prefix.
     *
     * @param expression - expression for update
     * @param table      - table admitted as expression source (fields from expression, that belong to another domain or they are calculated fields of specified table, have it as a source alias )
     * @return updated expression String
     */
    public static String updateExpressionWithTableAlias(String expression, AbstractSemanticLayerDataSet table) {
        // A null expression gives null back without parsing; an empty or malformed string goes
        // straight to the table's evaluator.
        if (expression == null) {
            return null;
        }
        Expression expressionObject = table.getExpressionEvaluator().parseExpression(expression);
        updateResourceVariablesByParent(expressionObject, table);
        return expressionObject.toString();
    }

    public static void walkExpression(Expression expression, ExpressionCallback callback) {
        // The node type comes from the callback class's ExpressionCallback type argument, resolved
        // through GenericParametersHelper. The anonymous ExpressionCallback<ResourceVariable>
        // above therefore receives only ResourceVariable nodes.
        Class<?> targetExpressionClass = GenericParametersHelper.getGenericTypeArgument(callback.getClass(), ExpressionCallback.class, 0);
        walkExpression(expression, callback, targetExpressionClass);
    }

    private static void walkExpression(Expression expression, ExpressionCallback callback, Class<?> targetExpressionClass) {
        // Pre-order: a matching node is passed to the callback before its children are visited, so
        // a change the callback makes is in place when the children are walked.
        if (targetExpressionClass.isAssignableFrom(expression.getClass())) {
            callback.callback(expression);
        }

        // Children are list members, a Range's start and end (a missing bound is skipped), or an
        // operator's operands. Any other node is a leaf and ends the recursion.
        List<Expression> subExpressions = new ArrayList<Expression>();
        if (expression instanceof ExpressionList) {
            subExpressions = ((ExpressionList) expression).getMembers();
        } else if (expression instanceof Range) {
            Range range = (Range) expression;
            if (range.getStart() != null) {
                subExpressions.add(range.getStart());
            }
            if (range.getEnd() != null) {
                subExpressions.add(range.getEnd());
            }
        } else if (expression instanceof Operator) {
            subExpressions = ((Operator) expression).getOperands();
        }
        // Guards against a member or operand list that comes back null.
        if (subExpressions != null) {
            for (Expression subExpression : subExpressions) {
                walkExpression(subExpression, callback, targetExpressionClass);
            }
        }
    }

    private static void updateResourceVariablesByParent(Expression expression, final AbstractSemanticLayerDataSet table) {
        ExpressionEvaluator expressionEvaluator = table.getExpressionEvaluator();

        // One parent instance, keyed by the table id, is shared by every variable that gets
        // updated.
        final ResourceVariable parent = new ResourceVariable(table, table.getId());
        new ExpressionTransformerImpl(expressionEvaluator) {
            // Returns the same Variable it received, so the update happens by setParent on the
            // objects already inside expression. The transformer's return value is ignored, and
            // variables that already have a parent keep it.
            protected Expression getVariable(Variable var) {
                Variable currentParent = var.getParent();
                if (currentParent == null) {
                    var.setParent(parent);
                }
                return var;
            }
        }.get(expression);
    }

    /**
     * Callback for walkExpression, which resolves T from the implementing class to choose which
     * nodes to pass in.
     */
    public interface ExpressionCallback<T extends Expression> {
        void callback(T expression);
    }

}
