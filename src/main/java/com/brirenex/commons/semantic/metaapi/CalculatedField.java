/*
 * Declares a field whose value comes from an expression. It exposes the expression as text and in
 * parsed form, plus an expression id and a Java type name. It is bound to an evaluator and to
 * metadata through initEvaluator, and it reports which other items and calculated fields it
 * depends on.
 */
package com.brirenex.commons.semantic.metaapi;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A field computed from an expression over other items
 */
public interface CalculatedField extends MetaItem {
    String getExpressionString();
    void setExpression(String expression);
    Expression getExpression();
    String getExpressionId();
    String getJavaType();
    boolean isConstant();
    void initEvaluator(ExpressionEvaluator evaluator, MetaData metaData);
    String findUsedFields();
    String findUsedFields(MetaData metaData);
    List<MetaItem> getUsedFields();
    /**
     * Takes the concrete MetaDataImpl rather than the MetaData interface, so callers must hold
     * that implementation.
     */
    Set<CalculatedField> getInvolvedFields(MetaDataImpl metaData);
    boolean contains(String expressionId);
    ExpressionEvaluator getEvaluator();
    MetaData getMetaData();
    void setIdToEvalIdMap(Map<String, String> idToEvalId);
}
