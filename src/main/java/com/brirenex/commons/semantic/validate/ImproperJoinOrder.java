package com.brirenex.commons.semantic.validate;

/**
 * A join that refers to a resource not joined before it.
 */
public class ImproperJoinOrder extends DomainValidateException
{
    public ImproperJoinOrder(String message, String parentResourceId, String missingResourceId, String referencingResourceId) {
        super(message);
    }
}
