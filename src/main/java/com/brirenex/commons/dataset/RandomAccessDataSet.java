package com.brirenex.commons.dataset;

import com.brirenex.commons.dimengine.TreeNode;

public interface RandomAccessDataSet extends CacheableDataSet, DateFieldDataSet {
    /**
     * Row indexes for the getObject methods run from zero up to this count.
     */
    public int getRowCount();

    public Object getObject(int rowIndex, int columnIndex);

    public Object getObject(int rowIndex, String column);

    /**
     * Runs the named function over the column. The other overload also restricts it with a filter
     * expression.
     */
    public Object getAggregateValue(String column, String functionName);
    
    /**
     * Gets the aggregate value for the data set.
     *
     * @param column the column to aggregate for
     * @param functionName the aggregation function to use
     * @param filter an expression used to filter member values
     *
     * @return the aggregated value
     */
    public Object getAggregateValue(String column, String functionName, String filter);

    public TreeNode getTreeNode();


    /**
     * One aggregation: reads its column from the iterator it is given. Its type can be changed
     * after creation.
     */
    public static interface AggregateFunction {
        public Object getValue(DataSetIterator iterator);

        /**
         * Gets the column name that this execution is to be performed on
         *
         * @return the column name
         */
        public String getColumn();

        /**
         * Gets the type of function that this is
         *
         * @return the type of function
         */
        public String getType();
        
        /**
         * Sets the type of function that this is
         *
         * @param type the type of this function
         */
        public void setType(String type);

    }
        
}
