/*
 * Holds the catalogue of rule types: the type names, the comparisons each type allows, and lookups
 * from SQL type names and ObjectType values to rule type names. All four maps are filled once in
 * the static initializer and only read afterwards through the static methods. toJSON renders one
 * type's comparison list for a user interface as a single-quoted, JavaScript-style object literal.
 */
package com.brirenex.commons.semantic.rule;

import com.brirenex.commons.dataset.expr.ObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuleType {

	public static final String STRING = "string";
	public static final String BOOLEAN = "boolean";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String NUMBER = "number";
	public static final String FIELD = "field";
    /**
     * Keys of sql2RuleType; these are capitalised SQL type names, unlike the lower-case rule type
     * names above.
     */
    public static final String SQL_STRING = "String";
    public static final String SQL_BOOLEAN = "Boolean";
    public static final String SQL_DATE = "Date";
    public static final String SQL_TIMESTAMP = "Timestamp";
    public static final String SQL_TIME = "Time";
    public static final String SQL_INTEGER = "Integer";
    public static final String SQL_DECIMAL = "Decimal";
    /**
     * Maps each rule type name to its ordered list of comparison ids; the LinkedHashMap keeps
     * types in insertion order.
     */
    private static Map comparisons = null;
    private static Map allTypes = null;
    private static Map sql2RuleType = null;
	private static Map objectType2RuleType = null;
    
    static {
    	comparisons = new LinkedHashMap();
    	List sComparisons = new ArrayList();
    	sComparisons.add("equals");
	    sComparisons.add("isOneOf");
	    sComparisons.add("contains");
	    sComparisons.add("startsWith");
	    sComparisons.add("endsWith");
	    sComparisons.add("doesNotEqual");
	    sComparisons.add("isNotOneOf");
	    sComparisons.add("doesNotContain");
	    sComparisons.add("doesNotStartWith");
	    sComparisons.add("doesNotEndWith");
	    comparisons.put(STRING, sComparisons);
	
	    List dComparisons = new ArrayList();
	    dComparisons.add("equals");
	    dComparisons.add("isAfter");
	    dComparisons.add("isBefore");
	    dComparisons.add("isOnOrAfter");
	    dComparisons.add("isOnOrBefore");
	    dComparisons.add("isDuring");
	    dComparisons.add("isBetween");
	    dComparisons.add("isNotEqualTo");
	    dComparisons.add("isNotDuring");
	    dComparisons.add("isNotBetween");
	    comparisons.put(DATE, dComparisons);
	    // DATE and TIME share the same list instance, so a change made through getComparisons for
	    // one type also shows for the other.
	    comparisons.put(TIME, dComparisons);
	
	    List nComparisons = new ArrayList();
	    nComparisons.add("equals");
	    nComparisons.add("isNotEqualTo");
	    nComparisons.add("isGreaterThan");
	    nComparisons.add("lessThan");
	    nComparisons.add("isGreaterThanOrEqualTo");
	    nComparisons.add("isLessThanOrEqualTo");
	    nComparisons.add("isBetween");
	    nComparisons.add("isNotBetween");
	    comparisons.put(NUMBER, nComparisons);
	    
	    List bComparisons = new ArrayList();
	    bComparisons.add("equals");
	    bComparisons.add("isNotEqualTo");
	    comparisons.put(BOOLEAN, bComparisons);
	    
	    // FIELD compares one field with another, so its list combines string, date/time and number
	    // comparisons, each id once, but has no list or range comparisons such as isOneOf,
	    // isDuring or isBetween.
	    List fComparisons = new ArrayList();
	    fComparisons.add("equals");
	    fComparisons.add("contains");
	    fComparisons.add("startsWith");
	    fComparisons.add("endsWith");
	    fComparisons.add("doesNotEqual");
	    fComparisons.add("doesNotContain");
	    
	    // dates + time + number
	    fComparisons.add("isAfter");
	    fComparisons.add("isBefore");
	    fComparisons.add("isOnOrAfter");
	    fComparisons.add("isOnOrBefore");
	    fComparisons.add("isNotEqualTo");
	    
	    // number
	    fComparisons.add("isGreaterThan");
	    fComparisons.add("lessThan");
	    fComparisons.add("isGreaterThanOrEqualTo");
	    fComparisons.add("isLessThanOrEqualTo");
	    comparisons.put(FIELD, fComparisons);
    	
        // Timestamp maps to DATE rather than to a type of its own, so timestamp columns get the
        // date comparisons.
        sql2RuleType = new LinkedHashMap();
        sql2RuleType.put(SQL_INTEGER, NUMBER);
    	sql2RuleType.put(SQL_DECIMAL, NUMBER);
     	sql2RuleType.put(SQL_STRING, STRING);
     	sql2RuleType.put(SQL_DATE, DATE);
     	sql2RuleType.put(SQL_TIMESTAMP, DATE);
     	sql2RuleType.put(SQL_TIME, TIME);
     	sql2RuleType.put(SQL_BOOLEAN, BOOLEAN);
    	
    	objectType2RuleType = new HashMap();
    	objectType2RuleType.put(ObjectType.INTEGER, NUMBER);
    	objectType2RuleType.put(ObjectType.DECIMAL, NUMBER);
    	objectType2RuleType.put(ObjectType.STRING, STRING);
    	objectType2RuleType.put(ObjectType.DATE, DATE);
    	objectType2RuleType.put(ObjectType.TIME, TIME);
    	objectType2RuleType.put(ObjectType.TIMESTAMP, DATE);
    	objectType2RuleType.put(ObjectType.BOOLEAN, BOOLEAN);
    }
    
    
	/**
	 * Returns the stored list itself, which callers can modify; null for a type name not
	 * registered above.
	 */
	public static List getComparisons(String ruleType) {
		return (List) comparisons.get(ruleType);
	}
	
	/**
	 * Returns null for an SQL type name not in the map; the lookup is case-sensitive, so "string"
	 * does not match "String".
	 */
	public static String sql2Rule(String sqlType) {
		return (String)sql2RuleType.get(sqlType);
	}

	/**
	 * The given type must be one of the seven ObjectType values registered above, because the
	 * looked-up name is dereferenced directly.
	 */
	public static String objectType2RuleType(ObjectType objectType) {
		return objectType2RuleType.get(objectType).toString();
	}

	/**
	 * Produces for example {typeId:'boolean',comparisonsIds:['equals','isNotEqualTo']}; ids are
	 * joined with commas without escaping. Returns null when the type has no comparison list.
	 */
	public static String toJSON(String ruleType) {
		StringBuffer rulesTypes = new StringBuffer();
		rulesTypes.append('{').append("typeId:'").append(ruleType).append("',comparisonsIds:[");
		List comparisons = getComparisons(ruleType);
		if (comparisons == null) return null;
		Iterator cIterator = comparisons.iterator();
		while (cIterator.hasNext()) {
			rulesTypes.append("'").append(cIterator.next()).append("'");
			if (cIterator.hasNext()) {
				rulesTypes.append(',');
			}
		}
		rulesTypes.append("]}");
		return rulesTypes.toString();
	}
}
