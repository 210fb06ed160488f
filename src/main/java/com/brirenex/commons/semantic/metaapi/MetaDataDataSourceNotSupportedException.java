package com.brirenex.commons.semantic.metaapi;

/**
 * Thrown when no metadata factory is configured for a data source type
 */
public class MetaDataDataSourceNotSupportedException extends MetaDataException {

    public MetaDataDataSourceNotSupportedException(String message) {
        super(message);
    }

    public MetaDataDataSourceNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
