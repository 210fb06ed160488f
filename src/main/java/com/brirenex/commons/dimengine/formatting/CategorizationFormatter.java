package com.brirenex.commons.dimengine.formatting;

import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.formatting.formatters.DateTimeFormatter;
import com.brirenex.commons.dimengine.formatting.formatters.NumberFormatter;
import com.brirenex.commons.dimengine.formatting.formatters.StringFormatter;
import com.brirenex.commons.dimengine.formatting.formatters.TimeFormatter;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Labels member values for display. A value is formatted by its type with the mask of the member's
 * categorizer (the level's mask): numbers by NumberFormatter, dates and timestamps by
 * DateTimeFormatter, times by TimeFormatter, anything else by StringFormatter. Bucket starts given
 * as Joda local dates and times are formatted as the matching java values. Member values are
 * already in the client's wall-clock time, so they are formatted in the JVM's zone. Without a mask,
 * dates show as medium dates, timestamps as medium date and time, times as HH:mm:ss. A null value
 * gives "".
 */
public class CategorizationFormatter implements Formatter<Object> {

	private final Locale locale;

	public CategorizationFormatter(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Formats without a categorizer, so with no mask.
	 */
	@Override
	public String format(Object value, Object arg) {
		return formatByCategorizer(value, null);
	}

	public String formatByCategorizer(Object value, Categorizer categorizer) {
		String mask = categorizer == null ? null : categorizer.getMask();
		if (value instanceof LocalDate) {
			value = new java.sql.Date(((LocalDate) value).toDate().getTime());
		} else if (value instanceof LocalDateTime) {
			value = new Timestamp(((LocalDateTime) value).toDate().getTime());
		} else if (value instanceof LocalTime) {
			value = new Time(((LocalTime) value).toDateTimeToday().getMillis());
		}
		TimeZone zone = TimeZone.getDefault();
		if (value instanceof Number) {
			return new NumberFormatter(mask, locale, false).format(value);
		} else if (value instanceof Time) {
			return new TimeFormatter(mask == null ? "HH:mm:ss" : mask, locale, zone, null, false).format(value);
		} else if (value instanceof Timestamp) {
			return new DateTimeFormatter(mask == null ? "medium,medium" : mask, locale, zone, false).format(value);
		} else if (value instanceof Date) {
			return new DateTimeFormatter(mask, locale, zone, false).format(value);
		}
		return new StringFormatter(false).format(value);
	}
}
