/*
 * Data set over a single JDBC table, configured from XML attributes. After parsing, easyXMLisDone
 * turns the deprecated tableName into schemaAlias and datasourceTableName and then clears it; when
 * no id is given, the id is derived from those two names.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.xml.EasyXML;
import com.brirenex.commons.xml.EasyXMLInittable;
import com.brirenex.jasperserver.api.JSException;

import org.apache.commons.lang3.StringUtils;

public class JdbcTableDataSet extends JdbcBaseDataSet implements EasyXMLInittable {
    private String tableName;
    private String schemaAlias;
    private String datasourceTableName;
    
    /**
     * A tableName must not come with datasourceTableName or schemaAlias, and at least one of
     * tableName or datasourceTableName is required.
     */
    public void easyXMLisDone() {
    	if (StringUtils.isNotBlank(getTableName())) {
    		if (StringUtils.isNotBlank(getDatasourceTableName()) 
        			|| StringUtils.isNotBlank(getSchemaAlias()))
        		throw new JSException("If a jdbcTable element in a domain schema contains a tableName attribute, "
        				+ "it may not contain datasourceTableName or schemaAlias attribute (tableName = "+getTableName()+")");
    		
    		// Splits at the first dot only: "sales.orders" gives schema "sales" and table
    		// "orders", "a.b.c" gives schema "a" and table "b.c", and "orders" gives only a table
    		// name.
    		String[] DBNames = tableName.split("\\.",2);
    		if (DBNames.length == 2) {
    			schemaAlias = DBNames[0];
    			datasourceTableName = DBNames[1];  			
    		} else	// Single name - is table name
    			datasourceTableName = tableName;
    	}
    	else if (StringUtils.isBlank(getTableName()) && StringUtils.isBlank(getDatasourceTableName())) {
    		throw new JSException("A jdbcTable element in domain schema must contain "
    				+ "either a tableName attribute or a datasourceTableName attribute");   		   		
    	}
		// Clearing tableName means getTableName returns null afterwards, so it is not written back
		// and the exclusivity check passes if this runs again.
		tableName = null;
    }
    
    @Deprecated
    @EasyXML.MapToAttribute
    public String getTableName() {
        return tableName;
    }

    @Deprecated
    @EasyXML.MapToAttribute
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @EasyXML.MapToAttribute
	public String getDatasourceTableName() {
		return datasourceTableName;
	}

	public void setDatasourceTableName(String datasourceTableName) {
		this.datasourceTableName = datasourceTableName;
	}

	@EasyXML.MapToAttribute	
    public String getSchemaAlias() {
		return schemaAlias;
	}

	public void setSchemaAlias(String schemaAlias) {
		this.schemaAlias = schemaAlias;
	}

	@Override
    public String getDataSetType() {
        return "jdbcTable";
    }
    
    @Override
    public String getId() {
        // A generated id replaces dots with underscores: schema "sales" and table "orders" give
        // "sales_orders", and table "a.b" with no schema gives "a_b".
        String id = super.getId();
        if (id == null) {
        	if (StringUtils.isBlank(this.getSchemaAlias()))
        		return getDatasourceTableName().replace(".", "_");
        	else
        		return (getSchemaAlias() + "_" + getDatasourceTableName()).replace(".", "_");
        }
        return id;
    }
    
    protected void copyQueryInfo(AbstractSemanticLayerDataSet newds) {
    	JdbcTableDataSet newtds = (JdbcTableDataSet)newds;
    	// The parent's query information is copied first, then the schema alias and table name,
    	// which the parent does not know about.
    	super.copyQueryInfo(newds);
    	newtds.setSchemaAlias(this.getSchemaAlias());
    	newtds.setDatasourceTableName(this.getDatasourceTableName());
    }
}
