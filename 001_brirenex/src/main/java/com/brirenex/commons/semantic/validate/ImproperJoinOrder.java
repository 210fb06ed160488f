package com.brirenex.commons.semantic.validate;

/**
 * A join that refers to a resource not joined before it.
 */
public class ImproperJoinOrder extends DomainValidateException
{
    private final String parentResourceId;
    private final String missingResourceId;
    private final String referencingResourceId;

    public ImproperJoinOrder(String message, String parentResourceId, String missingResourceId, String referencingResourceId) {
        super(message);
        this.parentResourceId = parentResourceId;
        this.missingResourceId = missingResourceId;
        this.referencingResourceId = referencingResourceId;
    }

    public String getParentResourceId() {
        return parentResourceId;
    }

    public String getMissingResourceId() {
        return missingResourceId;
    }

    public String getReferencingResourceId() {
        return referencingResourceId;
    }
}
