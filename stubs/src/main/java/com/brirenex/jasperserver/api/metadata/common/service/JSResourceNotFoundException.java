package com.brirenex.jasperserver.api.metadata.common.service;

import com.brirenex.jasperserver.api.JSException;

/** Stand-in for the host server's JSResourceNotFoundException (the server is not part of this program): only the members this code calls. */
public class JSResourceNotFoundException extends JSException {
    public JSResourceNotFoundException(String message) {
        super(message);
    }
}
