/*
 * Validation failure for queries, passing the collected validation errors to the platform's
 * validation exception.
 */
package com.brirenex.commons.query;

import com.brirenex.jasperserver.api.JSValidationException;
import com.brirenex.jasperserver.api.common.domain.ValidationErrors;

public class QueryValidationException extends JSValidationException
{
    public QueryValidationException(ValidationErrors validationErrors)
    {
        super(validationErrors);
    }
}
