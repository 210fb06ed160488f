package com.brirenex.jasperserver.api.common.domain.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

import java.util.Locale;
import java.util.TimeZone;

/** Stand-in for the host server's ExecutionContextImpl (the server is not part of this program): only the members this code calls. */
public class ExecutionContextImpl implements ExecutionContext {

	private TimeZone timeZone = TimeZone.getDefault();
	private Locale locale = Locale.getDefault();

	private java.util.List attributes;

	public java.util.List getAttributes() {
		return attributes;
	}

	public void setAttributes(java.util.List attributes) {
		this.attributes = attributes;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public static ExecutionContext getRuntimeExecutionContext() {
		return new ExecutionContextImpl();
	}
}
