package com.brirenex.commons.semantic.validate;

/**
 * An object named in the security file that the schema lacks.
 */
public class MissingSecuredObject extends DomainValidateException
{
    private final String objectId;

    public MissingSecuredObject(String message, String objectId) {
        super(message);
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }
}
