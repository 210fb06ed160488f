package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Variable;

/**
 * A variable referencing a Java bean interface property that looks up the returned
 * java type in a DataSet.
 */
public class DataSetColumnVariable extends Variable {

    private GenericDataSet dataSet;
    
    public DataSetColumnVariable(GenericDataSet dataSet, String name) {
        this(dataSet, name, null);
    }

    public DataSetColumnVariable(GenericDataSet dataSet, String name, DataSetColumnVariable parent) {
        super(name, (Expression) null);
        this.dataSet = dataSet;
        this.setParent(parent);
    }

    @Override
    public String getJavaType() {
        // Try the full name first, then the bare property name, so a column can be registered
        // under either form.
        ColumnInfo c = dataSet.getColumnInfo(getFullName());
        if (c == null) {
            c = dataSet.getColumnInfo(getName());
        }
        if (c == null) {
            throw new IllegalStateException("No column registered for property: " + getFullName());
        }
        // The type is taken from the column info the data set returns for one of the two names.
        return c.getType();
    }
    
    /**
     * Returns a wrapper for the Java object type with a reference to the expression
     * evaluator.
     * 
     * @return the object type 
     */
    @Override
    public ObjectType getObjectType() {
        return getEvaluator().getObjectType(getJavaType());
    }
    
    
    /* (non-Javadoc)
     * @see com.brirenex.commons.dataset.expr.Expression#getProperty(java.lang.String)
     */
    @Override
    public Expression getProperty(String name) {
        // Nested properties share this data set and take this variable as parent, so their full
        // name builds on this one.
        return new DataSetColumnVariable(dataSet, name, this);
    }
    
    /* (non-Javadoc)
     * @see com.brirenex.commons.dataset.expr.Expression#getExpressionType()
     */
    @Override
    public ExpressionType getExpressionType() {
        return super.getExpressionType();
    }

    public GenericDataSet getDataSet() {
        return dataSet;
    }
    
}
