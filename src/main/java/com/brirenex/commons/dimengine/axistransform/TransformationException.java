/*
 * Validation failure raised by axis transformers; its ValidationErrors go straight to
 * QueryValidationException. TopOrBottomNTransformer throws it when measures are on rows.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.jasperserver.api.common.domain.ValidationErrors;

public class TransformationException extends QueryValidationException {
    public TransformationException(ValidationErrors validationErrors) {
        super(validationErrors);
    }
}
