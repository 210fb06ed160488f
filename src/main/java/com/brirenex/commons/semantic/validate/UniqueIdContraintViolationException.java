package com.brirenex.commons.semantic.validate;

/**
 * An id or name that is not unique, or that holds characters a schema element may not use.
 */
public class UniqueIdContraintViolationException extends DomainValidateException
{
    public UniqueIdContraintViolationException(String message, String objectId) {
        super(message);
    }
}
