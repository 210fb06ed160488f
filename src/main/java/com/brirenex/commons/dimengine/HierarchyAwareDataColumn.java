/*
 * Data column whose values can also be read for a single tree node or a row/column node pair, and
 * which carries a settable column key.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.DataColumn;

public interface HierarchyAwareDataColumn extends DataColumn {

    public Object get(TreeNode node, int i);
    
    public Object get(TreeNode node);

    public Object get(TreeNode rowNode, TreeNode colNode);

    public void setColumnKey(String columnKey);

    public String getColumnKey();

    public String getColumnKey(String key);
}
