/*
 * DataSetException subclass for a failed data lock during an extensive fetch, built from a message
 * with an optional cause.
 */
package com.brirenex.commons.datarator.exception;

import com.brirenex.commons.dataset.DataSetException;

public class ExtensiveFetchDataLockFailedException extends DataSetException {

    public ExtensiveFetchDataLockFailedException(String msg) {
        super(msg);
    }

    public ExtensiveFetchDataLockFailedException(String msg, Throwable exp) {
        super(msg, exp);
    }
}
