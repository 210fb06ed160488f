package com.brirenex.jasperserver.api.common.util;

/** Stand-in for the host server's value Formatter (the server is not part of this program): only the members this code calls. */
public interface Formatter {

	String format(Object value);
}
