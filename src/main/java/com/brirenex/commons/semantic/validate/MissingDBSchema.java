package com.brirenex.commons.semantic.validate;

/**
 * A data source whose database schema is not there.
 */
public class MissingDBSchema extends DomainValidateException
{
    public MissingDBSchema(String message, String datasourceId) {
        super(message);
    }
}
