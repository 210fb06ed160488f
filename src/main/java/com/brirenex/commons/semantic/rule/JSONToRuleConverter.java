/*
 * Builds PresentationRule objects from a JSON array of rule objects. Each object supplies field
 * id, name, rule type, comparison, parameter flag, data type and a value array. The values are
 * then converted by rule type. Date and time rules are parsed with the configured patterns into
 * DateValues, or handled as symbolic dates and "isDuring" ranges. Field rules keep their first
 * value as a string. Every other rule builds each value through the String constructor of the Java
 * type named by the FieldTypeResolver, with numbers first parsed for the current locale.
 * skipValueConversion lets subclasses keep selected raw strings as expression values.
 */
package com.brirenex.commons.semantic.rule;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

public class JSONToRuleConverter {

	private FieldTypeResolver fieldTypeResolver;
	/**
	 * Supplies the time zone for non-date temporal rules and their parsers.
	 */
	private ExecutionContext executionContext;
	private String dateFormat;
	private String dateTimeFormat;
	private String timeFormat;

	/**
	 * Must return a fully qualified class name that Class.forName can load and that has a public
	 * constructor taking one String.
	 */
	public interface FieldTypeResolver {
		public String getJavaType(String fieldId);
	}
	
	public JSONToRuleConverter(ExecutionContext executionContext, String dateFormat, String dateTimeFormat, String timeFormat, FieldTypeResolver fieldTypeResolver) {
		this.fieldTypeResolver = fieldTypeResolver;
		this.executionContext = executionContext;
		this.dateFormat = dateFormat;
		this.dateTimeFormat = dateTimeFormat;
		this.timeFormat = timeFormat;
	}

	/**
	 * Each array element must be a JSON object; the cast fails otherwise, and rules keep array
	 * order.
	 */
	public List<PresentationRule> convertJsonToRule(String json) throws Exception {
		List<PresentationRule> rules = new ArrayList<PresentationRule>();

		JSONArray jsonArray = new JSONArray(json);

		for (int i = 0; i < jsonArray.length(); i++) {

			JSONObject jsonObj = (JSONObject) jsonArray.get(i);

			PresentationRule rule = convertJsonToRule(jsonObj);

			rules.add(rule);
		}

		return rules;
	}
	
	/**
	 * Any parse or reflection failure is thrown to the caller rather than skipping the value.
	 */
	public PresentationRule convertJsonToRule(JSONObject jsonObj) throws Exception {
		PresentationRule rule = new PresentationRule();

        // org.json's get throws JSONException for a missing key, so every read key is required.
        rule.setFieldId((String) jsonObj.get("fieldId"));
        rule.setFieldName((String) jsonObj.get("fieldName"));
        rule.setRuleType((String) jsonObj.get("ruleTypeId"));
        rule.setComparison((String)jsonObj.get("comparisonId"));
        // Accepts a boolean or a string: "true" in any case gives true, and any other value gives
        // false.
        rule.setParameter(Boolean.valueOf(String.valueOf(jsonObj.get("isParameter"))));
        rule.setDataType((String)jsonObj.get("dataType"));
        rule.setLocale(LocaleContextHolder.getLocale());
        
        // The data type names are matched exactly and case-sensitively.
        boolean isDate = rule.getDataType().equals("Date");
        boolean isTime = rule.getDataType().equals("Time");
        boolean isTimestamp = rule.getDataType().equals("Timestamp");
        
        String format = dateFormat;
        if (isTimestamp) {
        	format = dateTimeFormat;
        } else if (isTime){
        	format = timeFormat;
        }
        
        rule.setDateFormat(format);
        rule.setTimeZone(executionContext.getTimeZone());

        JSONArray array = (JSONArray) jsonObj.get("value");
    	List<Object> values = new ArrayList<Object>();  
        List<String> expressionValues = new ArrayList<String>();
        
        // Date rules use the JVM default zone, while time and timestamp rules and their parser use
        // the execution context's zone.
        if( rule.getRuleType().equals("date") || rule.getRuleType().equals("time")) {
        	if (isTime) {
        		rule.setDateFormat(timeFormat);
        		rule.setTimeZone(executionContext.getTimeZone());
        	}
        	else if (isDate) {
        		rule.setTimeZone(TimeZone.getDefault());        		
        	}
        	// The parser takes the locale of the current thread's Spring locale context.
        	SimpleDateFormat formatter = new SimpleDateFormat (format,LocaleContextHolder.getLocale());
            if (!isDate) {
            	formatter.setTimeZone(executionContext.getTimeZone());
            }
        	Date specificDate = null;
        	for(int j = 0; j < array.length(); j++){
        		// Entries of temporal rules must be JSON strings.
        		String value = (String) array.get(j);

                if (skipValueConversion(value, rule)) {
                    expressionValues.add(value);
                    values.add(value);
                }
                else {
                    // Symbolic date expressions recognised by DateValue are stored as-is, not
                    // parsed against the pattern.
                    if (DateValue.containsDateValue(value)) {
                    	values.add(new DateValue(value));
                    } else if (rule.getComparison().equals("isDuring")) {
                        if (value != null && value.length() > 0 && j == 0) {
                            specificDate = formatter.parse(value);
                            rule.getExtra().put("otherDate", specificDate);
                        } else if (j > 0 ){
                            DateValue dv;
                            if ( specificDate == null ) {
                                dv = new DateValue( value );
                            } else {
                                dv = new DateValue(value,specificDate);
                            }
                            if (!isDate) {
                            	dv.setTimeZone(executionContext.getTimeZone());
                            }
                            values.add(dv);
                        }
                    } else if ( !value.isEmpty() ){
                        // A string that does not match the pattern throws ParseException out of
                        // the method.
                        Date date = formatter.parse(value);
                    	DateValue dateValue = new DateValue("otherDate",date);
                    	dateValue.setFormatPattern(format);
                        if (!isDate) {
                        	dateValue.setTimeZone(executionContext.getTimeZone());
                        }
                    	values.add(dateValue);
                    }
                }

        	}
        } else if( rule.getRuleType().equals("field")) {
            // Only the first entry is kept, as a string naming the other field; the remaining
            // entries are ignored.
            if (array.length() > 0) {
            	values.add(array.get(0).toString());
            }
        } else {

            // Resolved once per rule, then used for each value that is not skipped.
            String fieldType = fieldTypeResolver.getJavaType(rule.getFieldId());

	        for(int j = 0; j < array.length(); j++){
	        	String value = String.valueOf(array.get(j));

	        	if (skipValueConversion(value, rule)) {
                    expressionValues.add(value);
                    values.add(value);
                } else {
                    Object object;
                    Constructor constructor = Class.forName(fieldType).getConstructor(String.class);
                    if (rule.getRuleType().equals("number")) {
                        // Numbers are parsed for the current locale and passed to the target
                        // type's String constructor in plain form. For example, with a German
                        // locale "1.234,5" becomes 1234.5, then "1234.5". For an Integer data type
                        // only the integer part is read, so "12.7" in English gives "12".
                        NumberFormat numberFormatter = NumberFormat.getInstance(LocaleContextHolder.getLocale());
                        numberFormatter.setParseIntegerOnly(rule.getDataType().equals("Integer"));
                        Number number = numberFormatter.parse(value);
                        object = constructor.newInstance(String.valueOf(number));
                    } else {
                        //The null marker value is replaced with null
                        if(value.equalsIgnoreCase("[NULL]")){
                            object = null;
                        }else{
                            object = constructor.newInstance(value);
                        }

                    }
                    values.add(object);
                }
	        }
        }
        
        // Both lists replace whatever the rule held; expressionValues only holds entries the hook
        // chose to skip.
        rule.setValues(values);
        rule.setExpressionValues(expressionValues);
        return rule;
    }
	
	/**
	 * Hook for subclasses: returning true keeps the raw string in both values and
	 * expressionValues. The default converts every value.
	 */
	protected boolean skipValueConversion(String value, PresentationRule rule) {
        return false;
    }

}
