package com.brirenex.commons.datarator.jdbc;

import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.datarator.AbstractGenericDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base class for all DataSets returned by a JDBCDataSetFactory
 * Just saves a reference to the factory but doesn't directly support the Factory interface.
 */
public abstract class BaseJdbcDataSet extends AbstractGenericDataSet {
    private JdbcDataSetFactory factory;

    /**
     * Create a new BaseJdbcDataSet.
     *
     * @param factory the factory that created this DataSet
     */
    public BaseJdbcDataSet(JdbcDataSetFactory factory) {
        this.factory = factory;
    }

    /**
     * Get the factory that created this dataset
     * @return the factory.
     */
    public JdbcDataSetFactory getFactory() {
        return factory;
    }

    /**
     * Returns a ResultSet that the concrete implementation has prepared, opened, and executed.
     *
     * @return a ResultSet
     * @throws Exception on failure
     */
    abstract protected ResultSet initResultSet() throws Exception;

   /**
     * {@inheritDoc}
     */
    public DataSetIterator getIterator() {
        return new AbstractJdbcResultSetIterator();
    }

    /**
     * Common logic for performing rs.next()
     */
    protected class AbstractJdbcResultSetIterator extends AbstractDataSetIterator {
        protected ResultSet resultSet;
        private int currentRow;

        /**
         * {@inheritDoc}
         */
        protected DataSet getDataSet() {
            return BaseJdbcDataSet.this;
        }

        /**
         * {@inheritDoc}
         */
        public boolean next() throws DataSetException {
            try {
                if (resultSet == null) {
                    // The query runs on the first next(), not when the iterator is created, so
                    // getIterator() opens no connection.
                    resultSet = initResultSet();
                }
                // The limit is checked before advancing, so at most getMaxRows() rows come back.
                // With a max of 100, the 101st call returns false without touching the ResultSet.
                // With a max of 0, no row is read.
                if (currentRow >= getMaxRows()) {
                    return false;
                }
                currentRow++;
                return resultSet.next();
            } catch (Exception e) {
                throw new DataSetException("exception in initResultSet() or rs.next()", e);
            }
        }

        /**
         * {@inheritDoc}
         */
        public Object getObject(String name) throws DataSetException {
            // Valid only after next() has run, because resultSet is created there.
            try {
                return resultSet.getObject(name);
            } catch (SQLException se) {
                throw new DataSetException("exception in getObject()", se);
            }
        }

        /**
         * {@inheritDoc}
         */
        public Object getObject(int index) throws DataSetException {
            // An index goes through the declared column info by name, so the declared order
            // decides which value is returned, not the ResultSet's own column order.
            if (index < 0 || index >= getColumnCount()) {
                throw new DataSetException("column index " + index + " is out of range");
            } else {
                return getObject(getColumnInfo(index).getName());
            }
        }

        /**
         * Closes the underlying connection.
         */
        public void close() {
            // This closes the factory's shared connection, not only this ResultSet. Other datasets
            // of the same factory lose it too, and the next getConnection() opens a new one.
            try {
                getFactory().closeConnection();
            } catch (Exception e) {
                throw new RuntimeException("exception closing", e);
            }
        }

        /**
         * Not implemented. No Operation
         */
        public void cancel() {
            //no-op
        }
    }
}
