/*
 * Timestamp literal whose parsing and formatting use yyyy-MM-dd HH:mm:ss.SSS, keeping the
 * milliseconds that the parent pattern drops. Its static getFormat and parse hide the parent's.
 * format() and toString are overridden so this class never shortens midnight values to a date.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.TimeZone;

public class TimestampWithMillisecondLiteral extends TimestampLiteral {

	public static final String STANDARD_TIMESTAMPWITHMILLISECOND_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String ISO8601_TIMESTAMPWITHMILLISECOND_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	
    public TimestampWithMillisecondLiteral(Timestamp dateValue, TimeZone timeZone) {
        super(dateValue, timeZone);
    }
    
    public TimestampWithMillisecondLiteral(String value, TimeZone tz) throws ParseException {
        // The unqualified parse call resolves to this class's static parse, so a zone-aware string
        // must include the .SSS part or parsing throws ParseException.
        this(tz == null ? Timestamp.valueOf(value) : parse(value, tz), tz);
    }
    
    public static DateFormat getFormat(TimeZone timeZone) {
    	return getFormat(timeZone, STANDARD_TIMESTAMPWITHMILLISECOND_FORMAT);
    }
    
    public static Timestamp parse(String value, TimeZone tz) throws ParseException {
		return new Timestamp(getFormat(tz).parse(value).getTime());
    }

    public synchronized String format() {
        return getFormat(getTimeZone()).format((Timestamp) getValue());
    }
    
    /**
     * Calls format() rather than the inherited format(true), so midnight values still print in
     * full.
     */
    public String toString() {
        return String.format("ts'%s'", format());
    }

}
