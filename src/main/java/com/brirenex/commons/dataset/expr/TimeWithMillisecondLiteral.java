/*
 * Time literal that keeps and prints milliseconds, rendering HH:mm:ss.SSS inside t'...', for
 * example t'13:05:00.250'. It shares the TIME object type with the plain time literal, so only the
 * textual form differs. Text is read by parseTime, and formatting always uses the default time
 * zone.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeWithMillisecondLiteral extends FormattableLiteral {

	public static final String STANDARD_TIMEWITHMILLISECOND_FORMAT = "HH:mm:ss.SSS";
    public TimeWithMillisecondLiteral(Time timeValue) {
        super(timeValue, ObjectType.TIME);
    }
    
    public TimeWithMillisecondLiteral(String value) throws ParseException {
        // Accepts hh:mm:ss as well as the HH:mm:ss.SSS form this class produces.
        this(parseTime(value));
    }

    /**
     * A dot selects the millisecond pattern. 13:05:00 goes through Time.valueOf with zero
     * milliseconds, while 13:05:00.250 is parsed with HH:mm:ss.SSS in the default zone, keeping
     * 250 ms.
     */
    private static Time parseTime(String value) throws ParseException {
        if (value.indexOf('.') < 0) {
            return Time.valueOf(value);
        }
        return new Time(getFormat().parse(value).getTime());
    }

    private static DateFormat getFormat() {
    	return getFormat(null);
    }
    
    public static DateFormat getFormat(TimeZone timeZone) {
    	return getFormat(timeZone, STANDARD_TIMEWITHMILLISECOND_FORMAT);
    }

    /**
     * Shared builder for both public variants. It creates a fresh formatter per call and applies
     * the zone only when it is non-null.
     */
    protected static DateFormat getFormat(TimeZone timeZone, String standardFormat) {
    	DateFormat dateFormat = new SimpleDateFormat(standardFormat);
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
