/*
 * Sorts Java type names into numeric, date, time, timestamp and boolean families, using fixed
 * lists filled once in the static block. On top of these lists it gives short display labels,
 * categorizer names and the wider of two numeric types. It also supplies an empty default for a
 * type name, either as a Java source expression or as a ready object. These come from two parallel
 * unmodifiable maps with the same keys, and looking up a type missing from them throws
 * IllegalArgumentException.
 */
package com.brirenex.commons.introspect;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;

public class TypeUtil {

    /**
     * Labels returned by getSuperType and getAllTypesMap for each type family.
     */
    public static String DATE_TYPE_DISPLAY = "date";
    public static String TIMESTAMP_TYPE_DISPLAY = "timestamp";
    public static String TIME_TYPE_DISPLAY = "time";
    public static String INTEGER_TYPE_DISPLAY = "int";
    public static String DECIMAL_TYPE_DISPLAY = "dec";
    public static String BOOLEAN_TYPE_DISPLAY = "bool";

    /**
     * Label for every type outside the listed families, boolean included.
     */
    private static String NOT_A_NUMBER_TYPE_DISPLAY = "NaN";

    // numeric type lists are ordered from narrowest to widest (see getCompatibleType)
    private static List<String> integerTypes;
    private static List<String> decimalTypes;
    private static List<String> dateTypes;
    private static List<String> timestampTypes;
    private static List<String> timeTypes;
    private static List<String> booleanTypes;

    // type name -> Java source expression producing an empty default value
    private static Map<String, String> emptyDefaultsMap;

    // type name -> empty default value instance
    private static Map<String, Object> emptyDefaultObjectsMap;

    static {
        integerTypes = new ArrayList<String>();
        integerTypes.add("java.lang.Byte");
        integerTypes.add("java.lang.Short");
        integerTypes.add("java.lang.Integer");
        integerTypes.add("java.lang.Long");
        integerTypes.add("java.math.BigInteger");

        decimalTypes = new ArrayList<String>();
        decimalTypes.add("java.lang.Float");
        decimalTypes.add("java.lang.Double");
        decimalTypes.add("java.math.BigDecimal");
        // Number sits last, so it counts as the widest decimal type; getCompatibleType turns it
        // into BigDecimal when two decimals meet.
        decimalTypes.add("java.lang.Number");

        dateTypes = new ArrayList<String>();
        // Both SQL and util Date count as dates; Timestamp and Time, though subclasses of
        // util.Date, appear only in their own lists.
        dateTypes.add("java.sql.Date");
        dateTypes.add("java.util.Date");

        timestampTypes = new ArrayList<String>();
        timestampTypes.add("java.sql.Timestamp");

        timeTypes = new ArrayList<String>();
        timeTypes.add("java.sql.Time");

        booleanTypes = new ArrayList<String>();
        booleanTypes.add("java.lang.Boolean");

        Map<String, String> map = new HashMap<String, String>();
        map.put("java.lang.String", "\"\"");
        map.put("java.lang.Object", "new java.lang.Object()");
        // The Boolean default is true, not false, in both maps.
        map.put("java.lang.Boolean", "new java.lang.Boolean(true)");
        map.put("java.lang.Byte", "new java.lang.Byte((byte)0)");
        map.put("java.util.Date", "new java.util.Date(0)");
        map.put("java.sql.Date", "new java.sql.Date(0)");
        map.put("java.sql.Timestamp", "new java.sql.Timestamp(0)");
        map.put("java.sql.Time", "new java.sql.Time(0)");
        map.put("java.lang.Double", "new java.lang.Double(0.0)");
        map.put("java.lang.Float", "new java.lang.Float(0.0)");
        map.put("java.lang.Integer", "new java.lang.Integer(0)");
        map.put("java.io.InputStream", "new java.io.ByteArrayInputStream(new byte[0])");
        map.put("java.lang.Long", "new java.lang.Long(0)");
        map.put("java.lang.Short", "new java.lang.Short((short)0)");
        // BigInteger and Number have no entry here or in the object map, so asking for their
        // defaults throws.
        map.put("java.math.BigDecimal", "new java.math.BigDecimal(0.0)");
        map.put("java.util.Collection", "new java.util.ArrayList()");
        map.put("net.sf.jasperreports.engine.JREmptyDataSource", "new net.sf.jasperreports.engine.JREmptyDataSource()");
        emptyDefaultsMap = Collections.unmodifiableMap(map);

        // Same keys as the expression map above, each holding one shared instance that
        // getDefaultValue hands out as is.
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("java.lang.String", "");
        map1.put("java.lang.Object", new Object());
        map1.put("java.lang.Boolean", new Boolean(true));
        map1.put("java.lang.Byte", new Byte((byte) 0));
        map1.put("java.util.Date", new Date(0));
        map1.put("java.sql.Date", new java.sql.Date(0));
        map1.put("java.sql.Timestamp", new Timestamp(0));
        map1.put("java.sql.Time", new Time(0));
        map1.put("java.lang.Double", new Double(0.0));
        map1.put("java.lang.Float", new Float(0.0));
        map1.put("java.lang.Integer", new Integer(0));
        map1.put("java.io.InputStream", new ByteArrayInputStream(new byte[0]));
        map1.put("java.lang.Long", new Long(0));
        map1.put("java.lang.Short", new Short((short) 0));
        map1.put("java.math.BigDecimal", new BigDecimal(0.0));
        // The unmodifiable wrapper only blocks changes to the map itself; mutable values such as
        // this list, the dates and the stream can still be changed, and every caller shares them.
        map1.put("java.util.Collection", new ArrayList());
        map1.put("net.sf.jasperreports.engine.JREmptyDataSource", new JREmptyDataSource());
        emptyDefaultObjectsMap = Collections.unmodifiableMap(map1);

    }

    public static boolean isNumeric(String type) {
        return integerTypes.contains(type) || decimalTypes.contains(type);
    }

    public static boolean isIntegerType(String type) {
        return integerTypes.contains(type);
    }

    public static boolean isDecimalType(String type) {
        return decimalTypes.contains(type);
    }

    public static boolean isDateType(String type) {
        return dateTypes.contains(type);
    }

    public static boolean isTimestampType(String type) {
        return timestampTypes.contains(type);
    }

    public static boolean isTimeType(String type) {
        return timeTypes.contains(type);
    }

    /**
     * Checks the runtime class of the value: a BigDecimal instance counts as decimal, an
     * AtomicLong does not, and null throws NullPointerException.
     */
    public static boolean isDecimalType(Number number) {
        return isDecimalType(number.getClass().getName());
    }

    public static boolean isBooleanType(String bool) {
        return booleanTypes.contains(bool);
    }

    public static String getSuperType(String type) {
        // Checks run in order and the first family that contains the type wins; boolean and every
        // unlisted type, such as String, get NaN.
        if (isIntegerType(type))
            return INTEGER_TYPE_DISPLAY;
        else if (isDecimalType(type))
            return DECIMAL_TYPE_DISPLAY;
        else if (isTimeType(type))
            return TIME_TYPE_DISPLAY;
        else if (isDateType(type))
            return DATE_TYPE_DISPLAY;
        else if (isTimestampType(type))
            return TIMESTAMP_TYPE_DISPLAY;
        else
            return NOT_A_NUMBER_TYPE_DISPLAY;
    }

    /**
     * Covers only the integer, decimal, time, date and timestamp lists, so Boolean is left out;
     * each key maps to its display label, for example java.lang.Long to int.
     */
    public static Map getAllTypesMap() {
        Map allTypesMap = new HashMap();
        for (String type : integerTypes) {
            allTypesMap.put(type, getSuperType(type));
        }
        for (String type : decimalTypes) {
            allTypesMap.put(type, getSuperType(type));
        }
        for (String type : timeTypes) {
            allTypesMap.put(type, getSuperType(type));
        }
        for (String type : dateTypes) {
            allTypesMap.put(type, getSuperType(type));
        }
        for (String type : timestampTypes) {
            allTypesMap.put(type, getSuperType(type));
        }
        return allTypesMap;
    }

    /**
     * Numeric covers both integer and decimal types; anything not in a list, including unknown
     * names, falls back to String.
     */
    public static String getCategorizerType(String type) {
        if (isIntegerType(type) || isDecimalType(type))
            return "Numeric";

        else if (isTimeType(type))
            return "Time";
        else if (isDateType(type))
            return "Date";
        else if (isTimestampType(type))
            return "Timestamp";
        else if (isBooleanType(type))
            return "Boolean";
        else
            return "String";
    }


    // returns the wider of two numeric types; decimal wins over integer
    public static String getCompatibleType(String type1, String type2) {
        // Equal names return at once, even for non-numeric types like String; differing
        // non-numeric names reach the exception below.
        if (type1.equals(type2)) return type1;

        if (isDecimalType(type1) && isDecimalType(type2)) {
            int index1 = decimalTypes.indexOf(type1);
            int index2 = decimalTypes.indexOf(type2);
            // The larger index is the wider type: Float and Double give Double, and Double with
            // Number gives Number, which is reported as BigDecimal.
            int index = Math.max(index1, index2);
            String ret = decimalTypes.get(index);
            if (ret.equals("java.lang.Number")) return "java.math.BigDecimal";
            else return ret;
        }

        if (isIntegerType(type1) && isIntegerType(type2)) {
            int index1 = integerTypes.indexOf(type1);
            int index2 = integerTypes.indexOf(type2);
            // Short and Long give Long; any pairing with BigInteger gives BigInteger.
            int index = Math.max(index1, index2);
            return integerTypes.get(index);
        }

        // Mixed pairs return the decimal side unchanged, so Integer with Number gives Number, not
        // BigDecimal, and Long with Float gives Float.
        if (isDecimalType(type1) && isIntegerType(type2)) {
            return type1;
        }
        if (isIntegerType(type1) && isDecimalType(type2)) {
            return type2;
        }
        throw new IllegalArgumentException("can't find compatible type for " + type1 + " and " + type2);
    }

    public static String getDefaultValueExpression(String type) {
        String expr = emptyDefaultsMap.get(type);
        // Unknown types fail here instead of returning null, for example java.math.BigInteger.
        if (expr == null) throw new IllegalArgumentException("can't find default value expression for " + type);
        else return expr;
    }

    public static Object getDefaultValue(String type) {
        // Returns the shared instance from the map, so repeated calls for java.util.Date yield the
        // same Date object.
        Object expr = emptyDefaultObjectsMap.get(type);
        if (expr == null) throw new IllegalArgumentException("can't find default value for " + type);
        else return expr;
    }



}
