/*
 * Renders a time-of-day value as text. format first turns the mask, locale and time zone into a
 * pattern string through the JasperReports date format. When a client time-zone resolver was
 * supplied, it then shifts the value to the client zone. Next it reads the value as a Joda
 * LocalTime placed on today's date in the stored zone, and prints it with a Joda formatter for
 * that pattern and locale. Before printing, it installs a name provider on Joda's DateTimeZone,
 * which is a process-wide setting.
 */
package com.brirenex.commons.dimengine.formatting.formatters;

import com.brirenex.commons.dimengine.formatting.FixedDefaultNameProvider;
import com.brirenex.jasperserver.api.common.timezone.ClientTimezoneFormattingRulesResolver;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class TimeFormatter extends BaseTypeFormatter {

    private String mask;
    private Locale locale;
    private TimeZone timeZone;
    private TimeZoneTransformer timeZoneTransformer;

    public TimeFormatter(String mask, Locale locale, TimeZone timeZone,
            ClientTimezoneFormattingRulesResolver clientTimezoneFormattingRulesResolver,
            boolean allowNullAsFormattedValue) {
        super(allowNullAsFormattedValue);
        this.mask = mask;
        this.locale = locale;
        this.timeZone = timeZone;
        // Without a resolver the transformer stays null, and format skips the client time-zone
        // shift.
        if (clientTimezoneFormattingRulesResolver != null) {
            this.timeZoneTransformer = new TimeZoneTransformer(clientTimezoneFormattingRulesResolver);
        }
    }

    private static Logger log = LogManager.getLogger(TimeFormatter.class);

    @Override
    public String format(Object value) {
        if (value == null) {
            return formatNull();
        }
        String formatPattern = getFormatPattern(mask, locale, timeZone);
        if (timeZoneTransformer != null) {
            value = timeZoneTransformer.toClientTimezone(value, timeZone);
        }
        // Joda needs a full DateTime to print, so only the time of day is kept and today's date in
        // the stored zone supplies the rest.
        DateTime time = new LocalTime(value).toDateTimeToday(DateTimeZone.forTimeZone(timeZone));
        try {
            // The provider is set again on every call; a SecurityException is only logged, and
            // printing goes on with whatever provider is current.
            DateTimeZone.setNameProvider(new FixedDefaultNameProvider());
        } catch (SecurityException e) {
            log.error("Can not set FixedDefaultNameProvider to DateTimeZone because of: " + e.getMessage());
        }
        return DateTimeFormat.forPattern(formatPattern).withLocale(locale).print(time);
    }

    private static String getFormatPattern(String mask, Locale locale, TimeZone timeZone) {
        // The cast assumes the factory returns a SimpleDateFormat, because only its pattern string
        // is handed on to Joda.
        SimpleDateFormat fmt = (SimpleDateFormat) DefaultFormatFactory.createFormatFactory(null).createDateFormat(mask, locale, timeZone);
        return fmt.toPattern();
    }
}
