package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.JoinedDataSet;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.intset.IntSet;

/** D6: sales joined to a price list on the product. */
class JoinedDataSetTest {

    private static JoinedDataSet salesWithPrices() throws Exception {
        ArrayDataSet prices = new ArrayDataSet(DataContext.columnFactory());
        prices.addColumnInfo("product", "java.lang.String");
        prices.addColumnInfo("price", "java.lang.Double");
        prices.setRowData(new Object[][] {{"plum", 3.0}, {"apple", 1.5}, {"pear", 2.0}});
        WorkingDataSet orders = DataContext.working(DataContext.sales());
        JoinedDataSet joined = new JoinedDataSet(orders, "orders");
        joined.addDataSet(DataContext.working(prices), "prices", "product", "product");
        return joined;
    }

    @Test
    void joinedRowsCarryTheMatchingPrice() throws Exception {
        JoinedDataSet joined = salesWithPrices();
        assertEquals(8, joined.getRowCount());
        assertEquals(5, joined.getColumnCount());
        assertEquals("West", joined.getObject(1, "orders.region"));
        assertEquals(2.0, joined.getObject(1, "prices.price"));
        assertEquals(1.5, joined.getObject(3, "prices.price"));
        assertEquals(3.0, joined.getObject(7, "prices.price"));
        // rows are read in the joined set's own sort order
        joined.addSortOrder("orders.amount", false);
        assertEquals(40, joined.getObject(0, "orders.amount"));
        assertEquals(1.5, joined.getObject(0, "prices.price"));
    }

    /** The joined column's row set for a price holds exactly the base rows of that product. */
    @Test
    void joinedColumnRowSets() throws Exception {
        JoinedDataSet joined = salesWithPrices();
        IntSet pearRows = joined.getColumn("prices.price").getRowSet(2.0);
        assertEquals(2, pearRows.cardinality());
        assertTrue(pearRows.get(1) && pearRows.get(2));
        assertEquals(3, joined.getColumn("prices.price").getRowSet(3.0).cardinality());
    }
}
