/*
 * Timestamp-typed literal that remembers an optional time zone and uses it for both parsing and
 * formatting, falling back to the JVM default zone when none is given. Zone-aware text is read as
 * yyyy-MM-dd HH:mm:ss. toString prints ts'...' and drops the time part when the value falls
 * exactly on midnight in that zone. Subclasses swap the pattern by hiding the static getFormat and
 * parse.
 */
package com.brirenex.commons.dataset.expr;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimestampLiteral extends FormattableLiteral {

	public static final String STANDARD_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String ISO8601_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
    /**
     * May be null, which means the default zone for both the midnight check and formatting.
     */
    private TimeZone timeZone;

    public TimestampLiteral(Timestamp dateValue, TimeZone timeZone) {
        super(dateValue, ObjectType.TIMESTAMP);
        this.timeZone = timeZone;
    }
    
    public TimestampLiteral(String value, TimeZone tz) throws ParseException {
        // Without a zone, Timestamp.valueOf reads the JDBC escape form, which also accepts
        // fractional seconds. With a zone, the text is parsed with the standard pattern in that
        // zone.
        this(tz == null ? Timestamp.valueOf(value) : parse(value, tz), tz);
    }
    
    public static DateFormat getFormat(TimeZone timeZone) {
    	return getFormat(timeZone, STANDARD_TIMESTAMP_FORMAT);
    }
    
    protected static DateFormat getFormat(TimeZone timeZone, String pattern) {
    	DateFormat dateFormat = new SimpleDateFormat(pattern);
    	if (timeZone != null) {
    		dateFormat.setTimeZone(timeZone);
    	}
    	return dateFormat;
    }
    
    public static Timestamp parse(String value, TimeZone tz) throws ParseException {
		return new Timestamp(getFormat(tz).parse(value).getTime());
    }

	public String format() {
		return format(false);  // always include the time part
	}

    public synchronized String format(boolean timeOptional) {
        // The midnight test has to use the literal's own zone, since the same instant can be
        // midnight in one zone and not in another.
        Calendar cal = getTimeZone() != null ? Calendar.getInstance(getTimeZone()) : Calendar.getInstance();
        cal.setTime((Timestamp) getValue());
        DateFormat format;
        // All four fields must be zero, so a value at 00:00:00.001 still prints with its time.
        if (timeOptional && 
        		(cal.get(Calendar.HOUR_OF_DAY) == 0 
        		&& cal.get(Calendar.MINUTE) == 0 
        		&& cal.get(Calendar.SECOND) == 0 
        		&& cal.get((Calendar.MILLISECOND)) == 0)) {
        	format = getFormat(getTimeZone(), "yyyy-MM-dd");
        }
        else {
        	// getFormat is static and bound here at compile time, so subclasses that hide it do
        	// not change this branch.
        	format = getFormat(getTimeZone());
        }
        return format.format((Timestamp) getValue());
    }
	
    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String toString() {
        // the time part is left out when it is midnight
        return String.format("ts'%s'", format(true));
    }

}
