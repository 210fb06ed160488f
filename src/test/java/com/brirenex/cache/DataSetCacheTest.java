/*
 * Exercises the dataSetCache and treeNodeCache beans of a freshly built root context against the
 * H2 fixture. Data tests clear the cache, load orders through JRDataSourceFactory.createDataSet,
 * then insert rows directly into the database. The row count then tells whether a result came from
 * the cache (3) or from a new read of the source (4 or 5). Tree tests put a TreeNodeImpl under a
 * QueryKey and read it back for one axis or another.
 */
package com.brirenex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.datarator.QueryKey;
import com.brirenex.commons.datarator.TreeNodeCache;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.JRDataSourceFactory;
import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.query.AxisName;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JRDesignDataset;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The data-set cache from the root context. */
class DataSetCacheTest {

    /**
     * Plain query over all three orders, whose only parameter is the connection.
     */
    private static CacheableDataSet orders(Connection conn) throws Exception {
        return orders(conn, "select id, amount from orders");
    }

    /**
     * Each call builds a new dataset and parameter map. The tests show that two builds with the
     * same text resolve to the same cache entry and cache id.
     */
    private static CacheableDataSet orders(Connection conn, String sql) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put(JRParameter.REPORT_CONNECTION, conn);
        return JRDataSourceFactory.createDataSet(CacheTestSupport.dataset("sql",
                sql, "id", Integer.class, "amount", Integer.class), params, null);
    }

    /**
     * A null prefetchMinutes turns prefetch off, while 0 turns it on with data due at once. The
     * extra where clause keeps the same three rows under a different query text.
     */
    private static CacheableDataSet staged(Connection conn, Integer prefetchMinutes) throws Exception {
        CacheableDataSet ds = orders(conn, "select id, amount from orders where amount > 0");
        ds.getCacheOptions().setStage(true);
        ds.getCacheOptions().setPrefetch(prefetchMinutes != null);
        ds.getCacheOptions().setPrefetchMinutes(prefetchMinutes);
        return ds;
    }

    @Test
    void secondRequestForTheSameKeyIsServedFromTheCache() throws Exception {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml");
             Connection conn = CacheTestSupport.database("d10")) {
            DataSetCache cache = ctx.getBean("dataSetCache", DataSetCache.class);
            // Clearing first means that getDataSets().size() later counts only the entries this
            // test made.
            cache.clear();
            List<CachedData.State> states = new ArrayList<>();

            // The listener collects each state the entry passes through on this first, uncached
            // request.
            WorkingDataSet first = cache.getWorkingDataSet(orders(conn), (cds, state) -> states.add(state), null, null);
            assertEquals(3, first.getRowCount());
            // listeners are told the state just entered
            assertEquals(List.of(CachedData.State.WaitingForResults, CachedData.State.FetchingResults,
                    CachedData.State.Complete), states);

            try (Statement st = conn.createStatement()) {
                st.execute("insert into orders values (13, 2, 70)");
            }
            // The table now holds 4 orders, so a count of 3 shows the request was answered by the
            // entry the first call stored.
            WorkingDataSet second = cache.getWorkingDataSet(orders(conn));
            assertEquals(3, second.getRowCount(), "the source was read again");
            assertEquals(first.getCacheId(), second.getCacheId());
            CachedData cached = cache.getDataSet(first.getCacheId());
            assertSame(CachedData.State.Complete, cached.getState());
            // One entry only: the second request reused the first one's entry instead of adding
            // another.
            assertEquals(1, cache.getDataSets().size());

            // Once the entry is deleted, the next request must read the source, so it sees the 4
            // rows and gets a new cache id.
            cache.deleteDataSet(first.getCacheId());
            WorkingDataSet third = cache.getWorkingDataSet(orders(conn));
            assertEquals(4, third.getRowCount());
            assertNotEquals(first.getCacheId(), third.getCacheId());
        }
    }

    /** Staged data is kept in the shadow cache under the caller's key until a prefetch is due. */
    @Test
    void stagedDataIsReusedUntilPrefetchIsDue() throws Exception {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml");
             Connection conn = CacheTestSupport.database("d10staged")) {
            DataSetCache cache = ctx.getBean("dataSetCache", DataSetCache.class);
            cache.clear();
            // The first staged request, without prefetch, is stored under key "report-1" with 3
            // rows.
            assertEquals(3, cache.getWorkingDataSet(staged(conn, null), null, "report-1", null).getRowCount());
            try (Statement st = conn.createStatement()) {
                st.execute("insert into orders values (13, 2, 70)");
            }
            // This request asks for prefetch after 0 minutes yet gets 3 rows: the data staged by
            // the first request, made without prefetch, is not due, so it is served.
            assertEquals(3, cache.getWorkingDataSet(staged(conn, 0), null, "report-1", null).getRowCount());

            // Clearing also drops the staged data, as the next request returns the current 4 rows.
            cache.clear();
            // This time the stored entry is itself made with prefetch after 0 minutes.
            assertEquals(4, cache.getWorkingDataSet(staged(conn, 0), null, "report-1", null).getRowCount());
            try (Statement st = conn.createStatement()) {
                st.execute("insert into orders values (14, 2, 80)");
            }
            // the data is due for prefetch at once, so it is fetched again into the other store
            assertEquals(5, cache.getWorkingDataSet(staged(conn, 0), null, "report-1", null).getRowCount());
        }
    }

    /** A collected request keeps a snapshot that a later diagnosed request with the same key gets back. */
    @Test
    void diagnosedRequestGetsTheCollectedSnapshot() throws Exception {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml");
             Connection conn = CacheTestSupport.database("d10diag")) {
            DataSetCache cache = ctx.getBean("dataSetCache", DataSetCache.class);
            cache.clear();
            CacheableDataSet collected = orders(conn);
            collected.getCacheOptions().setCollected(true);
            // The collected request reads the 3 rows under key "report-1".
            assertEquals(3, cache.getWorkingDataSet(collected, null, "report-1", null).getRowCount());
            try (Statement st = conn.createStatement()) {
                st.execute("insert into orders values (13, 2, 70)");
            }
            CacheableDataSet diagnosed = orders(conn);
            diagnosed.getCacheOptions().setDiagnosed(true);
            // Same query text and key as the collected request; the result is 3 rows though the
            // table now holds 4.
            assertEquals(3, cache.getWorkingDataSet(diagnosed, null, "report-1", null).getRowCount());
        }
    }

    /** A tree put for one axis is read back for that axis. */
    @Test
    void treePutForAnAxisIsReadBackForIt() {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml")) {
            TreeNodeCache trees = ctx.getBean("treeNodeCache", TreeNodeCache.class);
            QueryKey key = new QueryKey("columns", "cache-1");
            TreeNodeImpl columns = new TreeNodeImpl();
            columns.setDateFieldAtLowerLevel(true);
            // The tree is stored for the COLUMNS axis only.
            trees.putTreeNode(key, columns, AxisName.COLUMNS);
            // The flag set before the put survives the round trip.
            assertTrue(trees.getTreeNode(key, AxisName.COLUMNS).isDateFieldAtLowerLevel());
            // Nothing was put for ROWS under this key, so the lookup returns null.
            assertNull(trees.getTreeNode(key, AxisName.ROWS));
        }
    }

    /** A field with an ad hoc expression ahead of the columns: each column keeps its own values. */
    @Test
    void expressionFieldAheadOfTheColumns() throws Exception {
        // Reuses the name "d10", but database() drops and recreates the tables, so this test
        // starts from three orders again.
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml");
             Connection conn = CacheTestSupport.database("d10")) {
            Map<String, Object> params = new HashMap<>();
            params.put(JRParameter.REPORT_CONNECTION, conn);
            // The first field, "twice", is not a column the SQL selects; only "id" is.
            JRDesignDataset report = CacheTestSupport.dataset("sql", "select id, amount from orders order by id",
                    "twice", Integer.class, "id", Integer.class);
            report.getFields()[0].getPropertiesMap().setProperty("adhoc.expression", "amount * 2");
            WorkingDataSet wds = ctx.getBean("dataSetCache", DataSetCache.class)
                    .getWorkingDataSet(JRDataSourceFactory.createDataSet(report, params, null));
            // Rows are indexed from 0 in id order 10, 11, 12, so row 1 holds id 11. That shows
            // "id" is read from its own column, not shifted by the expression field ahead of it.
            assertEquals(11, wds.getObject(1, "id"));
        }
    }

    /** A single tree is the row tree: the key has no column tree. */
    @Test
    void singleTreeHasNoColumnTree() {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml")) {
            TreeNodeCache trees = ctx.getBean("treeNodeCache", TreeNodeCache.class);
            QueryKey key = new QueryKey("single", "cache-1");
            // The two-argument put names no axis, and the lookup for COLUMNS returns null.
            trees.putTreeNode(key, new TreeNodeImpl());
            assertNull(trees.getTreeNode(key, AxisName.COLUMNS));
        }
    }
}
