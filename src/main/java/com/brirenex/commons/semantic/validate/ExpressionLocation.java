package com.brirenex.commons.semantic.validate;

/**
 * Contains information about location of the expression to help with it's further updates/widining
 *
 */
public class ExpressionLocation {
    /**
     * Both fields are final and set only by the constructor; either may be null.
     */
    private final String resourcePath;
    private final ExpressionType expressionType;

    /**
     * @param resourcePath   - resource path that contains expression
     * @param expressionType - resource's expression type
     */
    public ExpressionLocation(String resourcePath, ExpressionType expressionType) {
        this.resourcePath = resourcePath;
        this.expressionType = expressionType;
    }

    /**
     * @return path of the resource that have broken expression
     */
    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * @return type of the expression
     */
    public ExpressionType getExpressionType() {
        return expressionType;
    }

    /**
     * Each type carries a message key. CALCULATED_FIELD's key is what
     * SemanticLayerExpressionsUtility's parse-error key extends with ".parse.error".
     */
    public enum ExpressionType {
        FILTER("domain.schema.resources.filter.expression"),
        CALCULATED_FIELD("domain.schema.resources.element.expression"),
        JOIN("domain.schema.resources.join.expression"),
        SECURITY_FILTER("domain.security.schema.resource.access.grant.expression");

        private final String locationType;

        ExpressionType(String locationType) {
            this.locationType = locationType;
        }

        public String getLocationType() {
            return locationType;
        }
    }
}
