/*
 * Checked exception for failed data retrieval, with constructors taking a message, a cause, both,
 * or neither.
 */
package com.brirenex.commons.datarator.exception;

public class DataratorRetrievalException extends Exception {
    public DataratorRetrievalException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataratorRetrievalException(Throwable cause) {
        super(cause);
    }

    public DataratorRetrievalException(String message) {
        super(message);
    }

    public DataratorRetrievalException() {
        super();
    }
}
