package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.PresentationRule;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * JSON texts the query builder pages read: the dates of the relative date tokens, and plain maps
 * and lists.
 */
public class JSONUtil {

    /** Tokens naming one day. */
    private static final String[] POINT_TOKENS = {
            "today", "yesterday",
            "startOfThisWeek", "startOfThisMonth", "startOfThisQuarter", "startOfThisYear",
            "startOfPreviousWeek", "startOfPreviousMonth", "startOfPreviousQuarter", "startOfPreviousYear",
            "endOfPreviousWeek", "endOfPreviousMonth", "endOfPreviousQuarter", "endOfPreviousYear" };

    /** Tokens naming a period, as the "isDuring" rule offers them. */
    private static final String[] PERIOD_TOKENS = {
            "thisWeek", "thisMonth", "thisQuarter", "thisYear",
            "previousWeek", "previousMonth", "previousQuarter", "previousYear" };

    /**
     * Each point token mapped to its date and each period token to its first and last date, all
     * counted from now and written in the given format, e.g. {"today":"2026-12-17",
     * "thisYear":["2026-01-01","2026-12-31"], ...}.
     */
    public static String generateDateValue(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, LocaleContextHolder.getLocale());
        JSONObject json = new JSONObject();
        for (String token : POINT_TOKENS) {
            json.put(token, formatter.format(new DateValue(token).getDate(true)));
        }
        for (String token : PERIOD_TOKENS) {
            json.put(token, period(formatter, new DateValue(token)));
        }
        return json.toString();
    }

    /**
     * For each field with an "isDuring" rule that names a specific date ("otherDate" in its
     * extras), the first and last date of each period token counted from that date:
     * {"amount":{"during":{"thisWeek":["...","..."], ...}}}. A later rule on a field wins.
     */
    public static String generateSpecificDateValue(List rules, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, LocaleContextHolder.getLocale());
        Map<String, Date> specificDates = new LinkedHashMap<String, Date>();
        if (rules != null) {
            for (Object o : rules) {
                PresentationRule rule = (PresentationRule) o;
                if ("isDuring".equals(rule.getComparison()) && rule.getExtra() != null
                        && rule.getExtra().get(DateValue.OTHER_DATE) != null) {
                    specificDates.put(rule.getFieldId(), (Date) rule.getExtra().get(DateValue.OTHER_DATE));
                }
            }
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Date> entry : specificDates.entrySet()) {
            JSONObject during = new JSONObject();
            for (String token : PERIOD_TOKENS) {
                during.put(token, period(formatter, new DateValue(token, entry.getValue())));
            }
            json.put(entry.getKey(), new JSONObject().put("during", during));
        }
        return json.toString();
    }

    private static JSONArray period(SimpleDateFormat formatter, DateValue value) {
        return new JSONArray().put(formatter.format(value.getDate(true))).put(formatter.format(value.getDate(false)));
    }

    public static String mapToJson(Map map) {
        return new JSONObject(map).toString();
    }

    public static String listToJson(Collection list) {
        return new JSONArray(list).toString();
    }
}
