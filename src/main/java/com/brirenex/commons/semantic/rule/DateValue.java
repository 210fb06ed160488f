package com.brirenex.commons.semantic.rule;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * A date in a rule: either a date relative to now (or to a specific date), named by a token such
 * as "yesterday", "startOfThisMonth" or "previousQuarter", or a given date ("otherDate").
 * Point tokens give one day; period tokens ("thisWeek" ... "previousYear") give a start and an end.
 */
public class DateValue implements Serializable {

	public static final String OTHER_DATE = "otherDate";

	private static final Set<String> TOKENS = new HashSet<String>(Arrays.asList(
			"today", "yesterday",
			"startOfThisWeek", "startOfThisMonth", "startOfThisQuarter", "startOfThisYear",
			"startOfPreviousWeek", "startOfPreviousMonth", "startOfPreviousQuarter", "startOfPreviousYear",
			"endOfPreviousWeek", "endOfPreviousMonth", "endOfPreviousQuarter", "endOfPreviousYear",
			"thisWeek", "thisMonth", "thisQuarter", "thisYear",
			"previousWeek", "previousMonth", "previousQuarter", "previousYear"));

	private String value;
	private Date otherDate;
	private Date specificDate;
	private String formatPattern;
	private TimeZone timeZone;

	/**
	 * @return true if the text is a relative date token
	 */
	public static boolean containsDateValue(String value) {
		return value != null && TOKENS.contains(value);
	}

	public DateValue(String value) {
		this.value = value;
	}

	/**
	 * A relative date token counted from the given date instead of now.
	 */
	public DateValue(String value, Date specificDate) {
		this.value = value;
		this.specificDate = specificDate;
		if (OTHER_DATE.equals(value)) {
			this.otherDate = specificDate;
		}
	}

	public String getValue() {
		return value;
	}

	public Date getOtherDate() {
		return otherDate;
	}

	public void setOtherDate(Date otherDate) {
		this.otherDate = otherDate;
	}

	public void setFormatPattern(String formatPattern) {
		this.formatPattern = formatPattern;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * The start of the date (or period).
	 */
	public Date getDate() {
		return getDate(true);
	}

	/**
	 * @param start true for the first instant of the day or period, false for its last instant
	 */
	public Date getDate(boolean start) {
		Calendar c = timeZone == null ? Calendar.getInstance() : Calendar.getInstance(timeZone);
		if (OTHER_DATE.equals(value)) {
			if (otherDate == null) {
				return null;
			}
			c.setTime(otherDate);
			return dayBound(c, start);
		}
		c.setTime(specificDate != null ? specificDate : new Date());
		if ("today".equals(value)) {
			return dayBound(c, start);
		}
		if ("yesterday".equals(value)) {
			c.add(Calendar.DAY_OF_MONTH, -1);
			return dayBound(c, start);
		}
		String unit;
		boolean previous;
		Boolean periodStart = null;
		if (value.startsWith("startOfThis")) {
			unit = value.substring("startOfThis".length());
			previous = false;
			periodStart = Boolean.TRUE;
		} else if (value.startsWith("startOfPrevious")) {
			unit = value.substring("startOfPrevious".length());
			previous = true;
			periodStart = Boolean.TRUE;
		} else if (value.startsWith("endOfPrevious")) {
			unit = value.substring("endOfPrevious".length());
			previous = true;
			periodStart = Boolean.FALSE;
		} else if (value.startsWith("this")) {
			unit = value.substring("this".length());
			previous = false;
		} else if (value.startsWith("previous")) {
			unit = value.substring("previous".length());
			previous = true;
		} else {
			throw new IllegalArgumentException("unknown date value: " + value);
		}
		periodStart(c, unit, previous);
		boolean wantStart = periodStart != null ? periodStart.booleanValue() : start;
		if (!wantStart) {
			addUnit(c, unit, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		// a single day (start or end of a period) still has a start and an end
		return dayBound(c, periodStart != null ? start : wantStart);
	}

	private void periodStart(Calendar c, String unit, boolean previous) {
		if ("Week".equals(unit)) {
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
			if (c.getTime().after(specificDate != null ? specificDate : new Date())) {
				c.add(Calendar.WEEK_OF_YEAR, -1);
			}
		} else if ("Month".equals(unit)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		} else if ("Quarter".equals(unit)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
		} else if ("Year".equals(unit)) {
			c.set(Calendar.DAY_OF_YEAR, 1);
		} else {
			throw new IllegalArgumentException("unknown date value: " + value);
		}
		if (previous) {
			addUnit(c, unit, -1);
		}
	}

	private void addUnit(Calendar c, String unit, int n) {
		if ("Week".equals(unit)) {
			c.add(Calendar.WEEK_OF_YEAR, n);
		} else if ("Month".equals(unit)) {
			c.add(Calendar.MONTH, n);
		} else if ("Quarter".equals(unit)) {
			c.add(Calendar.MONTH, 3 * n);
		} else {
			c.add(Calendar.YEAR, n);
		}
	}

	private static Date dayBound(Calendar c, boolean start) {
		c.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
		c.set(Calendar.MINUTE, start ? 0 : 59);
		c.set(Calendar.SECOND, start ? 0 : 59);
		c.set(Calendar.MILLISECOND, start ? 0 : 999);
		return c.getTime();
	}

	/**
	 * The token.
	 */
	public String toString() {
		return value;
	}
}
