/*
 * Names the comparisons a presentation rule can hold and maps them to and from expression operator
 * names. toExpressionOperatorName goes from a comparison to an operator name. Negative comparisons
 * there share the operator of their positive form, and the negation is carried separately.
 * getComparison goes the other way, choosing from six tables by rule type and a negation flag.
 * isNegative and isRange classify comparison names. All tables are filled in static initializers,
 * and the methods here only read them.
 */
package com.brirenex.commons.semantic.rule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Comparison
{
    public static final String EQUALS = "equals";
    public static final String IS_ONE_OF = "isOneOf";
    public static final String CONTAINS = "contains";
    public static final String STARTS_WITH = "startsWith";
    public static final String ENDS_WITH = "endsWith";
    public static final String DOES_NOT_EQUAL = "doesNotEqual";
    public static final String IS_NOT_ONE_OF = "isNotOneOf";
    public static final String DOES_NOT_CONTAIN = "doesNotContain";
    public static final String DOES_NOT_START_WITH = "doesNotStartWith";
    public static final String DOES_NOT_END_WITH = "doesNotEndWith";
    public static final String IS_NOT_EQUAL_TO = "isNotEqualTo";
    public static final String IS_GREATER_THAN = "isGreaterThan";
    public static final String IS_LESS_THAN = "lessThan";
    public static final String IS_GREATER_THAN_OR_EQUAL_TO = "isGreaterThanOrEqualTo";
    public static final String IS_LESS_THAN_OR_EQUAL_TO = "isLessThanOrEqualTo";
    public static final String IS_BETWEEN = "isBetween";
    public static final String IS_NOT_BETWEEN = "isNotBetween";
    public static final String IS_AFTER = "isAfter";
    public static final String IS_BEFORE = "isBefore";
    public static final String IS_ON_OR_AFTER = "isOnOrAfter";
    public static final String IS_ON_OR_BEFORE = "isOnOrBefore";
    public static final String IS_DURING = "isDuring";
    public static final String IS_NOT_DURING = "isNotDuring";

    /**
     * No instances; everything is static.
     */
    private Comparison()
    {
    }

    /**
     * Many-to-one: "isBefore" and "lessThan" both give "less". isBetween, isNotBetween, isDuring
     * and isNotDuring have no entry, so toExpressionOperatorName returns null for them.
     */
    private static Map toExpressionOp = new HashMap();
    /**
     * doesNotEqual and isNotEqualTo are not counted as negative, since their operator name,
     * notEqual, already expresses the negation.
     */
    private static Set negativeOps = new HashSet();
    /**
     * The comparisons whose values form a pair or a period rather than a single operand.
     */
    private static Set rangeOps = new HashSet();

    static {
        toExpressionOp.put("equals", "equals");
        toExpressionOp.put("doesNotEqual", "notEqual");
        toExpressionOp.put("isNotEqualTo", "notEqual");
        toExpressionOp.put("isOneOf", "in");
        toExpressionOp.put("isNotOneOf", "in");
        toExpressionOp.put("lessThan", "less");
        toExpressionOp.put("isBefore", "less");
        toExpressionOp.put("isLessThanOrEqualTo", "lessOrEqual");
        toExpressionOp.put("isOnOrBefore", "lessOrEqual");
        toExpressionOp.put("isGreaterThan", "greater");
        toExpressionOp.put("isAfter", "greater");
        toExpressionOp.put("isGreaterThanOrEqualTo", "greaterOrEqual");
        toExpressionOp.put("isOnOrAfter", "greaterOrEqual");
        toExpressionOp.put("startsWith", "startsWith");
        toExpressionOp.put("doesNotStartWith", "startsWith");
        toExpressionOp.put("endsWith", "endsWith");
        toExpressionOp.put("doesNotEndWith", "endsWith");
        toExpressionOp.put("contains", "contains");
        toExpressionOp.put("doesNotContain", "contains");

        negativeOps.add("doesNotStartWith");
        negativeOps.add("doesNotEndWith");
        negativeOps.add("doesNotContain");
        negativeOps.add("isNotBetween");
        negativeOps.add("isNotDuring");
        negativeOps.add("isNotOneOf");

        rangeOps.add("isDuring");
        rangeOps.add("isNotDuring");
        rangeOps.add("isBetween");
        rangeOps.add("isNotBetween");
    }

    public static String toExpressionOperatorName(String comparison) {
        return (String) toExpressionOp.get(comparison);
    }

    public static boolean isNegative(String op) {
        return negativeOps.contains(op);
    }

    public static boolean isRange(String op) {
        return rangeOps.contains(op);
    }

    /**
     * Reverse tables keyed by expression operator name, one positive and one negative table per
     * value kind.
     */
    private static Map<String, String> stringComparisons;
    private static Map<String, String> numberComparisons;
    private static Map<String, String> dateComparisons;
    private static Map<String, String> negativeStringComparisons;
    private static Map<String, String> negativeNumberComparisons;
    private static Map<String, String> negativeDateComparisons;
    
    static
    {
        stringComparisons = new HashMap<String, String>();
        negativeStringComparisons = new HashMap<String, String>();
        numberComparisons = new HashMap<String, String>();
        negativeNumberComparisons = new HashMap<String, String>();
        dateComparisons = new HashMap<String, String>();
        negativeDateComparisons = new HashMap<String, String>();
        
        stringComparisons.put("equals", "equals");
        // For strings, "notEqual" is found with negative set or not. For numbers it sits in the
        // positive map.
        stringComparisons.put("notEqual", "doesNotEqual");
        negativeStringComparisons.put("notEqual", "doesNotEqual");
        stringComparisons.put("in", "isOneOf");
        negativeStringComparisons.put("in", "isNotOneOf");
        stringComparisons.put("contains", "contains");
        negativeStringComparisons.put("contains", "doesNotContain");
        stringComparisons.put("startsWith", "startsWith");
        negativeStringComparisons.put("startsWith", "doesNotStartWith");
        stringComparisons.put("endsWith", "endsWith");
        negativeStringComparisons.put("endsWith", "doesNotEndWith");

        // The number and date tables have no "equals" entry, so getComparison("equals", "number",
        // false) returns null. Date tables also lack "notEqual".
        numberComparisons.put("notEqual", "isNotEqualTo");
        numberComparisons.put("greater", "isGreaterThan");
        numberComparisons.put("less", "lessThan");
        numberComparisons.put("greaterOrEqual", "isGreaterThanOrEqualTo");
        numberComparisons.put("lessOrEqual", "isLessThanOrEqualTo");
        // For numbers and dates, "in" means a range (between or during), while for strings it
        // means a list (one of).
        numberComparisons.put("in", "isBetween");
        negativeNumberComparisons.put("in", "isNotBetween");

        dateComparisons.put("greater", "isAfter");
        dateComparisons.put("less", "isBefore");
        dateComparisons.put("greaterOrEqual", "isOnOrAfter");
        dateComparisons.put("lessOrEqual", "isOnOrBefore");
        dateComparisons.put("in", "isDuring");
        negativeDateComparisons.put("in", "isNotDuring");
    }

    /**
     * For example, ("contains", "string", true) gives "doesNotContain", ("greater", "date", false)
     * gives "isAfter", and ("greater", "number", true) gives null because the negative number
     * table holds only "in". ruleType must be "string", "number", "date" or "time", since any
     * other value leaves no table to read.
     */
    public static String getComparison(String operatorName, String ruleType, boolean negative)
    {
        Map<String, String> dataTypeComparisons = null;

        if (ruleType.equals("string")) {
            dataTypeComparisons = negative ? negativeStringComparisons : stringComparisons;
        } else if (ruleType.equals("number")) {
            dataTypeComparisons = negative ? negativeNumberComparisons : numberComparisons;
        } else if (ruleType.equals("date") || ruleType.equals("time")) {
            dataTypeComparisons = negative ? negativeDateComparisons : dateComparisons;
        }

        return dataTypeComparisons.get(operatorName);
    }
}
