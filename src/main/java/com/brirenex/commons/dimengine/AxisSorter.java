/*
 * Orders axis tree nodes by the value at each node's intersection with one column node. That
 * column node is found once, through the transformation's path, and then kept. findValue reads
 * either a named measure column or the data set's measure for that intersection. Values are cached
 * per node, so each node is looked up at most once per sorter.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dimengine.axistransform.BaseNodeSorter;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.query.AxisName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class AxisSorter extends BaseNodeSorter<SortAxisByMeasure> {

    private TreeNode nodeToSortBy;
    private ColumnInfo measure;
    private Map<TreeNode, Comparable> valuesCache = new HashMap<TreeNode, Comparable>();

    public AxisSorter(SortAxisByMeasure xform, DimensionDataSet dds) {
        super(xform, dds);
    }

    Comparable getValue(TreeNode node) {
    	// Checking containsKey rather than testing for null lets a null value be cached as well.
    	if (valuesCache.containsKey(node)) {
    		return valuesCache.get(node);
    	}
    	Comparable value = findValue(node);
    	valuesCache.put(node, value);
        return value;
    }

    @Override
    public int compare(TreeNode n1, TreeNode n2) {
    	
    	// The All member sorts last in both directions because these early returns skip the
    	// direction factor.
    	if (n1.getMember().isAll()) {
	        return 1;
    	}
    	
    	if (n2.getMember().isAll()) {
	        return -1;
    	}

		Comparable v1 = getValue(n1);
		Comparable v2 = getValue(n2);

    	int directionFactor = getTransformation().isAscending() ? 1 : -1;
    	int result = 0;
    	// Numbers of different classes compare through BigDecimal, so Integer 3 against Double 2.5
    	// gives 1. Non-numbers of the same class use compareTo, and values of mixed classes count
    	// as equal. A null sorts before any value, and then the direction factor applies.
    	if ((v1 != null) && (v2 != null)) {
			if ((v1 instanceof Number) && (v2 instanceof Number)) {
				result = toBigDecimal((Number) v1).compareTo(toBigDecimal((Number) v2));
			} else if (v1.getClass() == v2.getClass()) {
				result = v1.compareTo(v2);
			}
		} else {
			result = (v1 == v2) ? 0 : ((v2 == null) ? 1 : -1);
		}

        return result * directionFactor;
   }

    protected Comparable findValue(TreeNode node) {
        return (measure != null)
            ? (Comparable)getDimensionDataSet().getObject(this.measure.getName(), getNodeToSortBy(), node)
            : (Comparable) getDimensionDataSet().getMeasure(getNodeToSortBy(), node);
    }

    public TreeNode getNodeToSortBy() {
        if (nodeToSortBy == null) {
            nodeToSortBy = getDimensionDataSet().getNodeByPath(AxisName.COLUMNS, getTransformation().getPath());
        }
        return nodeToSortBy;
    }

    /**
     * Integral types go through longValue and Double or Float through doubleValue.
     * BigDecimal.valueOf(double) uses the double's canonical string, so 0.1 stays 0.1 instead of
     * its full binary expansion. Any other Number class is parsed from its toString.
     */
    protected static BigDecimal toBigDecimal(final Number number) {
        if (number.getClass() == Integer.class ||
                number.getClass() == Long.class ||
                number.getClass() == Short.class ||
                number.getClass() == Byte.class) {
            return BigDecimal.valueOf(number.longValue());
        } else if (number.getClass() == Double.class || number.getClass() == Float.class) {
            return BigDecimal.valueOf(number.doubleValue());
        } else if (number.getClass() == BigDecimal.class) {
            return (BigDecimal) number;
        } else if (number.getClass() == BigInteger.class) {
            return new BigDecimal((BigInteger) number);
        } else { // in any other case - fallback to string representation to avoid conversion errors
            try {
                return new BigDecimal(number.toString());
            } catch (final NumberFormatException e) {
                throw new RuntimeException("The given number (\"" + number + "\" of class " + number.getClass().getName() + ") does not have a parseable string representation", e);
            }
        }
    }
}
