package com.brirenex.commons.groovy

import com.brirenex.commons.datarator.DataColumn
import com.brirenex.commons.datarator.WorkingDataSet
import com.brirenex.commons.intset.IntSet

import java.math.RoundingMode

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
