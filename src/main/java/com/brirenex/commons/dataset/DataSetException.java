/*
 * Checked exception for data set failures, carrying a message, a cause, or both.
 */
package com.brirenex.commons.dataset;

public class DataSetException extends Exception {

	public DataSetException(String msg){
        super(msg);
    }
    public DataSetException(Throwable exp){
        super(exp);
    }
    public DataSetException(String msg, Throwable exp) {
        super(msg, exp);
    }
}
