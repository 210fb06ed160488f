/*
 * Validation error for a failed query, tagged with the id of the dataset it ran for.
 */
package com.brirenex.commons.semantic.validate;

public class JdbcQueryException extends DomainValidateException
{
    private final String dataSetId;

    public JdbcQueryException(String message, String dataSetId) {
        super(message);
        this.dataSetId = dataSetId;
    }

    public String getDataSetId() {
        return dataSetId;
    }
}
