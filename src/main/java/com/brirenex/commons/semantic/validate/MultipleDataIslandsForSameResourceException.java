/*
 * Validation error raised when more than one data island points at the same resource path; the
 * path also appears in the message.
 */
package com.brirenex.commons.semantic.validate;

public class MultipleDataIslandsForSameResourceException extends DomainValidateException
{
    private final String dataIslandResourcePath;

    public MultipleDataIslandsForSameResourceException(String dataIslandResourcePath) {
        super("Multiple data islands are referencing the same resource: " + dataIslandResourcePath);
        this.dataIslandResourcePath = dataIslandResourcePath;
    }

    public String getDataIslandResourcePath() {
        return dataIslandResourcePath;
    }
}
