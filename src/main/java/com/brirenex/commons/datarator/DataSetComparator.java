/*
 * Compares two datasets column by column and row by row, and collects column, value and row-count
 * differences. run() first calls compareColumns(), which records which of the first dataset's
 * columns exist in the second with the same type. It then calls compareIterators(), which walks
 * both iterators in step and compares only those shared columns in each row. Results stay in the
 * comparator's lists and fields, and are read through the getters or joined into one report by
 * toString(). Rows are paired by position, and the walk stops once maxDiffs value differences have
 * been collected.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * utility class to compare two datasets, looking for metadata and published data differences.
 * Note that it is checking for differences between fields that are supposed to be the same
 * data in both datasets (iterating through the columns in the first dataset), and exact row matches
 * in the input (not trying to join up based on a key column). If the column type is different,
 * it wont compare the data, because then the objects wont be the same.
 *
 */
public class DataSetComparator {

    public static final int DEFAULT_MAX_DIFFS = 100;

    private DataSet ds1, ds2;
    private List<ColumnDifference> columnDiffs = new ArrayList<ColumnDifference>();
    private List<DataDifference> dataDiffs = new ArrayList<DataDifference>();
    /**
     * Columns of the first dataset found in the second with the same type; set by compareColumns()
     * and read by compareIterators(), so it is null until compareColumns() has run.
     */
    private List<ColumnInfo> sameColumns;
    protected int maxDiffs = DEFAULT_MAX_DIFFS;
    /**
     * Stays null when both iterators end on the same row, or when the difference cap stops the
     * walk before the lengths are known.
     */
    private SizeDifference sizediff = null;


    private SubIteratorVisitor doNothingVisitor = new SubIteratorVisitor() {
        @Override
        public void visit(DataSetIterator ds1, DataSetIterator ds2) {
            //by default don't do anything
        }
    };


    public DataSetComparator(DataSet ds1, DataSet ds2) {
        this.ds1 = ds1;
        this.ds2 = ds2;
    }

    public DataSetComparator(DataSet ds1, DataSet ds2, int maxLevel, int maxDiffs) {
        this(ds1,ds2);
        this.maxDiffs = maxDiffs;
    }

    public DataSetComparator() {
    }

    public DataSetComparator run() {
        compareColumns();
        compareIterators( ds1.getIterator(), ds2.getIterator(), doNothingVisitor);
        return this;
    }


    public DataSetComparator compareColumns() {
        sameColumns = new ArrayList<ColumnInfo>();

         for (ColumnInfo c: ds1.getColumnInfoList()) {
             // The column is looked up by name in the second dataset; a column only in the second
             // dataset is never reported, since the loop covers just the first dataset's columns.
             ColumnDifference diff = new ColumnDifference(c, ds2.getColumnInfo(c.getName()));
             if (diff.isDifferent()) {
                 columnDiffs.add(diff);
             } else {
                 sameColumns.add(c);
             }
         }
        return this;
    }

    public List<ColumnDifference> getColumnDifferences() {
        return columnDiffs;
    }

    public List<DataDifference> getDataDifferences() throws DataSetException {
        return dataDiffs;

    }

    /**
     * Row numbers in the recorded differences start at zero. On a length mismatch the remaining
     * rows of the longer side are counted to build the SizeDifference: 5 rows against 3 compares
     * rows 0 to 2 and then gives SizeDifference(5, 3).
     */
    public void compareIterators(DataSetIterator dsi1, DataSetIterator dsi2, SubIteratorVisitor subVisitor) {
        int row = 0;
        try {
            // next() is called before the cap check, so once the cap is reached the first iterator
            // moves one more row before the loop stops.
            while (dsi1.next() && dataDiffs.size() < maxDiffs) {
                if (dsi2.next()) {
                    for (ColumnInfo c: sameColumns) {
                        DataDifference diff = new DataDifference(row, c, dsi1.getObject(c.getName()), dsi2.getObject(c.getName()));
                        if (diff.isDifferent()) {
                            dataDiffs.add(diff);
                            if (dataDiffs.size() >= maxDiffs) {
                                // Leaves only the column loop; this row's sub iterators are still
                                // visited and row is still incremented before the while condition
                                // ends the walk.
                                break;
                            }
                        }
                    }
                    // Each row's sub iterators are handed on, when the first iterator has one.
                    if (dsi1.getSubIterator() != null) {
                        subVisitor.visit(dsi1.getSubIterator(), dsi2.getSubIterator());
                    }
                    row++;
                } else {
                    // count the remaining records on the first, including the current one
                    int ds2size = row;
                    // The second dataset has ended, so row already equals its size; row keeps
                    // counting through the first dataset, the current row included.
                    do {
                        row++;
                    } while (dsi1.next());
                    sizediff = new SizeDifference(row, ds2size);
                    break;
                }
            }

            // count how many records are on the second dataset
            if (dataDiffs.size() < maxDiffs && dsi2.next()) {
                // When the second iterator still has a row, row holds the first dataset's size and
                // the rest of the second is counted on top of it: 3 rows against 5 gives
                // SizeDifference(3, 5).
                int ds1size = row;
                do {
                    row++;
                } while (dsi2.next());
                sizediff = new SizeDifference(ds1size, row);
            }
        } catch (DataSetException e) {
            throw new RuntimeException("exception comparing stuff", e);
        }
    }

    /**
     * Receives the sub iterators of each compared row pair, but only when the first iterator's row
     * has one.
     */
    public interface SubIteratorVisitor {
        public void visit(DataSetIterator ds1, DataSetIterator ds2);
    }

    public SizeDifference getSizeDifference() throws DataSetException {
        return sizediff;
    }

    /**
     * Pairs a column of the first dataset with the same-named column of the second, which is null
     * when the second lacks it.
     */
    public class ColumnDifference {

        ColumnInfo c1, c2;

        public ColumnDifference(ColumnInfo c1, ColumnInfo c2) {
            this.c1 = c1;
            this.c2 = c2;
        }

        /**
         * isMissing() is tested first so that isDifferentType() is not reached with a null column.
         */
        public boolean isDifferent() {
            return isMissing() || isDifferentType();
        }

        public boolean isDifferentType() {
            return !c1.getType().equals(c2.getType());
        }

        public boolean isMissing() {
            return c1 == null || c2 == null;
        }

        ColumnInfo getColumn1() {
            return c1;
        }

        @Override
        public String toString() {
            if (isMissing()) {
                String name = c1 == null ? c2.getName() : c1.getName();
                return "column '" + name + "' is missing";
            } else if (isDifferentType()) {
                // The first dataset's type is worded as the expected one and the second's as the
                // actual one.
                return "column '" + c1.getName() + "' has a different type (" + c2.getType() + " instead of " + c1.getType() + ")";
            } else {
                return "column '" + c1.getName() + "' is the same";
            }
        }
    }

    public class DataDifference {
        boolean different;
        Object value1;
        Object value2;
        ColumnInfo c;
        int row;

        public DataDifference(int row, ColumnInfo c, Object v1, Object v2) {
            this.value1 = v1;
            this.value2 = v2;
            this.c = c;
            this.row = row;
            different = ! AbstractDataSet.equalsWithNull(v1,v2);
        }

        public boolean isDifferent() {
            return !AbstractDataSet.equalsWithNull(value1, value2);
        }

        @Override
        public String toString() {
            if (isDifferent()) {
                return "in row " + row + ", '" + c.getName() + "' has a different value (" + value2 + " instead of " + value1 + ")";
            } else {
                return "data is the same";
            }
        }

        public Object getValue1() {
            return value1;
        }

        public Object getValue2() {
            return value2;
        }

        public ColumnInfo getColumn() {
            return c;
        }

        public int getRow() {
            return row;
        }
    }

    /**
     * Row counts of the two datasets as reached by compareIterators(), which builds one only when
     * they differ.
     */
    public class SizeDifference {

        int ds1size;
        int ds2size;

        public SizeDifference(int ds1size, int ds2Size) {
            this.ds1size = ds1size;
            this.ds2size = ds2Size;
        }

        public boolean isDifferent() {
            return ds1size != ds2size;
        }

        @Override
        public String toString() {
            if (isDifferent()) {
                return "the dataset is a different size (" + ds2size + " instead of " + ds1size + ")";
            } else {
                return "the dataset is the same size ";
            }
        }

        public int getSize1() {
            return ds1size;
        }

        public int getSize2() {
            return ds2size;
        }
    }

    /**
     * Builds a report with one line per difference: the size mismatch first, then column
     * differences, then value differences; an empty string when nothing was recorded.
     */
    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        if (sizediff != null && sizediff.isDifferent()) {
            pw.println(sizediff.toString());
        }
        for (ColumnDifference cd: columnDiffs) {
            pw.println(cd.toString());
        }
        for (DataDifference dd: dataDiffs) {
            pw.println(dd.toString());
        }

        return sw.toString();
    }
}
