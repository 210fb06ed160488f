package com.brirenex.commons.semantic.validate;

/**
 * A join type that the data source's database does not support.
 */
public class UnsupportedJoinType extends DomainValidateException
{
    private final String datasourceId;

    public UnsupportedJoinType(String message, String datasourceId, String joinType) {
        super(message);
        this.datasourceId = datasourceId;
    }

    public String getDatasourceId() {
        return datasourceId;
    }
}
