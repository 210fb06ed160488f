/*
 * Validation error for a data source, table or field that the domain refers to but that could not
 * be found, with the id of the object holding the reference and the schema.
 */
package com.brirenex.commons.semantic.validate;

import com.brirenex.commons.semantic.Schema;

public class MissingDatabaseEntity extends DomainValidateException
{
    
    protected String datasourceId;
    protected String tableName;
    protected String fieldName;
    protected String referencingObjectId;
    
    private Schema schema;
    
    /**
     * Leaves tableName and fieldName null.
     */
    public MissingDatabaseEntity(String msg, String datasourceId, String referencingObjectId, Schema schema)
    {
        super(msg);
        this.datasourceId = datasourceId;
        this.referencingObjectId = referencingObjectId;
        this.schema = schema;
    }
    
    public MissingDatabaseEntity(String msg, String datasourceId, String tableName, String referencingObjectId, Schema schema)
    {
        // Each wider constructor delegates to the narrower one and then adds one field. A null
        // table or field name therefore means that level was not given.
        this(msg, datasourceId, referencingObjectId, schema);
        this.tableName = tableName;
    }    
    
    public MissingDatabaseEntity(String msg, String datasourceId, String tableName, String fieldName, String referencingObjectId, Schema schema)
    {
        this(msg, datasourceId, tableName, referencingObjectId, schema);
        this.fieldName = fieldName;
    }
    
    public String getDatasourceId()
    {
        return this.datasourceId;
    }
    
    public String getFieldName()
    {
        return this.fieldName;
    }
    
    public String getReferencingObjectId()
    {
        return this.referencingObjectId;
    }    

    public String getTableName()
    {
        return this.tableName;
    }

    public Schema getSchema() {
        return schema;
    }
}
