package com.brirenex.commons.semantic.validate;

/**
 * A data source whose database schema is not there.
 */
public class MissingDBSchema extends DomainValidateException
{
    private final String datasourceId;

    public MissingDBSchema(String message, String datasourceId) {
        super(message);
        this.datasourceId = datasourceId;
    }

    public String getDatasourceId() {
        return datasourceId;
    }
}
