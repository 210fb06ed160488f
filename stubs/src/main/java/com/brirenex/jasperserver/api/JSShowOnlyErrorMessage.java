package com.brirenex.jasperserver.api;

/** Stand-in for the host server's JSShowOnlyErrorMessage (the server is not part of this program): only the members this code calls. An error shown to the user as its message only. */
public class JSShowOnlyErrorMessage extends JSException {
    public JSShowOnlyErrorMessage(String message, Object[] args) {
        super(message, args);
    }
}
