package com.brirenex.jasperserver.api.common.timezone;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

/** Stand-in for the host server's TimeZoneTransformer (the server is not part of this program): only the members this code calls.
 * Moves a date-time value from the server's (JVM default) zone into the client's zone: the result shows, in the
 * server's zone, the wall-clock time the client sees. Pure dates (java.sql.Date) and non-date values pass unchanged. */
public class TimeZoneTransformer {

	private ClientTimezoneFormattingRulesResolver rulesResolver;

	public TimeZoneTransformer() {
	}

	public TimeZoneTransformer(ClientTimezoneFormattingRulesResolver rulesResolver) {
		this.rulesResolver = rulesResolver;
	}

	public Object toClientTimezone(Object value) {
		return toClientTimezone(value, TimeZoneContextHolder.getTimeZone());
	}

	public Object toClientTimezone(Object value, TimeZone clientTimeZone) {
		if (!(value instanceof Date) || value instanceof java.sql.Date || clientTimeZone == null) {
			return value;
		}
		Date date = (Date) value;
		long millis = date.getTime();
		long shift = clientTimeZone.getOffset(millis) - TimeZone.getDefault().getOffset(millis);
		if (shift == 0) {
			return value;
		}
		if (value instanceof Timestamp) {
			Timestamp ts = new Timestamp(millis + shift);
			ts.setNanos(((Timestamp) value).getNanos());
			return ts;
		}
		if (value instanceof Time) {
			return new Time(millis + shift);
		}
		return new Date(millis + shift);
	}
}
