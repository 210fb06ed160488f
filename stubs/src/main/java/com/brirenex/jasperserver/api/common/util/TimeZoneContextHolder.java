package com.brirenex.jasperserver.api.common.util;

import java.util.TimeZone;

/** Stand-in for the host server's TimeZoneContextHolder (the server is not part of this program): only the members this code calls.
 * Holds the client's time zone per thread; without one set, the JVM's default zone. */
public class TimeZoneContextHolder {

	private static final ThreadLocal<TimeZone> timeZone = new ThreadLocal<TimeZone>();

	public static TimeZone getTimeZone() {
		TimeZone zone = timeZone.get();
		return zone != null ? zone : TimeZone.getDefault();
	}

	public static void setTimeZone(TimeZone zone) {
		timeZone.set(zone);
	}
}
