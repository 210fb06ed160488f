/*
 * Parses a JSON array of rule objects into PresentationRule instances. Each object must supply
 * fieldId, fieldName, ruleTypeId, comparisonId, isParameter, dataType and a value array. The rule
 * type decides how the values are read. Date and time values are parsed with a SimpleDateFormat in
 * the execution context's time zone, or kept as DateValue expressions. Field rules keep their
 * first value as a string. Other values are built by reflection from the Java class that the
 * FieldTypeResolver reports for the field. Parse and reflection failures propagate to the caller
 * as exceptions.
 */
package com.brirenex.commons.semantic.rule;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

public class JSONToRuleConverter
{
    /**
     * Maps a field id to a fully qualified class name; that class must have a public constructor
     * taking one String.
     */
    public static interface FieldTypeResolver
    {
        String getJavaType(String fieldId);
    }

    private FieldTypeResolver fieldTypeResolver;
    private ExecutionContext executionContext;
    private String dateFormat;
    private String dateTimeFormat;
    private String timeFormat;

    public JSONToRuleConverter(ExecutionContext executionContext, String dateFormat, String dateTimeFormat, String timeFormat, FieldTypeResolver fieldTypeResolver) {
        this.fieldTypeResolver = fieldTypeResolver;
        this.executionContext = executionContext;
        this.dateFormat = dateFormat;
        this.dateTimeFormat = dateTimeFormat;
        this.timeFormat = timeFormat;
    }

    public List<PresentationRule> convertJsonToRule(String json) throws Exception
    {
        List<PresentationRule> rules = new ArrayList<PresentationRule>();
        // The input must be a JSON array whose elements are all objects, or the cast fails. Rules
        // come back in array order.
        JSONArray jsonArray = new JSONArray(json); 
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = (JSONObject) jsonArray.get(i);
            PresentationRule rule = convertJsonToRule(jsonObj);
            rules.add(rule);
        }

        return rules;
    }

    public PresentationRule convertJsonToRule(JSONObject jsonObj) throws Exception
    {
        PresentationRule rule = new PresentationRule();

        // JSONObject.get throws JSONException for a missing key, so every key read here is
        // required.
        rule.setFieldId((String) jsonObj.get("fieldId"));
        rule.setFieldName((String) jsonObj.get("fieldName"));
        rule.setRuleType((String) jsonObj.get("ruleTypeId"));
        rule.setComparison((String) jsonObj.get("comparisonId"));
        // isParameter may arrive as a JSON boolean or a string. It becomes true only when its text
        // is "true", ignoring case.
        rule.setParameter(Boolean.valueOf(String.valueOf(jsonObj.get("isParameter"))));
        rule.setDataType((String) jsonObj.get("dataType"));
        rule.setLocale(LocaleContextHolder.getLocale());

        // The format is chosen by the exact dataType "Timestamp". Time rules later replace it with
        // timeFormat.
        String format = rule.getDataType().equals("Timestamp") ? dateTimeFormat : dateFormat;
        rule.setDateFormat(format);
        rule.setTimeZone(executionContext.getTimeZone());

        JSONArray array = (JSONArray) jsonObj.get("value");
        List values = new ArrayList();
        Date specificDate;
        SimpleDateFormat formatter;

        if (rule.getRuleType().equals("date")) {
            formatter = new SimpleDateFormat(format, LocaleContextHolder.getLocale());
            formatter.setTimeZone(executionContext.getTimeZone());

            specificDate = null;
            for (int j = 0; j < array.length(); j++) {
                String value = (String) array.get(j);

                // A value that DateValue recognises as a date expression is kept as one. This
                // check runs before the isDuring branch, so such a value is never used as the
                // anchor date.
                if (DateValue.containsDateValue(value)) {
                    values.add(new DateValue(value));
                } else if (rule.getComparison().equals(Comparison.IS_DURING)) {
                    // For isDuring, a non-empty first entry is the specific date. It is stored in
                    // extra under "otherDate" and anchors the later entries. An empty first entry
                    // is dropped, and the later entries are then built without an anchor.
                    if (value != null && value.length() > 0 && j == 0) {
                        specificDate = formatter.parse(value);
                        rule.getExtra().put("otherDate", specificDate);
                    } else if (j > 0) {
                        DateValue dv;
                        if (specificDate == null) {
                            dv = new DateValue(value);
                        } else {
                            dv = new DateValue(value, specificDate);
                        }
                        dv.setTimeZone(executionContext.getTimeZone());
                        values.add(dv);
                    }
                } else {
                    // Any other entry must match the format, or ParseException is thrown.
                    Date date = formatter.parse(value);
                    DateValue dateValue = new DateValue("otherDate", date);
                    dateValue.setTimeZone(executionContext.getTimeZone());
                    values.add(dateValue);
                }
            }
        } else if (rule.getRuleType().equals("time")) {
            // Same handling as the date branch, except that timeFormat is used both for parsing
            // and as the rule's date format.
            rule.setDateFormat(timeFormat);
            formatter = new SimpleDateFormat(timeFormat, LocaleContextHolder.getLocale());
            formatter.setTimeZone(executionContext.getTimeZone());
            specificDate = null;
            for (int j = 0; j < array.length(); j++) {
                String value = (String) array.get(j);

                if (DateValue.containsDateValue(value)) {
                    values.add(new DateValue(value));
                } else if (rule.getComparison().equals(Comparison.IS_DURING)) {
                    if (value != null && value.length() > 0 && j == 0) {
                        specificDate = formatter.parse(value);
                        rule.getExtra().put("otherDate", specificDate);
                    } else if (j > 0) {
                        DateValue dv;
                        if (specificDate == null) {
                            dv = new DateValue(value);
                        } else {
                            dv = new DateValue(value, specificDate);
                        }
                        dv.setTimeZone(executionContext.getTimeZone());
                        values.add(dv);
                    }
                } else {
                    Date date = formatter.parse(value);
                    DateValue dateValue = new DateValue("otherDate", date);
                    dateValue.setTimeZone(executionContext.getTimeZone());
                    values.add(dateValue);
                }
            }
        } else if (rule.getRuleType().equals("field")) {
            // A field rule keeps only the first entry, as a string; an empty array leaves the
            // values empty.
            if (array.length() > 0)
                values.add(array.get(0).toString());
        } else {
            // Non-date values are constructed from this class's String constructor, one object per
            // array entry.
            String fieldType = fieldTypeResolver.getJavaType(rule.getFieldId());

            for (int j = 0; j < array.length(); j++) {
                Object o;
                Constructor c = Class.forName(fieldType).getConstructor(new Class[]{String.class});
                if (rule.getRuleType().equals("number")) {
                    NumberFormat numberFormatter = NumberFormat.getInstance(LocaleContextHolder.getLocale());
                    // Numbers are parsed with the current locale. With dataType "Integer", only
                    // the integer part is parsed: in an English locale "1,234.5" gives 1234, and
                    // "1234" is what reaches the constructor. For other data types it gives
                    // 1234.5.
                    numberFormatter.setParseIntegerOnly(rule.getDataType().equals("Integer"));
                    Number n = numberFormatter.parse((String) array.get(j));
                    o = c.newInstance(new Object[]{String.valueOf(n)});
                } else {
                    String value = String.valueOf(array.get(j));
                    // Entries are turned into text first, so JSON numbers and booleans are
                    // accepted. "[NULL]", in any case, becomes a null value.
                    o = value.equalsIgnoreCase("[NULL]") ? null : c.newInstance(value);
                }
                values.add(o);
            }
        }

        rule.setValues(values);

        return rule;
    }
}
