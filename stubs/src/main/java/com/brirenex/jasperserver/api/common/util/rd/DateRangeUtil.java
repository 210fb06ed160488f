package com.brirenex.jasperserver.api.common.util.rd;

import net.sf.jasperreports.types.date.DateRange;

/** Stand-in for the host server's DateRangeUtil (the server is not part of this program): only the members this code calls. */
public final class DateRangeUtil {

	private DateRangeUtil() {
	}

	/**
	 * The relative expression of a range (e.g. "DAY-1"); the report engine's stand-in has only
	 * fixed ranges (start and end), so there is none and this gives null.
	 */
	public static String getExpression(DateRange range) {
		return null;
	}
}
