package com.brirenex.commons.semantic;

import com.brirenex.commons.semantic.rule.DateValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date a relative date token (see DateValue, e.g. "previousMonth") stands for, counted from
 * the given date ("yyyy-MM-dd"; now when null): its start or its end.
 */
public class DateWrapper extends Date {

    public DateWrapper(String value, String specificDate, boolean start) {
        super(new DateValue(value, toDate(specificDate)).getDate(start).getTime());
    }

    private static Date toDate(String specificDate) {
        if (specificDate == null || specificDate.trim().length() == 0) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(specificDate.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + specificDate, e);
        }
    }
}
