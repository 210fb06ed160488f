/*
 * Describes a family of binary, boolean-valued date comparison functions identified by name, such
 * as afterDate or betweenDates. Static sets and maps let callers check whether a name belongs to
 * the family. They also translate between plain comparison operator names and these date function
 * names in both directions. Arity, expression type and result type are fixed by overrides, while
 * string rendering is left to GenericFunction.
 */
package com.brirenex.commons.dataset.expr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelativeDateMatchOperator extends GenericFunction {

    public static final String EQUALS_DATE = "equalsDate";
    public static final String AFTER_DATE = "afterDate";
    public static final String BEFORE_DATE = "beforeDate";
    public static final String IS_ON_OR_AFTER_DATE = "isOnOrAfterDate";
    public static final String IS_ON_OR_BEFORE_DATE = "isOnOrBeforeDate";
    public static final String BETWEEN_DATES = "betweenDates";
    
    /**
     * Holds every name this operator accepts. It is filled once by the static block below and
     * shared by all instances and by the static lookups.
     */
    private static Set<String> validNames = new HashSet<String>();
    static {
        validNames.add(EQUALS_DATE);
        validNames.add(AFTER_DATE);
        validNames.add(BEFORE_DATE);
        validNames.add(IS_ON_OR_AFTER_DATE);
        validNames.add(IS_ON_OR_BEFORE_DATE);
        validNames.add(BETWEEN_DATES);
    }
    
    /**
     * Maps a general comparison operator name to the date function that replaces it. Both equals
     * and notEqual map to equalsDate, and no entry yields betweenDates. getByComparison returns
     * null for any name not listed here.
     */
    private static Map<String, String> fromComparisonOperatorMapping;
    static {
        fromComparisonOperatorMapping = new HashMap<String, String>();
        fromComparisonOperatorMapping.put("equals", EQUALS_DATE);
        fromComparisonOperatorMapping.put("notEqual", EQUALS_DATE);
        fromComparisonOperatorMapping.put("greater", AFTER_DATE);
        fromComparisonOperatorMapping.put("less", BEFORE_DATE);
        fromComparisonOperatorMapping.put("greaterOrEqual", IS_ON_OR_AFTER_DATE);
        fromComparisonOperatorMapping.put("lessOrEqual", IS_ON_OR_BEFORE_DATE);
    }
    
    /**
     * Reverse mapping for toComparison. betweenDates has no entry, so toComparison(BETWEEN_DATES)
     * returns null, as does any unknown name.
     */
    private static Map<String, String> toComparisonOperatorMapping;
    static {
        toComparisonOperatorMapping = new HashMap<String, String>();
        toComparisonOperatorMapping.put(EQUALS_DATE, "equals");
        toComparisonOperatorMapping.put(AFTER_DATE, "greater");
        toComparisonOperatorMapping.put(BEFORE_DATE, "less");
        toComparisonOperatorMapping.put(IS_ON_OR_AFTER_DATE, "greaterOrEqual");
        toComparisonOperatorMapping.put(IS_ON_OR_BEFORE_DATE, "lessOrEqual");
    }
   
    public boolean isAnyAry() {
        return false;
    }

    public boolean isBinary() {
        return true;
    }

    public boolean isUnary() {
        return false;
    }

    /**
     * Returns the shared static set itself, so any change a caller makes to it changes what
     * isValidName and isValidOperatorName accept.
     */
    public static Set<String> getValidNames() {
        return validNames;
    }
    
    public boolean isValidName(String name) {
        return validNames.contains(name);
    }
    
    public static boolean isValidOperatorName(String name) {
        return getValidNames().contains(name);
    }
    
    public static String getByComparison(String name){
	return fromComparisonOperatorMapping.get(name);
    }
    
    public static String toComparison(String name){
	return toComparisonOperatorMapping.get(name);
    }
    
    public Expression.ExpressionType getExpressionType() {
        return Expression.ExpressionType.FUNCTION;
    }

    public ObjectType getObjectType() {
        return ObjectType.BOOLEAN;
    }

    public String toBaseString() {
        return super.toBaseString();
    }

    public String toBaseTranslatedString() {
        return super.toBaseTranslatedString();
    }
}
