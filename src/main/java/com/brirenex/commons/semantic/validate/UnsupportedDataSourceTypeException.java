/*
 * Validation error for a data source type the domain cannot use, carrying its own ErrorDescriptor
 * with a fixed code and a property that names the data source.
 */
package com.brirenex.commons.semantic.validate;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.ClientReference;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableDataSource;

public class UnsupportedDataSourceTypeException extends DomainValidateException {

    public static final String ERROR_CODE = "domain.data.source.type.not.supported";
    public static final String MESSAGE = "Data source type is not supported";

    /**
     * Shadows the parent's descriptor field. The overridden getter and setter below read and write
     * this one, so the parent's copy stays null.
     */
    private ErrorDescriptor errorDescriptor;

    public UnsupportedDataSourceTypeException(ClientReferenceableDataSource dataSource) {
        super(MESSAGE);
        errorDescriptor = new ErrorDescriptor()
                .setMessage(getMessage())
                .setErrorCode(ERROR_CODE);
        // A reference is identified by its uri under "datasourceUri"; any other data source is
        // described by toString under "datasource".
        if (dataSource instanceof ClientReference) {
            errorDescriptor.addProperties(new ClientProperty("datasourceUri", dataSource.getUri()));
        } else {
            errorDescriptor.addProperties(new ClientProperty("datasource", dataSource.toString()));
        }
    }

    @Override
    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    @Override
    public UnsupportedDataSourceTypeException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        this.errorDescriptor = errorDescriptor;
        return this;
    }
}
