/*
 * Tests join a working data set over the sales table to one over a three-row price list, matching
 * product to product under the aliases orders and prices. Joined columns are then read as
 * "orders.amount" or "prices.price". The join helper builds the join, and salesWithPrices wraps
 * both tables without any sort or filter.
 */
package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.JoinedDataSet;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.intset.IntSet;

/** Sales joined to a price list on the product. */
class JoinedDataSetTest {

    private static JoinedDataSet salesWithPrices() throws Exception {
        return join(DataContext.working(DataContext.sales()), DataContext.working(prices()));
    }

    private static ArrayDataSet prices() {
        ArrayDataSet prices = new ArrayDataSet(DataContext.columnFactory());
        prices.addColumnInfo("product", "java.lang.String");
        prices.addColumnInfo("price", "java.lang.Double");
        // The prices come in a different order from the products' first rows in sales, so a match
        // cannot come from row position.
        prices.setRowData(new Object[][] {{"plum", 3.0}, {"apple", 1.5}, {"pear", 2.0}});
        return prices;
    }

    private static JoinedDataSet join(WorkingDataSet orders, WorkingDataSet prices) throws Exception {
        JoinedDataSet joined = new JoinedDataSet(orders, "orders");
        joined.addDataSet(prices, "prices", "product", "product");
        return joined;
    }

    /** The base or joined set's own sort and filter don't move its rows in the join. */
    @Test
    void joinOverSortedAndFilteredSets() throws Exception {
        WorkingDataSet orders = DataContext.working(DataContext.sales());
        orders.addSortOrder("amount", false);
        orders.addFilter("amount > 10");
        WorkingDataSet prices = DataContext.working(prices());
        prices.addSortOrder("price", true);
        JoinedDataSet joined = join(orders, prices);
        ArrayDataSet sales = DataContext.sales();
        Map<Object, Double> price = Map.of("plum", 3.0, "apple", 1.5, "pear", 2.0);
        for (int r = 0; r < sales.getRowCount(); r++) {
            assertEquals(sales.getObject(r, "amount"), joined.getObject(r, "orders.amount"));
            assertEquals(price.get(sales.getObject(r, "product")), joined.getObject(r, "prices.price"));
        }
    }

    @Test
    void joinedRowsCarryTheMatchingPrice() throws Exception {
        JoinedDataSet joined = salesWithPrices();
        assertEquals(8, joined.getRowCount());
        // Three sales columns plus two price columns, with product counted from each side, give 5.
        assertEquals(5, joined.getColumnCount());
        assertEquals("West", joined.getObject(1, "orders.region"));
        // Row 1 (West, pear) gets 2.0, row 3 (North, apple) 1.5 and row 7 (West, plum) 3.0.
        assertEquals(2.0, joined.getObject(1, "prices.price"));
        assertEquals(1.5, joined.getObject(3, "prices.price"));
        assertEquals(3.0, joined.getObject(7, "prices.price"));
        // rows are read in the joined set's own sort order
        joined.addSortOrder("orders.amount", false);
        // Sorted by amount descending, the first row is North's 40, an apple, so its price is 1.5.
        assertEquals(40, joined.getObject(0, "orders.amount"));
        assertEquals(1.5, joined.getObject(0, "prices.price"));
    }

    /** The joined column's row set for a price holds exactly the base rows of that product. */
    @Test
    void joinedColumnRowSets() throws Exception {
        JoinedDataSet joined = salesWithPrices();
        IntSet pearRows = joined.getColumn("prices.price").getRowSet(2.0);
        // The pear price 2.0 belongs to sales rows 1 and 2; the plum price 3.0 to rows 5, 6 and 7.
        assertEquals(2, pearRows.cardinality());
        assertTrue(pearRows.get(1) && pearRows.get(2));
        assertEquals(3, joined.getColumn("prices.price").getRowSet(3.0).cardinality());
    }
}
