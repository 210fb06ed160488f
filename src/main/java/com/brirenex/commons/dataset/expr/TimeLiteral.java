/*
 * Wraps a java.sql.Time as a time-typed literal and renders it as HH:mm:ss, in toString inside the
 * t'...' form, for example t'13:05:00'. Formatting uses the JVM default time zone.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeLiteral extends FormattableLiteral {

	public static final String STANDARD_TIME_FORMAT = "HH:mm:ss";
    public TimeLiteral(Time timeValue) {
         super(timeValue, ObjectType.TIME);
    }
    
    /**
     * Time.valueOf expects hh:mm:ss and throws IllegalArgumentException, not ParseException, on
     * other text.
     */
    public TimeLiteral(String value) throws ParseException {
        this(Time.valueOf(value));
    }

    private static DateFormat getFormat() {
    	return getFormat(null);
    }
    
    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared. A null
     * zone keeps the default zone.
     */
    public static DateFormat getFormat(TimeZone timeZone) {
    	DateFormat dateFormat = new SimpleDateFormat(STANDARD_TIME_FORMAT);
    	if (timeZone != null) {
    		dateFormat.setTimeZone(timeZone);
    	}
    	return dateFormat;
    }

	public synchronized String format() {
        return getFormat().format((Time) getValue());
    }
    
    public String toString() {
        return String.format("t'%s'", format());
    }

}
