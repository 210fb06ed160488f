/*
 * Builds in-memory (staged) data sets over a JDBC source and checks that one built later for the
 * same query still returns the cached rows after the table changes, while a direct query sees the
 * change. The staged helper makes a memory data set over a freshly resolved source, and count
 * drains its iterator. The test changes the table through a separate JDBC connection and removes
 * its row again in a finally block, so other tests see the original data.
 */
package com.brirenex.semantic;

import static com.brirenex.semantic.DomainQueryTest.items;
import static com.brirenex.semantic.DomainQueryTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.dsimpl.memory.StagedCacheKey;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.staging.DataStrategyControlImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A staged (in-memory) data set is read once and then served from the cache, keyed by its query. */
class StagingTest {

    /**
     * Counts by calling next until it returns false; the iterator is not closed here.
     */
    static int count(MemoryDataSet ds) throws Exception {
        DataSetIterator it = ds.getIterator();
        int n = 0;
        while (it.next()) {
            n++;
        }
        return n;
    }

    /**
     * Each call resolves a new source, so two calls give distinct source objects for the same
     * query.
     */
    static MemoryDataSet staged(SchemaImpl schema) {
        AbstractSemanticLayerDataSet source = schema.resolveDataSet(items("name", "city")).resolveReferencesEntry();
        MemoryDataSet memory = (MemoryDataSet) schema.createDataSet("memory");
        memory.setSource(source);
        return memory;
    }

    @Test
    void stagedDataIsServedFromCache() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        // Property keys carry the dataStrategy_ prefix, and values are strings that the strategy
        // parses into a flag and a number of seconds.
        props.put("dataStrategy_staged", "true");
        props.put("dataStrategy_timeToLiveSeconds", "600");
        DataStrategyControlImpl strategy = new DataStrategyControlImpl(props);
        assertTrue(strategy.isStaged());
        assertEquals(600, strategy.getTimeToLiveSeconds());

        SchemaImpl schema = SemanticContext.shopSchema();
        MemoryDataSet first = staged(schema);
        assertEquals(3, count(first));
        try (Connection c = DriverManager.getConnection(SemanticContext.JDBC_URL, "sa", "")) {
            // Adds a fourth customer after the first staged read, so only a fresh database read
            // can return it.
            c.createStatement().execute("insert into CUSTOMERS values (4, 'Dan', 'Rome')");
            try {
                MemoryDataSet second = staged(schema);
                // Equal keys for the two sources mean the second staged set looks up the first
                // one's cache entry.
                assertEquals(new StagedCacheKey((AbstractSemanticLayerDataSet) first.getSource()),
                        new StagedCacheKey((AbstractSemanticLayerDataSet) second.getSource()));
                // Still 3 although the table now holds 4 customers, so the rows came from the
                // cache.
                assertEquals(3, count(second));
                // The same query without staging reads the database and sees all 4 rows.
                assertEquals(4, rows(schema.resolveDataSet(items("name", "city")).resolveReferencesEntry()).size());
            } finally {
                // Removes the inserted row even when an assertion fails, so later tests see the
                // original three customers.
                c.createStatement().execute("delete from CUSTOMERS where ID = 4");
            }
        }
    }
}
