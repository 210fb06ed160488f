/*
 * DataSetException subclass for an invalid dataset, built from a message with an optional cause;
 * it adds nothing else.
 */
package com.brirenex.commons.datarator.exception;

import com.brirenex.commons.dataset.DataSetException;

public class InvalidDatasetException extends DataSetException {

    public InvalidDatasetException(String msg) {
        super(msg);
    }

    public InvalidDatasetException(String msg, Throwable exp) {
        super(msg, exp);
    }
}
