/*
 * Exercises the Groovy side of the shared context: the runner factory that evaluates scripts with
 * pooled shells, DomEL calculated columns and filters turned into Groovy columns of a working data
 * set, and the class loaders for script-root and generated sources. Several tests read Groovy's
 * global ClassInfo set by reflection to check that classes generated for scripts and columns are
 * gone from it once used. Because the runner and its shell pool are beans of the one context, pool
 * counters carry over from other tests, so checks compare against a value read earlier rather than
 * a fixed count.
 */
package com.brirenex.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.reflection.ClassInfo;
import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataColumnFactory;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.groovy.GroovyColumn;
import com.brirenex.commons.groovy.GroovyGenerator;
import com.brirenex.commons.groovy.GroovyRunnerFactory;
import com.brirenex.commons.groovy.GroovySourceCacher;
import com.brirenex.commons.groovy.GroovySpringyLoader;
import com.brirenex.commons.groovy.JRS_GroovyShell;

import groovy.lang.Binding;

/** The context's Groovy runner, calculated columns from DomEL, Groovy class loading. */
class GroovyTest {

    /**
     * The same bean as in every other test of this JVM, so its pool and cache counters are shared
     * state.
     */
    private final GroovyRunnerFactory runner = FormulaContext.bean("groovyRunnerFactory", GroovyRunnerFactory.class);

    /** A script run twice reuses its pooled shell with the new bindings; its class's ClassInfo is cleaned up. */
    @Test
    void scriptRunTwiceReusesPooledShell() throws Exception {
        String script = "qty * price + 'x'.size()";
        // 4 * 5 + 1 = 21, where 'x'.size() is the length of a one-character string.
        assertEquals(21, runner.evaluate(script, bindings(4, 5)));
        // Hits are read after the first run so the next check counts only the second run.
        int hits = runner.getShellScriptPool().getCacheHits();
        // A second run of the same script text gives 6 * 5 + 1 = 31 and is expected to be exactly
        // one cache hit, the pooled shell taking the new bindings.
        assertEquals(31, runner.evaluateTrusted(script, bindings(6, 5)));
        assertEquals(hits + 1, runner.getShellScriptPool().getCacheHits());
        // Exactly one pooled shell is in use for this script text as key.
        assertEquals(1, runner.getPoolUsedSizeForScriptKey(script));
        // Taking the shell out and putting it back leaves the pool as it was, and gives the
        // generated script name to look for in ClassInfo.
        JRS_GroovyShell pooled = runner.getJRS_GroovyShell(script);
        runner.putJRS_GroovyShell(pooled);
        assertFalse(globalClassInfoNames().contains(pooled.getGeneratedScriptName()));
    }

    /** A shell's first run names its script class so the cleaner can find and remove its ClassInfo. */
    @Test
    void shellCleansUpItsScriptClass() throws Exception {
        // The constructor is not public, so it is opened by reflection to build a shell directly
        // with the runner as its factory.
        Constructor<JRS_GroovyShell> ctor = JRS_GroovyShell.class.getDeclaredConstructor(
                ClassLoader.class, Binding.class, CompilerConfiguration.class, GroovyRunnerFactory.class);
        ctor.setAccessible(true);
        JRS_GroovyShell shell = ctor.newInstance(getClass().getClassLoader(), new Binding(), new CompilerConfiguration(), runner);
        // Evaluating first gives the shell a generated script name to check below.
        assertEquals(7, shell.evaluate("3 + 4"));
        assertTrue(shell.getGeneratedScriptName().startsWith(GroovyRunnerFactory.JRS_SCRIPT_PREFIX));
        assertFalse(globalClassInfoNames().contains(shell.getGeneratedScriptName()));
    }

    /** DomEL calculated fields become Groovy columns of a working data set. */
    @Test
    void calculatedFieldsBecomeGroovyColumns() throws Exception {
        WorkingDataSet wds = FormulaContext.working(FormulaContext.orders());
        // Each ColumnInfo with an expression becomes a calculated column whose values are computed
        // from the other columns of the same row.
        wds.addColumnInfo(new ColumnInfo("total", "java.math.BigDecimal", "Price * Qty"));
        wds.addColumnInfo(new ColumnInfo("big", "java.lang.Boolean", "Qty in (30, 60)"));
        // Two quotes inside a DomEL string make one quote in the value, so it reads O'Brien.
        wds.addColumnInfo(new ColumnInfo("quoted", "java.lang.String", "'O''Brien'"));
        wds.addColumnInfo(new ColumnInfo("days", "java.math.BigDecimal", "ElapsedDays(ordered, shipped)"));
        // Price * Qty per row: 2.50 * 10 = 25, 1.25 * 30 = 37.5, 4.00 * 60 = 240.
        assertEquals(0, new BigDecimal("25").compareTo((BigDecimal) wds.getObject(0, "total")));
        assertEquals(0, new BigDecimal("37.5").compareTo((BigDecimal) wds.getObject(1, "total")));
        assertEquals(0, new BigDecimal("240").compareTo((BigDecimal) wds.getObject(2, "total")));
        assertEquals(Boolean.FALSE, wds.getObject(0, "big"));
        assertEquals(Boolean.TRUE, wds.getObject(2, "big"));
        assertEquals("O'Brien", wds.getObject(0, "quoted"));
        // The second row was ordered ten days before it shipped; with ordered as the first
        // argument ElapsedDays gives minus ten.
        assertEquals(0, new BigDecimal("-10").compareTo((BigDecimal) wds.getObject(1, "days")));
    }

    /** The wired DomEL functions in calculated columns and in a working-set filter. */
    @Test
    void domelFunctionsInColumnsAndFilters() throws Exception {
        WorkingDataSet wds = FormulaContext.working(FormulaContext.orders());
        // With Qty 10, 30, 60 and the cutoff 20, the first row is small and the others big.
        wds.addColumnInfo(new ColumnInfo("size", "java.lang.String", "if(Qty > 20, 'big', 'small')"));
        // Pairs of match and result, then a default: bolt matches neither and gets '?'.
        wds.addColumnInfo(new ColumnInfo("code", "java.lang.String", "case(item, 'nut', 'N', 'gear', 'G', '?')"));
        // Casting Price to Integer truncates: 2.50 gives 2, where round gave 3.
        wds.addColumnInfo(new ColumnInfo("whole", "java.lang.Integer", "cast(Price, 'Integer')"));
        wds.addColumnInfo(new ColumnInfo("text", "java.lang.String", "cast(Qty, 'String')"));
        // The expected values are Qty as a percent of 40, not a remainder: 10 gives 25.0, 30 gives
        // 75.0, 60 gives 150.0.
        wds.addColumnInfo(new ColumnInfo("pct", "java.lang.Double", "Qty % 40"));
        // bolt contains "ol", gear ends with "ar", nut matches neither.
        wds.addColumnInfo(new ColumnInfo("ends", "java.lang.Boolean", "endsWith(item, 'ar') or contains(item, 'ol')"));
        wds.addColumnInfo(new ColumnInfo("sameDay", "java.lang.Boolean", "equalsDate(shipped, ordered)"));
        // Only the second row meets all three date tests; its order date equals the range's lower
        // bound and still counts, so betweenDates includes its start.
        wds.addColumnInfo(new ColumnInfo("late", "java.lang.Boolean",
                "afterDate(shipped, d'2024-01-10') and isOnOrBeforeDate(ordered, d'2024-01-05') and betweenDates(ordered, d'2024-01-05', d'2024-01-31')"));
        assertEquals(Arrays.asList("small", "big", "big"), columnValues(wds, "size"));
        assertEquals(Arrays.asList("?", "N", "G"), columnValues(wds, "code"));
        assertEquals(Arrays.asList(2, 1, 4), columnValues(wds, "whole"));
        assertEquals(Arrays.asList("10", "30", "60"), columnValues(wds, "text"));
        assertEquals(Arrays.asList(25.0, 75.0, 150.0), columnValues(wds, "pct"));
        assertEquals(Arrays.asList(true, false, true), columnValues(wds, "ends"));
        assertEquals(Arrays.asList(false, false, true), columnValues(wds, "sameDay"));
        assertEquals(Arrays.asList(false, true, false), columnValues(wds, "late"));
        // The filter keeps gear by its first letter and bolt by its early ship date; no row is
        // ordered on or after the last date and nut passes none, so bolt and gear remain in row
        // order.
        wds.addFilter("startsWith(item, 'g') or beforeDate(shipped, d'2024-01-05') or isOnOrAfterDate(ordered, d'2024-02-02')");
        assertEquals(Arrays.asList("bolt", "gear"), columnValues(wds, "item"));
    }

    /** If and case evaluate only the chosen branch, as SQL's CASE does: no division by a zero pop. */
    @Test
    void conditionalsEvaluateOnlyTheChosenBranch() throws Exception {
        ArrayDataSet data = new ArrayDataSet(FormulaContext.bean("dataColumnFactory", DataColumnFactory.class));
        data.addColumnInfo("area", "java.math.BigDecimal");
        data.addColumnInfo("pop", "java.lang.Integer");
        // The first row has a zero population, which would divide by zero if the division branch
        // were evaluated for it.
        data.setRowData(new Object[][] {{new BigDecimal("10"), 0}, {new BigDecimal("10"), 4}});
        WorkingDataSet wds = FormulaContext.working(data);
        // Three forms of the same guard; each must give 0 for the zero row and 10 / 4 = 2.5 for
        // the other.
        String[] exprs = {"if(pop == 0, 0, area / pop)", "if(pop > 0, area / pop, 0)", "case(pop, 0, 0, area / pop)"};
        for (int i = 0; i < exprs.length; i++) {
            // Columns are named c0, c1, c2 so all three can be added to one working set.
            wds.addColumnInfo(new ColumnInfo("c" + i, "java.math.BigDecimal", exprs[i]));
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) wds.getObject(0, "c" + i)), exprs[i]);
            assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) wds.getObject(1, "c" + i)), exprs[i]);
        }
    }

    /** The generated column class is named for the cleaner and its ClassInfo is removed once the column is made. */
    @Test
    void generatedColumnClassIsCleanedUp() throws Exception {
        WorkingDataSet wds = FormulaContext.working(FormulaContext.orders());
        GroovyGenerator generator = FormulaContext.bean("groovyGenerator", GroovyGenerator.class);
        // The generator is a shared bean; it is handed this working set's evaluator, the same one
        // that parses the expression below.
        generator.setExpressionEvaluator(wds.getExpressionEvaluator());
        GroovyColumn col = generator.getColumn(wds, wds.getExpressionEvaluator().parseExpression("Qty + 1"), Integer.class);
        String name = col.getClass().getName();
        assertTrue(name.startsWith(GroovyRunnerFactory.JRS_GENCOLUMN_PREFIX), name);
        assertFalse(globalClassInfoNames().contains(name));
        // Row 1 has Qty 30, so Qty + 1 gives 31.
        assertEquals(31, col.get(1));
    }

    /** GroovyColumn's standard deviations (population and sample) over all rows. */
    @Test
    void standardDeviations() throws Exception {
        WorkingDataSet wds = FormulaContext.working(FormulaContext.orders());
        // The all level groups every row, so the level columns below aggregate over all three
        // rows.
        wds.addAllLevel();
        wds.addLevelColumn("sdp", "StdDevP(Qty)", "java.lang.Double");
        wds.addLevelColumn("sds", "StdDevS(Qty)", "java.lang.Double");
        // The top-level iterator is advanced once to reach the all-level row before its values are
        // read.
        DataSetIterator all = wds.getTopLevelIterator();
        assertTrue(all.next());
        // Qty 10, 30, 60 has mean 100/3 and squared deviations summing to 3800/3; dividing by 3
        // gives the population variance 3800/9 and by 2 the sample variance 1900/3.
        assertEquals(Math.sqrt(3800.0 / 9), ((Number) all.getObject("sdp")).doubleValue(), 1e-9);
        assertEquals(Math.sqrt(1900.0 / 3), ((Number) all.getObject("sds")).doubleValue(), 1e-9);
    }

    /** The base column script loads by class name from the script root; generated sources compile once. */
    @Test
    void groovyClassLoading() throws Exception {
        GroovySpringyLoader loader = FormulaContext.bean("groovySpringyLoader", GroovySpringyLoader.class);
        // A class under the script root is found by name; a missing one gives false rather than an
        // exception.
        assertTrue(loader.classExists("com.brirenex.commons.groovy.BaseGroovyColumn"));
        assertFalse(loader.classExists("com.brirenex.commons.groovy.Missing"));
        // The loaded script class is expected to extend GroovyColumn directly.
        assertSame(GroovyColumn.class, loader.loadGroovyClass("com.brirenex.commons.groovy.BaseGroovyColumn").getSuperclass());

        GroovySourceCacher cacher = FormulaContext.bean("groovySourceCacher", GroovySourceCacher.class);
        String source = "class Doubler { def twice(x) { x * 2 } }";
        Class<?> first = cacher.loadGroovyClassForSource(source);
        // The same source text gives the same Class instance, so the source is compiled only once.
        assertSame(first, cacher.loadGroovyClassForSource(source));
        // twice(7) on a new instance gives 14.
        assertEquals(14, first.getMethod("twice", Object.class).invoke(first.getDeclaredConstructor().newInstance(), 7));
    }

    private static List<Object> columnValues(WorkingDataSet wds, String field) throws Exception {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < wds.getRowCount(); i++) {
            values.add(wds.getObject(i, field));
        }
        return values;
    }

    private static Map<String, Object> bindings(int qty, int price) {
        Map<String, Object> b = new HashMap<>();
        b.put("qty", qty);
        b.put("price", price);
        return b;
    }

    /** Names of the classes in Groovy's global ClassInfo set (what the cleaner removes from). */
    @SuppressWarnings("unchecked")
    private static List<String> globalClassInfoNames() throws Exception {
        // globalClassSet is a private static field of ClassInfo, so it is read by reflection with
        // a null target; its values method is opened the same way.
        Field setField = ClassInfo.class.getDeclaredField("globalClassSet");
        setField.setAccessible(true);
        Object set = setField.get(null);
        Method values = set.getClass().getDeclaredMethod("values");
        values.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (ClassInfo ci : (Collection<ClassInfo>) values.invoke(set)) {
            // Each entry is named by the class it caches, which is what the generated script and
            // column class names are compared with.
            names.add(ci.getCachedClass().getName());
        }
        return names;
    }
}
