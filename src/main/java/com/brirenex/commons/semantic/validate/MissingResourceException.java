package com.brirenex.commons.semantic.validate;

/**
 * A resource that a presentation object or another resource refers to but the schema lacks.
 */
public class MissingResourceException extends DomainValidateException
{
    private final String referencingObjectId;
    private final String missingResourceId;

    public MissingResourceException(String message, String referencingObjectId, String missingResourceId) {
        super(message);
        this.referencingObjectId = referencingObjectId;
        this.missingResourceId = missingResourceId;
    }

    public String getReferencingObjectId() {
        return referencingObjectId;
    }

    public String getMissingResourceId() {
        return missingResourceId;
    }
}
