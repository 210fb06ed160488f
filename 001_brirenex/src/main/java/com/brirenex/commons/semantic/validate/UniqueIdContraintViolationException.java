package com.brirenex.commons.semantic.validate;

/**
 * An id or name that is not unique, or that holds characters a schema element may not use.
 */
public class UniqueIdContraintViolationException extends DomainValidateException
{
    private final String objectId;

    public UniqueIdContraintViolationException(String message, String objectId) {
        super(message);
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }
}
