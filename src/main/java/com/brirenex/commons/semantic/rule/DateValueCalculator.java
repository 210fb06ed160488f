/*
 * Turns a Date into text using a pattern, locale and time zone, each of which can be replaced
 * through its setter before formatting.
 */
package com.brirenex.commons.semantic.rule;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats rule dates with a pattern, locale and time zone.
 */
public class DateValueCalculator implements Serializable {

	private String formatPattern = "yyyy-MM-dd";
	/**
	 * Locale and time zone defaults are read when the object is created, so later changes to the
	 * JVM defaults do not affect it.
	 */
	private Locale locale = Locale.getDefault();
	private TimeZone timeZone = TimeZone.getDefault();

	public void setFormatPattern(String formatPattern) {
		this.formatPattern = formatPattern;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public String formatDate(Date date) {
		if (date == null) {
			return null;
		}
		// A new formatter is built on each call, so no formatter state is shared between calls; a
		// null date returns null before this point.
		SimpleDateFormat format = new SimpleDateFormat(formatPattern, locale);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
