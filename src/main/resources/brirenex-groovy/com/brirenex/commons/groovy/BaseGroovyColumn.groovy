package com.brirenex.commons.groovy

import com.brirenex.commons.datarator.DataColumn
import com.brirenex.commons.datarator.WorkingDataSet
import com.brirenex.commons.intset.IntSet

import java.math.RoundingMode

import org.joda.time.DateMidnight
import org.joda.time.LocalTime
import org.joda.time.ReadableInstant

/**
 * The base column script that GroovyGenerator loads by name: every generated column extends it.
 * Generated code calls the constructors and the functions below; the rest of the function
 * library is in GroovyColumn.
 */
class BaseGroovyColumn extends GroovyColumn {

    /** Decimal places kept by truncatingEpsilon when double values are compared. */
    static final int EPSILON_SCALE = 6

    BaseGroovyColumn(String typeName) {
        super(typeName)
    }

    /** Used for columns made of a sub-expression (GroovyGenerator.columnize). */
    BaseGroovyColumn(String typeName, WorkingDataSet ds) {
        super(typeName)
        setDataSet(ds)
    }

    /*
     * Arithmetic: a null operand gives null.
     */
    def add(Object... args) {
        args.any { it == null } ? null : args.inject { a, b -> a + b }
    }

    def subtract(Object... args) {
        args.any { it == null } ? null : args.inject { a, b -> a - b }
    }

    def multiply(Object... args) {
        args.any { it == null } ? null : args.inject { a, b -> a * b }
    }

    def divide(Object... args) {
        args.any { it == null } ? null : args.inject { a, b -> a / b }
    }

    /** a % b: a as a percentage of b. */
    def percentRatio(Object... args) {
        args.any { it == null } ? null : args.inject { a, b -> a * 100 / b }
    }

    /*
     * String matches (in SQL: like 'part%', like '%part', like '%part%'): a null operand matches
     * nothing.
     */
    boolean startsWith(Object s, Object part) {
        s != null && part != null && s.toString().startsWith(part.toString())
    }

    boolean endsWith(Object s, Object part) {
        s != null && part != null && s.toString().endsWith(part.toString())
    }

    boolean contains(Object s, Object part) {
        s != null && part != null && s.toString().contains(part.toString())
    }

    /*
     * Date matches: the comparisons ==, >, <, >= and <= of date, timestamp or time values;
     * betweenDates includes both ends. A null operand matches nothing.
     */
    boolean equalsDate(Object a, Object b) {
        a != null && b != null && a.compareTo(b) == 0
    }

    boolean afterDate(Object a, Object b) {
        a != null && b != null && a.compareTo(b) > 0
    }

    boolean beforeDate(Object a, Object b) {
        a != null && b != null && a.compareTo(b) < 0
    }

    boolean isOnOrAfterDate(Object a, Object b) {
        a != null && b != null && a.compareTo(b) >= 0
    }

    boolean isOnOrBeforeDate(Object a, Object b) {
        a != null && b != null && a.compareTo(b) <= 0
    }

    boolean betweenDates(Object a, Object from, Object to) {
        isOnOrAfterDate(a, from) && isOnOrBeforeDate(a, to)
    }

    /*
     * Conditionals (GroovyGenerator quotes the names, as they are Groovy keywords, and passes the
     * branches as closures: only the chosen one is called).
     */

    /** if(condition, then[, else]): a false or null condition gives the else value, or null. */
    def 'if'(Object... args) {
        args[0] ? args[1].call() : (args.length > 2 ? args[2].call() : null)
    }

    /**
     * case(value, match, result, ..., else): the result of the first match equal to the value;
     * with none, the last argument when it has no pair, else null. A null value matches nothing.
     */
    def 'case'(Object... args) {
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[0] != null && args[0] == args[i]) {
                return args[i + 1].call()
            }
        }
        args.length % 2 == 0 ? args[args.length - 1].call() : null
    }

    /**
     * cast(value, 'Integer' | 'Decimal' | 'String'): Integer drops the fraction; dates and times
     * become text as SQL writes them.
     */
    def cast(Object value, String type) {
        if (value == null) return null
        if (type == 'Integer') return new BigDecimal(value.toString().trim()).intValue()
        if (type == 'Decimal') return new BigDecimal(value.toString().trim())
        if (value instanceof DateMidnight) return value.toString('yyyy-MM-dd')
        if (value instanceof ReadableInstant) return value.toString('yyyy-MM-dd HH:mm:ss')
        if (value instanceof LocalTime) return value.toString('HH:mm:ss')
        value.toString()
    }

    /*
     * IN lists: the generator builds the sets once per column.
     */
    boolean customContains(Object value, Set set) {
        set.contains(value)
    }

    /** Doubles match exactly or after truncation to EPSILON_SCALE places (set2 holds truncated values). */
    boolean customDoublesContains(Object value, Set set, Set set2) {
        set.contains(value) || (value != null && set2.contains(truncatingEpsilon(value)))
    }

    /** BigDecimals match by value whatever their scale. */
    boolean customDecimalsContains(Object value, Set set) {
        set.any { it == null ? value == null : (value != null && ((BigDecimal) it).compareTo((BigDecimal) value) == 0) }
    }

    BigDecimal truncatingEpsilon(Object value) {
        value == null ? null : new BigDecimal(value.toString()).setScale(EPSILON_SCALE, RoundingMode.DOWN)
    }

    BigDecimal toBigDecimal(String text) {
        new BigDecimal(text)
    }

    /*
     * Conversions GroovyGenerator applies for these column types (its conversionMap): date and
     * time values are worked on as Joda objects and stored as java.sql values.
     */
    java.sql.Timestamp toTimestamp(Object value) {
        value == null ? null : new java.sql.Timestamp(toReadableDateTime(value).getMillis())
    }

    java.sql.Date toSqlDate(Object value) {
        value == null ? null : new java.sql.Date(toReadableDateTime(value).getMillis())
    }

    java.sql.Time toSqlTime(Object value) {
        value == null ? null : new java.sql.Time(toReadableDateTime(value).getMillis())
    }

    /*
     * Aggregate functions of DomEL: they take whole columns and aggregate the rows of the current
     * tree node (row and column node), or all rows outside a tree.
     */
    protected Iterator<Object> values(DataColumn col) {
        IntSet set = null
        if (getRowNode() != null) {
            set = getRowNode().getSet()
        }
        if (getColumnNode() != null) {
            set = set == null ? getColumnNode().getSet() : set.and(getColumnNode().getSet())
        }
        set == null ? col.iterator() : col.iterator(set)
    }

    def Sum(DataColumn col) { sum(values(col)) }

    def Average(DataColumn col) { average(values(col)) }

    def Count(DataColumn col) { Count(values(col)) }

    def CountAll(DataColumn col) { CountAll_java(values(col)) }

    def DistinctCount(DataColumn col) { DistinctCount(values(col)) }

    def CountDistinct(DataColumn col) { CountDistinct_java(values(col)) }

    def Highest(DataColumn col) { Highest(values(col)) }

    def Max(DataColumn col) { Highest(values(col)) }

    def Lowest(DataColumn col) { Lowest(values(col)) }

    def Min(DataColumn col) { Lowest(values(col)) }

    def Median(DataColumn col) { Median_java(values(col)) }

    def Mode(DataColumn col) { Mode_java(values(col)) }

    def Range(DataColumn col) { Range_java(values(col)) }

    def StdDevP(DataColumn col) { StdDevP_java(values(col)) }

    def StdDevS(DataColumn col) { StdDevS_java(values(col)) }
}
