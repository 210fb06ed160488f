package net.sf.jasperreports.engine.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Stand-in for the report engine's DefaultFormatFactory (the engine is not part of this program): only the members this code calls.
 * Date patterns are SimpleDateFormat patterns or the style names "short", "medium", "long", "full" (as "date" or
 * "date,time"); number patterns are DecimalFormat patterns. No pattern gives the locale's medium date or plain number. */
public class DefaultFormatFactory {

	public static DefaultFormatFactory createFormatFactory(String formatFactoryClassName) {
		return new DefaultFormatFactory();
	}

	public DateFormat createDateFormat(String pattern, Locale locale, TimeZone timeZone) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		DateFormat format;
		if (pattern == null || pattern.trim().length() == 0) {
			format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		} else {
			String[] styles = pattern.split(",");
			int dateStyle = style(styles[0]);
			int timeStyle = styles.length > 1 ? style(styles[1]) : -1;
			if (dateStyle >= 0 && styles.length == 1) {
				format = DateFormat.getDateInstance(dateStyle, locale);
			} else if (dateStyle >= 0 && timeStyle >= 0 && styles.length == 2) {
				format = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
			} else {
				format = new SimpleDateFormat(pattern, locale);
			}
		}
		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}
		return format;
	}

	public NumberFormat createNumberFormat(String pattern, Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		if (pattern == null || pattern.trim().length() == 0) {
			return NumberFormat.getNumberInstance(locale);
		}
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
	}

	private static int style(String name) {
		String style = name.trim().toLowerCase();
		if (style.equals("short")) return DateFormat.SHORT;
		if (style.equals("medium")) return DateFormat.MEDIUM;
		if (style.equals("long")) return DateFormat.LONG;
		if (style.equals("full")) return DateFormat.FULL;
		return -1;
	}
}
