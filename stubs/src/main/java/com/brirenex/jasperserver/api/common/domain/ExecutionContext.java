package com.brirenex.jasperserver.api.common.domain;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the host server's ExecutionContext (the server is not part of this program): only the members this code calls.
 */
public interface ExecutionContext {

	TimeZone getTimeZone();

	Locale getLocale();

	/** Named flags of the running request, such as "isOverwriting". */
	java.util.List getAttributes();

	void setAttributes(java.util.List attributes);
}
