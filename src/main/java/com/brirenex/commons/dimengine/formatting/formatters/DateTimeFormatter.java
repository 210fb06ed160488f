/*
 * Formats a non-null date value with a date format built from the stored mask, locale and time
 * zone; a null input follows the base class's null rule.
 */
package com.brirenex.commons.dimengine.formatting.formatters;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

public class DateTimeFormatter extends BaseTypeFormatter {
    protected String mask;
    protected Locale locale;
    protected TimeZone timeZone;

    public DateTimeFormatter(String mask, Locale locale, TimeZone timeZone, boolean allowNullAsFormattedValue) {
        super(allowNullAsFormattedValue);
        this.mask = mask;
        this.locale = locale;
        this.timeZone = timeZone;
    }

    @Override
    public String format(Object value) {
        if (value == null) {
            return formatNull();
        }
        // The format is requested from the factory on each call rather than kept in a field.
        DateFormat fmt = DefaultFormatFactory.createFormatFactory(null).createDateFormat(mask, locale, timeZone);
        return fmt.format(value);
    }
}
