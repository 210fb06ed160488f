/*
 * Base for data sets backed by a generated SQL query. getQueryDataSet builds a "jrQueryDataSet"
 * once per instance: it derives column aliases through a SQLGenerator, installs a field mapper
 * that renames report fields to those aliases, sets parameters and the row limit, builds table
 * aliases and then generates the SQL. The iterator and the data set key both come from that cached
 * query data set, so changes to columns or parameters made after it is built are not picked up.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.semantic.ConfigurationObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JdbcBaseDataSet extends AbstractSemanticLayerDataSet {
    protected static final Log log = LogFactory.getLog(JdbcBaseDataSet.class);

    private SQLGeneratorFactory sqlGeneratorFactory;
    private JRQueryDataSet queryDS;
    private ConfigurationObject configuration;
    
    /**
     * Needs both the generator factory and the configuration set; the configuration decides
     * whether the generator is given the data source's time zone.
     */
    public SQLGenerator getSqlGenerator(Connection conn) throws SQLException {
    	
        if (getSqlGeneratorFactory() == null) {
            throw new IllegalArgumentException("no SQLGeneratorFactory set");
        }

        // When called from getQueryDataSet this gets the partly built query data set, since the
        // field is assigned before the generator is requested, so the data source id must already
        // be set.
        TimeZone tz = getQueryDataSet().getDadaSetTimeZone();
        SQLGenerator sqlGen;
        if(configuration.isUseDataSourceTimeZoneInSQL()) {
        	sqlGen = sqlGeneratorFactory.getGenerator(conn, tz);
        } else {
        	sqlGen = sqlGeneratorFactory.getGenerator(conn);
        }
    	
        // Binding the generator to this data set lets it resolve columns and joins against it.
        sqlGen.setDataSet(this);
        
        return sqlGen;
    }
    
    public JRQueryDataSet getQueryDataSet() {
        if (queryDS == null) {
            queryDS = (JRQueryDataSet) getDataSourceResolver().createDataSet("jrQueryDataSet");
            queryDS.setQueryLanguage("sql");
            queryDS.setDatasourceId(getDatasourceId());
            SQLGenerator sqlGen;
            try {
                sqlGen = getSqlGenerator(queryDS.getJdbcConnection());
            } catch (SQLException ex) {
                throw new IllegalArgumentException("exception getting SQL generator", ex);
            }
            // get field name mapping to make the sql query
            final Map<String, ColumnInfo> aliasMap = sqlGen.getAliasMapping(getResultSetColumnList());
            
            // set mapper for for applying mapping of field names generated for SQL query
            // back to field aliases
            // below is evaluated later at query execution time
            queryDS.setJRFieldMapper(new JRQueryDataSet.JRFieldMapper() {
                // Runs at query execution time and ignores its argument, building one report field
                // per alias in the alias map's iteration order, each renamed to its alias.
                public List<JRField> getJRFieldList(List<ColumnInfo> fieldList) {
                    List<JRField>jrFieldList = new ArrayList<JRField>();
                    // map columns in order of alias mapping
                    for (String alias: aliasMap.keySet()) {
                        // The cast assumes every column converts to a JRDesignField.
                        JRDesignField f = (JRDesignField)aliasMap.get(alias).toJRField();
                        f.setName(alias);
                        jrFieldList.add(f);
                    }
                    return jrFieldList;
                }
            });
            queryDS.setFieldList(getResultSetColumnList());
            queryDS.setParameterValues(getParameterValues());
            queryDS.setMaxRows(getMaxRows());

            //build and set table aliases
            sqlGen.setTableAliasesMap(sqlGen.createTableAliasesMapping(this));
            // Only a Boolean TRUE parameter keeps identifier case as written; a missing value or
            // any other value lets the generator choose a default case.
            if (Boolean.TRUE.equals(getParameterValues().get("LEAVE_ORIGINAL_CASE_FOR_IDS")) == false){
            	sqlGen.determineDefaultCaseForIds();
            }
            // actually create the sql 
            String sql = sqlGen.getSQL(aliasMap);
            
            if (log.isDebugEnabled()) {
                log.debug("running sql query: " + sql);
            }

            // Table aliases and identifier case are set before the SQL is generated, since
            // generation depends on both.
            queryDS.setQuery(sql);
        }
        return queryDS;
    }
    
    /**
     * Because the key is the generated SQL, asking for it builds the whole query data set on first
     * use.
     */
    public String getDatasetKey() {
    	return this.getQueryDataSet().getQuery();
    }
    
    @Override
    public DataSetIterator getIterator() {
        return getQueryDataSet().getIterator();
    }

	/**
	 * Own alias plus joined data sets' aliases and table-ref aliases. Duplicates collapse and null
	 * lists are skipped.
	 */
	public Collection<String> getTableAliases() {
		// Collects into a set so repeated aliases appear once.
		Set<String> tableAliases = new HashSet<String>();
		tableAliases.add(getAlias());


		List<GenericDataSet> joinedDataSetList = getJoinedDataSetList();
		List<TableRef> tableRefList = getTableRefList();
		if(null != joinedDataSetList){
			for(GenericDataSet joinedDataSet : joinedDataSetList)
			{
				tableAliases.add(joinedDataSet.getAlias());
			}
		}
		
		if(null != tableRefList){
			for(TableRef tableRef : tableRefList){
				tableAliases.add(tableRef.getTableAlias());
			}
		}
		
		return tableAliases;
	}
    /* (non-Javadoc)
	 * @see com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet#getDataSetType()
	 */
	@Override
	public String getDataSetType() {
		return null;
	}

	public SQLGeneratorFactory getSqlGeneratorFactory() {
		return sqlGeneratorFactory;
	}

	public void setSqlGeneratorFactory(SQLGeneratorFactory sqlGeneratorFactory) {
		this.sqlGeneratorFactory = sqlGeneratorFactory;
	}

	public void setConfiguration(ConfigurationObject configuration) {
		this.configuration = configuration;
	}
}
