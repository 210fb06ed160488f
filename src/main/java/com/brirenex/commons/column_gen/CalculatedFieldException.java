/*
 * Unchecked exception for a calculated field whose expression failed to evaluate. Its
 * ErrorDescriptor is built from the calculated-field evaluation error code, the expression, the
 * field name and the cause's message. When the cause also carries a descriptor with an error code,
 * that code is added as a detailErrorCode property, followed by the cause's own properties.
 */
package com.brirenex.commons.column_gen;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.jasperserver.dto.resources.ClientProperty;

public class CalculatedFieldException extends RuntimeException implements ErrorDescriptorHolder<CalculatedFieldException> {

    private ErrorDescriptor errorDescriptor;

    public CalculatedFieldException(Throwable cause, String name, String expression) {
        // The cause must not be null, since its message is read here.
        super(cause.getMessage(), cause);
        errorDescriptor = QueryExecutionsErrorCode.CALCULATED_FIELD_EXPRESSION_EVALUATION_ERROR.createDescriptor(
            expression, getFieldName(name), getMessage()
        );
        if(cause instanceof ErrorDescriptorHolder){
            // Copying happens only when the cause's descriptor has a non-null error code; a cause
            // without a code adds nothing.
            if(((ErrorDescriptorHolder) cause).getErrorDescriptor() != null && ((ErrorDescriptorHolder) cause).getErrorDescriptor().getErrorCode() != null) {
                errorDescriptor.addProperties(new ClientProperty("detailErrorCode", ((ErrorDescriptorHolder) cause).getErrorDescriptor().getErrorCode()));

                if(((ErrorDescriptorHolder) cause).getErrorDescriptor().getProperties() != null) {
                    for (ClientProperty clientProperty: ((ErrorDescriptorHolder) cause).getErrorDescriptor().getProperties()) {
                        errorDescriptor.addProperties(clientProperty);
                    }
                }
            }
        }
    }

    @Override
    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    @Override
    public CalculatedFieldException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        this.errorDescriptor = errorDescriptor;
        return this;
    }

    /**
     * replace removes every occurrence of the prefix, not only the leading one;
     * "FIELD_RUNTIME_EXP_total" becomes "total", and null or unprefixed names are returned
     * unchanged.
     */
    protected String getFieldName(String name) {
        final String FIELD_RUNTIME_EXP_PREFIX = "FIELD_RUNTIME_EXP_";
        if ( name != null && name.startsWith(FIELD_RUNTIME_EXP_PREFIX) ) {
            return name.replace(FIELD_RUNTIME_EXP_PREFIX, "");
        } else {
            return name;
        }
    }

}
