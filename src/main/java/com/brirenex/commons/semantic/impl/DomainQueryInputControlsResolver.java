/*
 * Marks an input control's unresolved sources as resolved when the schema can account for them,
 * either directly as a schema item or through a query field that has a valid expression or a
 * resource id the schema holds. Sources that pass no check stay unresolved, and the set from
 * getSources is returned after marking.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionValidator;
import com.brirenex.commons.dataset.expr.FieldException;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.ReferenceDescriptorSourcesResolver;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainQueryInputControlsResolver implements ReferenceDescriptorSourcesResolver {
    private static final Log log = LogFactory.getLog(DomainQueryInputControlsResolver.class);

    private final DomainQueryFieldsLookup queryFieldsLookup;
    private final SchemaImpl schema;

    public DomainQueryInputControlsResolver(SchemaImpl schema, DomainQueryFieldsLookup queryFieldsLookup) {
        this.schema = schema;
        this.queryFieldsLookup = queryFieldsLookup;
    }

    public Set<SourceDescriptor> resolveSources(ReferenceDescriptor inputControl) {
        // Already resolved sources are skipped, so repeated calls only retry the ones still open.
        inputControl.getSources().stream().filter(source-> !source.isResolved())
                .forEach(this::resolveSourceDescriptor);

        return inputControl.getSources();
    }

    private void resolveSourceDescriptor(SourceDescriptor source) {
        // An id the schema can translate to a full resource id counts as resolved without
        // consulting the query.
        if (schema.translateItemToFullResourceId(source.getId()) != null) {
            source.resolved();
        } else {
            QueryField queryField = queryFieldsLookup.getQueryField(source);
            if (queryField != null) {
                if (queryField.getExpression() != null) {
                    ExpressionEvaluator expressionEvaluator = schema.getEvaluator();
                    // The expression is parsed with the schema's evaluator, and the check of its
                    // functions and arguments decides resolution; a FieldException leaves the
                    // source unresolved and is logged only at debug level.
                    Expression expression = expressionEvaluator.parseExpression(queryField.getExpression());
                    ExpressionValidator expressionValidator = expressionEvaluator.getExpressionValidator();
                    try {
                        expressionValidator.checkFunctionsAndArguments(expressionEvaluator, expression);
                        source.resolved();
                    } catch (FieldException e) {
                        if(log.isDebugEnabled()) {
                            log.debug("Could not resolve input control source: "
                                + source.getId() + ". Expression is invalid: " + queryField.getExpression(), e);
                        }
                    }
                } else if(queryField.getResourceId() != null && schema.getResourceObjectById(queryField.getResourceId()) != null) {
                    // Without an expression, the field counts only if its resource id names an
                    // object the schema holds.
                    source.resolved();
                }
            }
        }
    }
}
