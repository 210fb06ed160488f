package com.brirenex.jasperserver.war.action;

import com.brirenex.jasperserver.api.JSException;

/** Stand-in for the host server's UIExceptionProcessor (the server is not part of this program): only the members this code calls. Turns an exception into the error the UI shows. */
public interface UIExceptionProcessor<T extends Throwable> {
    JSException getUIException(T e);
}
