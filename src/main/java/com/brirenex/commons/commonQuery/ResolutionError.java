/*
 * Says why a field could not be resolved, given as a message.
 */
package com.brirenex.commons.commonQuery;

public interface ResolutionError {
    public String getMessage();
}
