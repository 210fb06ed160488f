/*
 * Stores a date literal as a Joda DateTime cut to the start of its day and hands it out as a
 * java.util.Date formatted with the yyyy-MM-dd pattern. The String constructor reads the text as a
 * LocalDate in the default time zone and passes it to the DateTime constructor, so the stored
 * value is always at the start of a day. getValue and format both truncate again and convert
 * through toDate.
 */
package com.brirenex.commons.dataset.expr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class DateLiteral extends FormattableLiteral {
	public static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd";
	
	public DateLiteral(DateTime dateValue) {
		super(dateValue.withTimeAtStartOfDay(), ObjectType.DATE);
	}
	
	public DateLiteral(String value)  {
		this(new LocalDate(value).toDateTimeAtStartOfDay(DateTimeZone.getDefault()));
	}
	
	private DateTime getDateValue() {
		DateTime dateTime = (DateTime) super.getValue();
		return dateTime.withTimeAtStartOfDay();
	}

	@Override
	public String getJavaType() {
		return java.util.Date.class.getName();
	}

	private Date toDate() {
		return getDateValue().toDate();
	}

	public static DateFormat getFormat() {
		return new SimpleDateFormat(STANDARD_DATE_FORMAT);
	}

	@Override
	synchronized public String format() {
		return getFormat().format(toDate());
	}

	@Override
	public Date getValue() {
		return toDate();
	}

	@Override
	public String toString() {
		// Produces the formatted date in single quotes with a leading d.
		return String.format("d'%s'", format());
	}

}
