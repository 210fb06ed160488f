/*
 * Reads the first three columns of every row of a data set into three-element arrays and sorts
 * them by column 0, then 1, then 2. Nulls sort before any value, and strings compare through a
 * shared collator for the default locale. getTripleValue reads one cell back from the sorted list
 * by row and column position.
 */
package com.brirenex.commons.util;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetIterator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SortUtils {

    /**
     * Created once when the class loads, so strings follow that locale's collation rules rather
     * than raw char codes.
     */
    public static Collator collator = Collator.getInstance(Locale.getDefault());

    //each element of the list is an object array of length 3
    public static List getThreeSortedColumnValues(DataSet ds) throws Exception{
        DataSetIterator dsi = ds.getIterator();
        // get all of the column and row values.
        List vals = new ArrayList();
        try {
            while (dsi.next()){
                // Each value must be Comparable, or the cast throws ClassCastException; the
                // finally block still closes the iterator.
                Comparable[] triple = new Comparable[3];
                triple[0] = (Comparable) dsi.getObject(0);
                triple[1] = (Comparable) dsi.getObject(1);
                triple[2] = (Comparable) dsi.getObject(2);
                vals.add(triple);
            }
        } finally {
            // The iterator is closed after reading, whether or not reading completed normally.
            dsi.close();
        }
        Collections.sort(vals, new Comparator() {
            public int compare(Object o1, Object o2) {
                Comparable[] t1 = (Comparable[])o1;
                Comparable[] t2 = (Comparable[])o2;

                // A tie on one column falls through to the next. For example, (1, "a", 5) sorts
                // before (1, "b", 0) because column 1 decides before column 2 is read.
                int result = compareHandlingNulls(t1[0], t2[0]);
                if (result == 0){
                    result = compareHandlingNulls(t1[1], t2[1]);
                    if (result == 0){
                        result = compareHandlingNulls(t1[2], t2[2]);
                    }
                }
                return result;
            }
        });
        return vals;
    }

    private static int compareHandlingNulls(Comparable v1, Comparable v2){
        if (v1 == null){
            return v2 == null ? 0 : -1;
        } else if (v2 == null){
            return 1;
        } else if (v1 instanceof String){
            return collator.compare(v1, v2);
        }
        return v1.compareTo(v2);
    }

    public static Object getTripleValue(List triples, int index, int which){
        Comparable[] triple = (Comparable[])triples.get(index);
        return triple[which];
    }

}
