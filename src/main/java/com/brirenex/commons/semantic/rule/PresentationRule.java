package com.brirenex.commons.semantic.rule;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries a user-defined rule as passed to/from user inteface.
 * Can serialize presentation rules into a JSON string.
 * Can parse a JSON string into presentation rules.
 * Does not check consistency of data (e.g.: having ruleTypeId of number
 * plus a set of values which are strings).
 */
public class PresentationRule {

    public static final String OTHER_DATE_PARAM = "otherDate";
    private String fieldId;
    private String dataType;
    private String fieldName;
    private String ruleType;
    private String comparison;
    private List values;
    private List expressionValues;//items are the values that are expressions
    private Map extra;
    private Locale locale;
    private TimeZone timeZone = TimeZone.getDefault();
    private boolean parameter = false;
    private DateValueCalculator dvc = new DateValueCalculator();
    
    
    /**
     * Constructor instantiating all rule attributes based on contents
     * of the given JSONObject.
     * @param json the rule in JSON form; null leaves the rule empty
     */
    public PresentationRule(JSONObject json) {
        // A null JSON object leaves every attribute null; getValues and getExtra still return
        // empty collections because they create them on first use.
        if (null == json) return;
        try {
            fieldId = (String)json.get("fieldId");
            dataType = (String)json.get("dataType");
            fieldName = (String)json.get("fieldName");
            ruleType = (String)json.get("ruleTypeId");
            comparison = (String)json.get("comparisonId");
            // In org.json, get and getBoolean throw JSONException when a key is missing.
            // Attributes read before the failing key keep their values, and later ones stay unset,
            // so "value" must be present for values to be filled.
            parameter = json.getBoolean("isParameter");
            JSONArray array = (JSONArray) json.get("value");
            values = new ArrayList();
            
            for( int i = 0; i < array.length(); i++) {
                // Elements are copied exactly as the JSON array holds them (strings, numbers,
                // nested JSON), with no conversion to DateValue or Number.
                values.add(array.get(i));
            }
        } catch (JSONException e) {
            // malformed input leaves the remaining attributes unset
        }
	}
	
	public PresentationRule() {
     }

    public String getFieldId() {
        return fieldId;
    }

    /**
     * @param fieldId the String field id to set
     */
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * @param dataType the dataType to set
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @param fieldName the fieldName to set
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    
    public String getRuleType() {
        return ruleType;
    }

    /**
     * @param ruleType the ruleType as a String
     */
    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getComparison() {
        return comparison;
    }

    /**
     * @param comparison the comparison as a String to set
     */
    public void setComparison(String comparison) {
        this.comparison = comparison;
    }

    public List getValues() {
        // Returns the live field, so callers can add to the list it returns.
        if (values == null) values = new ArrayList();
        return values;
    }
    
    /**
     * @param values the values as a list of T objects to set
     */
    public void setValues(List values) {
        this.values = values;
    }

    public boolean isParameter() {
        return this.parameter;
    }

    /**
     * @param parameter Set to true if rule is associated to a parameter.
     */
    public void setParameter(boolean parameter) {
        this.parameter = parameter;
    }

    @SuppressWarnings("unchecked")
	public Map getExtra() {
        // Returns the live field, so callers can add entries to the map it returns.
        if (extra == null) extra = new HashMap();
        return this.extra;
    }

    @SuppressWarnings("unchecked")
	public void setExtra(Map extra) {
        this.extra = extra;
    }
    
    /**
     * The method will pass the format pattern used as parameter to an internal DateValueCalculator
     * instance, which formats the date values on output.
     * @param dateFormat
     */
    public void setDateFormat(String dateFormat) {
    	dvc.setFormatPattern(dateFormat);
    }

    /**
     * Will set the locale used for rendering value if passed in a setValues call.
     * elements of expressionValues are not affected by that as they take their
     * value directly from their strings
     * @param locale used to render a value its string form
     */
	public void setLocale(Locale locale) {
		this.locale = locale;
		// The locale is also used by getJson to format number values, while dvc uses it for dates.
		dvc.setLocale(locale);
	}
	
	/**
	 * Sets the timozone value used by dvc
	 */
	public void setTimeZone(TimeZone tz) {
		this.timeZone = tz;
		dvc.setTimeZone(tz);
	}

	/**
	 * @return the members of values which are Expressions.
	 */
	public List getExpressionValues() {
		if (expressionValues == null) expressionValues = new ArrayList();
		return expressionValues;
	}

	/**
	 * @param expressionValues the members of values which are Expressions.
	 */
	public void setExpressionValues(List expressionValues) {
		this.expressionValues = expressionValues;
	}
	
    public String getJson() {
    	JSONArray values = new JSONArray();
    	if (this.values != null) {
	    	for (Object obj : this.values) {
	    		if (obj == null) {
	    			values.put(obj);
	    			continue;
	    		}
	    		// Expression values are written as they are, whatever the rule type, so they skip
	    		// the DateValue and Number casts below. contains matches by equals.
	    		if (expressionValues != null && expressionValues.contains(obj)) {
	    			if (obj instanceof String) {
		    			String v = (String)obj;
		    			values.put(v.replaceAll("\"", "\\\""));
	    			} else {
		    			values.put(obj);
	    			}
	    			continue;
	    		}
	    	
	    		// When values is non-empty, ruleType must be set. Date and time values that are
	    		// not expressions must be DateValue instances, or a ClassCastException is thrown.
	    		if (ruleType.equals(RuleType.DATE)) {
	    			DateValue dv = (DateValue)obj;
	    			// OTHER_DATE_PARAM marks a value that holds an explicit date. That date is
	    			// formatted with dvc's pattern, locale and time zone; any other DateValue is
	    			// written as its own toString.
	    			if (dv.getValue().equals(OTHER_DATE_PARAM)) {
	    				values.put(dvc.formatDate(dv.getOtherDate()));
	    			} else {
	    				values.put(dv.toString());
	    			}
	    		} else if (ruleType.equals(RuleType.TIME)) {
	    			DateValue dv = (DateValue)obj;
	    			if (dv.getValue().equals(OTHER_DATE_PARAM)) {
	    				values.put(dvc.formatDate(dv.getOtherDate()));
	    			} else {
		    			values.put(dv.toString());
	    			}
	    		} else if (ruleType.equals(RuleType.NUMBER)) {
	    			// Grouping is off and fraction digits are unlimited, so in Locale.US the value
	    			// 12345.678 is written as "12345.678" rather than "12,345.678". Without the
	    			// fraction setting, the default limit of 3 digits would round 1.23456 to
	    			// "1.235".
	    			NumberFormat numberFormatter = NumberFormat.getInstance(locale);
	    			((DecimalFormat) numberFormatter).setGroupingUsed(false);
	    			numberFormatter.setMaximumFractionDigits(Integer.MAX_VALUE);
	    			// Non-expression values of a number rule must be Numbers.
	    			Number n = (Number) obj;
	    			values.put(numberFormatter.format(n));
	    		} else {
	    			if (obj instanceof String) {
		    			String v = (String)obj;
		    			values.put(v.replaceAll("\"", "\\\""));
	    			} else {
		    			values.put(obj);
	    			}
	    		}
	    	}
    	}
    	JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("fieldId", fieldId);
			json.put("dataType", dataType);
			json.put("fieldName", fieldName);
			json.put("ruleType", ruleType);
			json.put("comparison", comparison);
			json.put("isParameter", parameter);
			json.put("values", values);
			
		} catch (JSONException e) {
			// JSONException is rethrown as an unchecked exception with an empty message.
			throw new IllegalArgumentException("");
		}
		if (extra != null) {
			JSONObject extra = new JSONObject();
			try {
				Iterator keys = extra.keys();
				while (keys.hasNext()) {
					String key = (String)keys.next();
					extra.put(key, extra.get(key));
				}
				json.put("extra", this.extra);
			} catch (JSONException e) {
				throw new IllegalArgumentException("");
			}
		}
    	return json.toString();
    }
    
    public String getExpressionOperatorName() {
    	return Comparison.toExpressionOperatorName(comparison);
    }

	/**
	 * Rules are used as map keys (see rule2paramMap in ExpressionBuilder). comparison, dataType,
	 * fieldId, fieldName and ruleType must be non-null on this object, or equals throws a
	 * NullPointerException.
	 */
	public boolean equals(Object o) {
	    if (this == o) return true;
	    if (o == null || getClass() != o.getClass()) return false;

	    PresentationRule rule = (PresentationRule) o;

	    if (parameter != rule.parameter) return false;
	    if (!comparison.equals(rule.comparison)) return false;
	    if (!dataType.equals(rule.dataType)) return false;
	    if (!fieldId.equals(rule.fieldId)) return false;
	    if (!fieldName.equals(rule.fieldName)) return false;
	    if (!ruleType.equals(rule.ruleType)) return false;
	    if (values != null ? !values.equals(rule.values) : rule.values != null) return false;

	    return true;
	  }

	/**
	 * values is left out of the hash, so rules that differ only in values collide; this still
	 * agrees with equals. The same five string fields must be non-null.
	 */
	public int hashCode() {
	    int result;
	    result = fieldId.hashCode();
	    result = 31 * result + dataType.hashCode();
	    result = 31 * result + fieldName.hashCode();
	    result = 31 * result + ruleType.hashCode();
	    result = 31 * result + comparison.hashCode();
	    result = 31 * result + (parameter ? 1 : 0);
	    return result;
	  }
}
