package com.brirenex.jasperserver.war.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** Stand-in for the host server's DateTimeUtil (the server is not part of this program): only the members this code calls. */
public class DateTimeUtil {

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", with optional ".SSS", or a bare "yyyy-MM-dd" (midnight), in the
     * given zone (the default zone when null).
     */
    public static Timestamp parseTimestamp(String value, TimeZone timeZone) throws ParseException {
        String pattern = value.length() == 10 ? "yyyy-MM-dd"
                : value.indexOf('.') > 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
        return new Timestamp(parse(value, pattern, timeZone).getTime());
    }

    /**
     * Parses "yyyy-MM-dd" (midnight) in the default zone.
     */
    public static java.util.Date parseDate(String value) throws ParseException {
        return parse(value, "yyyy-MM-dd", null);
    }

    /**
     * Parses "yyyy-MM-dd" (midnight) in the default zone.
     */
    public static java.sql.Date parseSQLDate(String value) throws ParseException {
        return new java.sql.Date(parseDate(value).getTime());
    }

    /**
     * Parses "HH:mm:ss", with optional ".SSS", in the default zone.
     */
    public static Time parseTime(String value) throws ParseException {
        String pattern = value.indexOf('.') > 0 ? "HH:mm:ss.SSS" : "HH:mm:ss";
        return new Time(parse(value, pattern, null).getTime());
    }

    private static java.util.Date parse(String value, String pattern, TimeZone timeZone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.parse(value.trim());
    }
}
