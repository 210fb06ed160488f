/*
 * Builds semantic-layer metadata from a JDBC source: it lists a data source's tables as levels
 * under a "root" level, fills a table's columns on demand, derives relations from imported foreign
 * keys, and describes the columns of a derived-table SQL query. Each public entry point opens its
 * own connection through getConnectionFromDataSource and closes it in a finally block. That method
 * asks the engine service for a javax.sql.DataSource and can switch on synonyms on the innermost
 * delegate. The JdbcMetaConfiguration supplies table types, Java type mappings, the column-id
 * escaping regexp and the table patterns compiled by its setter, so it must be set before any
 * metadata call. Colliding column ids get numeric suffixes such as _1 and _2.
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataException;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaRelationImpl;
import com.brirenex.commons.semantic.validate.UniqueIdContraintViolationException;
import com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException;
import com.brirenex.jasperserver.api.JSSecurityException;
import com.brirenex.jasperserver.api.common.virtualdatasourcequery.VirtualDataSourceException;
import com.brirenex.jasperserver.api.engine.common.domain.JdbcMetaConfiguration;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcDataSourceService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.TibcoDriverManagerImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceAcessDeniedException;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;
import com.brirenex.jasperserver.api.metadata.jdbc.SqlAndMetadataEscapingStrategy;
import com.brirenex.jasperserver.api.metadata.jdbc.SqlEscapingFactory;
import com.brirenex.jasperserver.api.metadata.jdbc.SqlEscapingStrategy;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;
import com.brirenex.jasperserver.api.security.validators.Validator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 *
 * Simple JDBC-based MetaData provider through JasperReports DataSource
 */

public class BaseJdbcMetaDataFactoryImpl implements MetaDataFactory {

    /**
     * Column labels read from the result sets of DatabaseMetaData.getSchemas and getCatalogs.
     */
    private final static String TABLE_SCHEM = "TABLE_SCHEM";
    private final static String TABLE_CAT = "TABLE_CAT";
    /**
     * Sent instead of setAutoCommit(false) when a derived-table query runs against a virtual data
     * source.
     */
    private static final String DISABLE_LOCAL_TXN_STATEMENT = "SET disableLocalTxn true";

	protected final static Log log = LogFactory.getLog(BaseJdbcMetaDataFactoryImpl.class);
	private EngineService engineService;
	private ObjectTypeMapper objectTypeMapper;
	private JdbcMetaConfiguration jdbcMetaConfiguration;
	private ProfileAttributesResolver profileAttributesResolver;
	/**
	 * Compiled in setJdbcMetaConfiguration; null means no filtering. Both are applied with find(),
	 * so a match anywhere in a table name counts unless the pattern itself is anchored.
	 */
	private Pattern excludeTablesPattern;
    private Pattern includeTablesPattern;
    /**
     * Both default to true and only affect getColumnsFromJDBCQuery: one caps the probe query at
     * one row, the other keeps it inside a transaction that is rolled back in the finally block.
     */
    private boolean turnOnSetMaxRowsTo1ForDerivedTable = true;
    private boolean turnOffAutoCommitForDerivedTable = true;

    /**
     * Injected through the annotation or the setter below; chooses an escaping strategy per
     * DatabaseMetaData for schema and table names.
     */
    @Resource
    private SqlEscapingFactory sqlEscapingFactory;

    public SqlEscapingFactory getSqlEscapingFactory() {
        return sqlEscapingFactory;
    }

    public void setSqlEscapingFactory(SqlEscapingFactory sqlEscapingFactory) {
        this.sqlEscapingFactory = sqlEscapingFactory;
    }

	/**
	 * A null table name pattern makes DatabaseMetaData.getTables match every table name.
	 */
	@Override
	public MetaData getMetaData(DataSource jsDataSource, Map params){
		
		return this.createJdbcMetaData(
			        jsDataSource, 
			        params,
			        null
		);
	}


    /*
     * Obtains the JDBC data source through the engine service
     */
    protected javax.sql.DataSource getSqlDataSource(DataSource jsDataSource) throws Exception {
        // The cast assumes the engine returns a JdbcDataSourceService for this data source; any
        // other service type raises ClassCastException, which the callers here wrap as
        // MetaDataException.
        JdbcDataSourceService service =
                (JdbcDataSourceService)getEngineService().createDataSourceService((ReportDataSource) jsDataSource);
        return service.getDataSource();
    }

	public EngineService getEngineService() {
		return engineService;
	}

	public void setEngineService(EngineService engineService) {
		this.engineService = engineService;
	}
	
	public ObjectTypeMapper getObjectTypeMapper() {
		return objectTypeMapper;
	}

	public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
		this.objectTypeMapper = objectTypeMapper;
	}

	public boolean getTurnOnSetMaxRowsTo1ForDerivedTable() {
		return turnOnSetMaxRowsTo1ForDerivedTable;
	}

	public void setTurnOnSetMaxRowsTo1ForDerivedTable(boolean turnOnSetMaxRowsTo1ForDerivedTable) {
		this.turnOnSetMaxRowsTo1ForDerivedTable = turnOnSetMaxRowsTo1ForDerivedTable;
	}

	public boolean getTurnOffAutoCommitForDerivedTable() {
		return turnOffAutoCommitForDerivedTable;
	}

	public void setTurnOffAutoCommitForDerivedTable(boolean turnOffAutoCommitForDerivedTable) {
		this.turnOffAutoCommitForDerivedTable = turnOffAutoCommitForDerivedTable;
	}

	public void setProfileAttributesResolver(ProfileAttributesResolver profileAttributesResolver) {
		this.profileAttributesResolver = profileAttributesResolver;
	}

	public JdbcMetaConfiguration getJdbcMetaConfiguration() {
		return jdbcMetaConfiguration;
	}

	/**
	 * sets the configuration and compiles the table include/exclude patterns
	 */
	public void setJdbcMetaConfiguration(JdbcMetaConfiguration jdbcMetaConfiguration) {
		// An invalid regex fails here with PatternSyntaxException, not during table listing. A
		// null pattern string leaves the corresponding compiled field unchanged.
		this.jdbcMetaConfiguration = jdbcMetaConfiguration;
		if( jdbcMetaConfiguration.getExcludeTablesPattern() != null )
		 excludeTablesPattern = Pattern.compile( jdbcMetaConfiguration.getExcludeTablesPattern() );
        if( jdbcMetaConfiguration.getIncludeTablesPattern() != null )
            includeTablesPattern = Pattern.compile( jdbcMetaConfiguration.getIncludeTablesPattern() );
	}

	/**
	 * returns connection for datasource
	 */
    protected Connection getConnectionFromDataSource(DataSource jsDataSource) throws Exception {

        javax.sql.DataSource ds = getSqlDataSource(jsDataSource);
        Connection conn = this.getConnectionFromSqlDataSource(ds);

        // Synonym support works only on connections exposing getInnermostDelegate whose delegate
        // in turn has a public setIncludeSynonyms(boolean).
        if (jdbcMetaConfiguration.isIncludeSynonymsForOracle()){
            if (conn == null) return conn;
            // enable synonyms on the innermost delegate connection via reflection
            try {
                // getMethod throws NoSuchMethodException rather than returning null, so a
                // connection without these methods lands in the first catch and is returned
                // unchanged.
                Method getInnerMostDelegate = conn.getClass().getMethod("getInnermostDelegate", null);
                if (getInnerMostDelegate != null) {
                    getInnerMostDelegate.setAccessible(true);
                    Object delegateConnection = getInnerMostDelegate.invoke(conn, null);
                    Method setIncludeSynonyms = delegateConnection.getClass().getMethod("setIncludeSynonyms",boolean.class);
                    if (setIncludeSynonyms != null) {
                        setIncludeSynonyms.setAccessible(true);
                        setIncludeSynonyms.invoke(delegateConnection,true);
                    }
                }
            } catch (NoSuchMethodException ignored){
                //ignore it. connection doesn't support these methods
            } catch (Exception ex){
                // Other reflective failures are logged at debug level only; the connection is
                // still returned and used without synonyms.
                log.debug("Could not call setIncludeSynonyms method",ex);
            }
        }
        return conn;
    }

	/**
	 * returns connection for the given JDBC data source
	 */
	protected Connection getConnectionFromSqlDataSource (javax.sql.DataSource dataSource) throws SQLException {
        // Connections come from the driver manager singleton's unlockConnection rather than
        // dataSource.getConnection(); subclasses can override this hook.
        return TibcoDriverManagerImpl.getInstance().unlockConnection(dataSource);
	}

	/*
	 * returns columns set for sql query
	 */
	public List getColumnsFromJDBCQuery(DataSource jsDataSource, String querySrc)
            throws UniqueIdContraintViolationException {
		
		// merge profile attributes
		String query = profileAttributesResolver.merge(querySrc, jsDataSource.getURI());
		
		// Declared outside the try so the finally block can close them. rs and stmt may still be
		// null there, in which case close throws and the empty catches swallow it.
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = this.getConnectionFromDataSource(jsDataSource);
			// The probe runs without a commit: virtual data sources get the
			// disable-local-transaction statement, others get autocommit off, and the finally
			// block then calls rollback instead of committing.
			if(getTurnOffAutoCommitForDerivedTable()) {
				if (jsDataSource instanceof VirtualReportDataSource) {
					Statement disableLocalTxnStmt = conn.createStatement();
					try {
						disableLocalTxnStmt.execute(DISABLE_LOCAL_TXN_STATEMENT);
					} finally {
						disableLocalTxnStmt.close();
					}
				} else {
					conn.setAutoCommit(false);
				}
			}
            // Validation happens before any statement is created; a rejection surfaces as an
            // exception handled by the catch blocks below.
            Validator.validateSQL(query, conn);
			stmt = conn.createStatement();
			// Only column metadata is read from the result, never its rows, so one row is enough.
			if(getTurnOnSetMaxRowsTo1ForDerivedTable())
				stmt.setMaxRows(1);
			rs = stmt.executeQuery(query);

			List result = new ArrayList();
			if (rs != null) {
				ResultSetMetaData rsmd = rs.getMetaData();
				// collect unique ids
				Set<String> uniqueColNames = new HashSet<String>();
				Set<String> usedIds = new HashSet<String>();
				// JDBC columns are 1-based, so the loop runs from 1 to getColumnCount inclusive.
				for(int i = 1; i <= rsmd.getColumnCount(); i++){
					Map field = new HashMap();
					// Label versus name matters for aliased columns: for SELECT a AS x the label
					// is x, while some drivers report a as the name.
					String colName = jdbcMetaConfiguration.isUseColumnLabelInDerivedTables() ? rsmd.getColumnLabel(i) : rsmd.getColumnName(i);

                    // Two columns with the same name or label, e.g. SELECT a, a, abort the whole
                    // call; the generic catch rethrows this exception unwrapped.
                    if (uniqueColNames.contains(colName)){
                        throw new UniqueIdContraintViolationException("", colName);
                    }
                    else uniqueColNames.add(colName);

					String colId = colName;
				// replace characters matched by the escaping regexp in the column id
					String columnNameRegex = jdbcMetaConfiguration.getColumnNameEscapingRegexp();
					// The configured regexp is embedded inside a character class to test for any
					// occurrence, then used whole in replaceAll. With a value of \W, for example,
					// the test pattern is .*[\W].* and 'Order Date' becomes 'Order_Date'.
					Pattern mp = Pattern.compile(".*[" + columnNameRegex + "].*");

					Matcher m = mp.matcher(colName);
					if (m.matches())
						colId = colName.replaceAll(columnNameRegex, "_");
					// Ids that collide after replacement get a numeric suffix: with \W as the
					// regexp, 'a b' becomes a_b, a later 'a_b' becomes a_b_1, and a third gets
					// a_b_2.
					int l = 1;
					String baseId = colId;
					while (usedIds.contains(colId)) {

						colId = baseId + "_" + l++;
					}
					usedIds.add(colId);

					// Both the vendor type name and the java.sql.Types code are passed so the
					// configuration can map vendor-specific types.
					int typeCode = rsmd.getColumnType(i);
					String typeName = rsmd.getColumnTypeName(i);

					setFieldProperties(typeName, field, colName, colId, typeCode);

					result.add(field);
				}
			}
			return result;
		} catch (JSSecurityException ex) {
			// Security exceptions pass through unwrapped instead of becoming MetaDataException.
			throw ex;
        } catch(Exception ex){
            if (ex instanceof UniqueIdContraintViolationException) throw (UniqueIdContraintViolationException)ex;
			String mess = "";
			// Only SQL failures get the query echoed in the message and error descriptor; for
			// other exceptions the prefix stays empty.
			if (ex instanceof SQLException) {
				mess = "Cannot execute JDBC Query: \"" + query + "\".\n";
			}
			log.error(mess, ex);
			throw new MetaDataException(mess + ex.getMessage(), ex,
					new ErrorDescriptor().setMessage(mess).addProperties(
							new ClientProperty("query", query)));
		} finally {
			// Cleanup is skipped when no connection was obtained; rollback runs only when
			// autocommit handling was enabled above.
			if (conn != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
				try {
					stmt.close();
				} catch (Exception ex) {
				}
				if(getTurnOffAutoCommitForDerivedTable()){
					try {
						conn.rollback();
					} catch (Exception ex) {
					}
				}
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Writes three map entries: the database column name, the generated id, and the mapped Java
	 * type name, or ObjectType.NOT_SUPPORTED when the configuration has no mapping. Subclasses may
	 * override it.
	 */
	protected void setFieldProperties(String typeName, Map field, String colName, String colId, int typeCode) throws SQLException {
        String javaType = jdbcMetaConfiguration.getJavaType(typeName, typeCode);
        field.put("fieldDbName", colName);
        field.put("itemId", colId);
        field.put("type", javaType == null? ObjectType.NOT_SUPPORTED: javaType);
	}

    /*
    * returns vendor properties set which are
    * essential for SQLQueryExecuter.
    */
    @Override
    public Properties getDatasourceProperties(DataSource jsDataSource) {
		// The connection lives only for the property lookup. Access-denied and recovery exceptions
		// are logged and rethrown as they are; everything else is wrapped in MetaDataException.
		Connection conn = null;
		try {
			conn = this.getConnectionFromDataSource(jsDataSource);

			return getDatasourceProperties(conn);
		} catch (JSResourceAcessDeniedException ex) {
			log.error("Access denied when getting database meta info : "
					+ jsDataSource.getURIString(), ex);
			throw ex;
		} catch (JSAwsDataSourceRecoveryException ex) {
			log.error("Aws data source recovery exception when getting database meta info : "
					+ jsDataSource.getURIString(), ex);
			throw ex;
		} catch (Exception ex) {
			// a wrapped recovery exception is rethrown as is
			Throwable t = ExceptionUtils.getRootCause(ex);
			// A recovery exception found as the root cause is rethrown as a new instance carrying
			// the outer message, so callers can still catch it by type.
			if(t != null && t instanceof JSAwsDataSourceRecoveryException) {
				log.error("Aws data source recovery exception when getting database meta info : "
						+ jsDataSource.getURIString(), ex);
				throw new JSAwsDataSourceRecoveryException(ex.getMessage());
			}
			log.error("Cannot get database meta info : "
					+ jsDataSource.getURIString(), ex);
			throw new MetaDataException("Cannot get metadata for "
					+ jsDataSource.getURIString() + ": " + ex.getMessage(), ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
    }

	/**
	 * Does not close the connection; the caller owns it. Catalog and schema lists are added only
	 * when non-empty, as comma-joined strings.
	 */
	public Properties getDatasourceProperties(Connection conn) throws Exception {	

		DatabaseMetaData dbMetaData = conn.getMetaData();
	
		Properties props = new Properties();
		props.setProperty("DSVendor", dbMetaData.getDatabaseProductName());
		props.setProperty("NameQuoteChar", dbMetaData.getIdentifierQuoteString());
		props.setProperty("ValueQuoteChar", "'"); // all databases expect the SQL-92 standard of quoting strings

        Set catalogs = discoverCatalogs(conn);
        if (catalogs != null && !catalogs.isEmpty()){
            props.setProperty("DB_CATALOGS", serializeSet(catalogs));
        }

        Set schemas = discoverSchemas(conn);
        if (schemas != null && !schemas.isEmpty()){
            props.setProperty("DB_SCHEMAS", serializeSet(schemas));
        }

		return props;
	}

    /**
     * Keeps schema names in driver order with the first occurrence of duplicates; SQL errors are
     * logged and rethrown, and the result set is closed either way.
     */
    private Set discoverSchemas(Connection conn) throws SQLException {
        DatabaseMetaData dbMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            Set set = new LinkedHashSet();
            // This property keeps list of schemas available at datasource.
            rs = dbMetaData.getSchemas();
            while (rs.next()) {
                String schema = rs.getString(TABLE_SCHEM);
                set.add(schema);
            }
            return set;
        } catch (SQLException ex) {
            log.error("Cannot get schemas", ex);
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Same collection as discoverSchemas, applied to catalog names.
     */
    private Set discoverCatalogs(Connection conn) throws SQLException {
        DatabaseMetaData dbMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            Set set = new LinkedHashSet();
            // This property keeps list of catalogs available at datasource.
            rs = dbMetaData.getCatalogs();
            while (rs.next()) {
                String catalog = rs.getString(TABLE_CAT);
                set.add(catalog);
            }
            return set;
        } catch (SQLException ex) {
            log.error("Cannot get catalogs", ex);
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Joins elements with commas and no padding: a set holding A and B gives 'A,B'. Each element
     * is cast to String, so a non-String element raises ClassCastException.
     */
    protected String serializeSet(Set set){
        StringBuffer sb = new StringBuffer();
        for(Iterator iter = set.iterator(); iter.hasNext(); ){
            sb.append((String)iter.next());
            if (iter.hasNext())sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Returns a two-level tree: a 'root' level with one empty sub-level per schema, whose id is
     * the schema name; no tables are listed.
     */
    protected MetaData buildSchemasOnlyMetadata(Connection conn) throws SQLException {
        MetaDataImpl result = new MetaDataImpl();
        MetaLevelImpl root = new MetaLevelImpl();
        root.setId("root");
        result.setRootLevel(root);

        List<MetaLevel> schemas = new ArrayList<MetaLevel>();
        root.setSubLevels(schemas);
        ResultSet schemasResultSet = conn.getMetaData().getSchemas();
        try {
            while(schemasResultSet.next()) {
                String schema = schemasResultSet.getString("TABLE_SCHEM");
                MetaLevelImpl metaLevel = new MetaLevelImpl();
                metaLevel.setId(schema);
                schemas.add(metaLevel);
            }
        } finally {
            schemasResultSet.close();
        }

        return result;
    }

	/*
	 * Creates  metadata common for all JDBC-based providers
	 */
	public MetaData createJdbcMetaData(DataSource jsDataSource, Map params, String tableNamePattern)  {
		MetaData data = null;
		Connection conn = null;
		try {
			conn = this.getConnectionFromDataSource(jsDataSource);

            // Modes are checked in order, so ALL_SCHEMAS wins over ALL_TABLES_IN_ONE_SCHEMA. Only
            // Boolean.TRUE selects a mode; a String 'true' does not.
            if (Boolean.TRUE.equals(params.get("ALL_SCHEMAS"))) {
                return buildSchemasOnlyMetadata(conn);
            }

			if(Boolean.TRUE.equals(params.get("ALL_TABLES_IN_ONE_SCHEMA"))) {
				log.debug("Getting ready to collect metadata for all tables");
				long time = System.currentTimeMillis();
				MetaData metaData = collectionOfAllTablesFromAllSchemas(conn, jsDataSource, params, tableNamePattern);
				log.debug("Finished collecting metadata for all tables.  Total time: " + (System.currentTimeMillis() - time));
				return metaData;
			} else {
				// Default mode: an optional catalog and schema from params; null for either leaves
				// that criterion out of the getTables search.
				String schema = (String) params.get("SCHEMA");
				String catalog = (String) params.get("CATALOG");

				List tableTypes = jdbcMetaConfiguration.getTableTypes();
				String[] tt = (String[]) tableTypes.toArray(new String[tableTypes
				                                                               .size()]);

				if (catalog != null)
					conn.setCatalog(catalog);
				DatabaseMetaData dbmd = conn.getMetaData();
                // The schema is escaped before being used as a getTables pattern, and the escaped
                // value is also what each table records as its SCHEMA property.
                if (schema != null) {
                    SqlEscapingStrategy escapingStrategy = getSqlEscapingFactory().getSlqEscapingStrategy(dbmd);
                    schema = escapeSchema(escapingStrategy, dbmd, schema);
                }
				ResultSet rs = null;
				try {
					rs = dbmd.getTables(catalog, schema, tableNamePattern, tt);
					// The base implementation returns null, which buildMetaData treats as no
					// restriction.
					Set<String> subDSTableList = getSubDSTableList(jsDataSource, catalog, schema, tableNamePattern, tt);
					MetaData md = this.buildMetaData(rs, catalog, schema,
							jsDataSource, subDSTableList);

					// Driver capabilities are stored as Boolean properties on the returned
					// metadata.
					Boolean smcqi = new Boolean(dbmd
							.supportsMixedCaseQuotedIdentifiers());
					md.getProperties().put("supportsMixedCaseQuotedIdentifiers",
							smcqi);
                    Boolean supportsFullOuterJoins = new Boolean(dbmd.supportsFullOuterJoins());
                    md.getProperties().put("supportsFullOuterJoins", supportsFullOuterJoins);
					data = md;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ex) {
						}
					}
				}
			}
		} catch(VirtualDataSourceException ex){
			log.error(
					"Cannot get database meta info from virtual data source : "
							+ jsDataSource.getURIString(), ex);
			throw new MetaDataException(ex.getMessage(), ex);
		} catch (Exception ex) {
			log.error("Cannot get database meta info : "
					+ jsDataSource.getURIString(), ex);
			throw new MetaDataException("Cannot get database meta info : "
					+ jsDataSource.getURIString(), ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
		// Reached only from the default branch; the other modes return early, and the finally
		// block still closes the connection.
		return data;
	}

    /**
     * Prefers metadata-specific schema escaping when the strategy offers it, otherwise plain SQL
     * escaping.
     */
    private String escapeSchema(SqlEscapingStrategy escapingStrategy, DatabaseMetaData dbmd, String schema) {
        return
                escapingStrategy instanceof SqlAndMetadataEscapingStrategy
                ? ((SqlAndMetadataEscapingStrategy)escapingStrategy).schemaNameEscape(dbmd, schema)
                : escapingStrategy.sqlEscape(dbmd, schema);
    }

    /**
     * Combines tables from an empty-schema query with one query per schema into a single flat
     * list. Because schema is passed as "", no table gets a SCHEMA property.
     */
    protected MetaData collectionOfAllTablesFromAllSchemas(Connection conn, DataSource jsDataSource, Map params, String tableNamePattern) throws SQLException {
        ArrayList<ResultSet> resultSetArrayList = new ArrayList<ResultSet>();
        String catalog = (String) params.get("CATALOG");
        if (catalog != null)
            conn.setCatalog(catalog);
        DatabaseMetaData dbmd = conn.getMetaData();
        try {
            // The list is filled in place, so the finally loop closes every result set opened
            // before an exception, even if this assignment never completes.
            resultSetArrayList = getResultSetListFromAllSchemas(resultSetArrayList, conn, params, tableNamePattern);
            MetaData md = buildMetaData(resultSetArrayList, catalog, "", jsDataSource);

            Boolean smcqi = dbmd.supportsMixedCaseQuotedIdentifiers();
            md.getProperties().put("supportsMixedCaseQuotedIdentifiers", smcqi);
            Boolean supportsFullOuterJoins = dbmd.supportsFullOuterJoins();
            md.getProperties().put("supportsFullOuterJoins", supportsFullOuterJoins);

            return md;
        } finally {
            for (ResultSet resultSet : resultSetArrayList) {
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (Exception ex) {}
                }
            }
        }
    }

    protected ArrayList<ResultSet> getResultSetListFromAllSchemas(ArrayList<ResultSet> resultSetArrayList, Connection conn, Map params, String tableNamePattern) throws SQLException {
        DatabaseMetaData dbmd = conn.getMetaData();
        String catalog = (String) params.get("CATALOG");
        List tableTypes = jdbcMetaConfiguration.getTableTypes();
        String[] tt = (String[]) tableTypes.toArray(new String[tableTypes
                .size()]);
        // An empty-string schema asks the driver for tables without a schema. This result set is
        // copied into a cached row set and closed at once, so only the copy is kept.
        ResultSet allResultSet = dbmd.getTables(catalog, "", tableNamePattern, tt);
        try {
            setResultSetList(resultSetArrayList, allResultSet);
        } finally {
            allResultSet.close();
        }
        ResultSet schemasResultSet = conn.getMetaData().getSchemas();
        try {
            while(schemasResultSet.next()) {
                String schema = schemasResultSet.getString("TABLE_SCHEM");
                // Null schema names are skipped; every other schema adds one open result set that
                // the caller must close.
                if(schema != null) {
                    SqlEscapingStrategy escapingStrategy = getSqlEscapingFactory().getSlqEscapingStrategy(dbmd);
                    schema = escapeSchema(escapingStrategy, dbmd, schema);
                    resultSetArrayList.add(dbmd.getTables(catalog, schema, tableNamePattern, tt));
                }
            }
            return resultSetArrayList;
        } finally {
            schemasResultSet.close();
        }
    }


    /**
     * populate copies all rows and leaves the cursor before the first one; isBeforeFirst is false
     * for an empty result, so empty results are not added.
     */
    protected void setResultSetList(List<ResultSet> resultSetList, ResultSet allResultSet) throws SQLException {
        CachedRowSet cachedRowSet = getCachedRowSet();
        cachedRowSet.populate(allResultSet);
        if (cachedRowSet.isBeforeFirst()) {
            resultSetList.add(cachedRowSet);
        }
    }

    /**
	 * Override to provide table set for sub-datasource (e.g provide enterprise metadata)
	 */

	public Set<String> getSubDSTableList(DataSource jsDataSource,
			String catalog, String schemaPattern, String tableNamePattern,
			String[] types) throws SQLException{
		// Returning null or an empty set means no table is filtered out by this list.
		return null;
	}

	/*
	 * Default meta data building strategy for JDBC-based providers. Override
	 * if behavior differs
	 */
	protected MetaData buildMetaData(ResultSet tablesRS, String catalog,
			String schema, DataSource ds, Set<String> subDSTableList) throws SQLException {
		JdbcMetaDataImpl md = new JdbcMetaDataImpl(this, ds);
		MetaLevelImpl root = new MetaLevelImpl();
		root.setId("root");
		md.setRootLevel(root);
		List tables = new ArrayList();
		root.setSubLevels(tables);
		while (tablesRS.next()) {
			String tableName = tablesRS.getString("TABLE_NAME");
			
			if (tableName != null && tableName.length() > 0
					&& (excludeTablesPattern == null
					|| !excludeTablesPattern.matcher(tableName).find())
					&& (includeTablesPattern == null
					|| includeTablesPattern.matcher(tableName).find())
					&& (subDSTableList == null || subDSTableList.size() == 0 || subDSTableList.contains(tableName))) {
				// Each level carries the catalog and schema used here; fillMetaTable and
				// buildRelations read them back as CATALOG and SCHEMA. The id keeps the raw name,
				// and the label swaps dots, so 'HR.EMP' is labelled 'HR_EMP'.
				JdbcMetaTableImpl tableLevel = new JdbcMetaTableImpl(md);
				tableLevel.setId(tableName);
				tableLevel.setLabel(tableName.replaceAll("\\.", "_"));
				tableLevel.setParentLevel(root);
				if (catalog != null && catalog.length() > 0)
					tableLevel.addProperty("CATALOG", catalog);
				if (schema != null && schema.length() > 0)
					tableLevel.addProperty("SCHEMA", schema);

				tables.add(tableLevel);
				md.addMetaEntityToMap(tableLevel);
			}
		}
		return md;

	}

	/**
	 * Uses the same filters as the other overload, except for the sub-data-source list, across
	 * several result sets. A name returned by more than one result set gets one level per
	 * occurrence.
	 */
	protected MetaData buildMetaData(ArrayList<ResultSet> tablesRSList, String catalog, String schema, DataSource ds) throws SQLException {
		JdbcMetaDataImpl md = new JdbcMetaDataImpl(this, ds);
		MetaLevelImpl root = new MetaLevelImpl();
		root.setId("root");
		md.setRootLevel(root);
		List tables = new ArrayList();
		root.setSubLevels(tables);
		for (ResultSet tablesRS : tablesRSList) {
			while (tablesRS.next()) {
				String tableName = tablesRS.getString("TABLE_NAME");

				if (tableName != null && tableName.length() > 0
						&& (excludeTablesPattern == null
						|| !excludeTablesPattern.matcher(tableName).find())
						&& (includeTablesPattern == null
						|| includeTablesPattern.matcher(tableName).find())) {
					JdbcMetaTableImpl tableLevel = new JdbcMetaTableImpl(md);
					tableLevel.setId(tableName);
					tableLevel.setLabel(tableName.replaceAll("\\.", "_"));
					tableLevel.setParentLevel(root);
					if (catalog != null && catalog.length() > 0)
						tableLevel.addProperty("CATALOG", catalog);
					if (schema != null && schema.length() > 0)
						tableLevel.addProperty("SCHEMA", schema);

					tables.add(tableLevel);
					md.addMetaEntityToMap(tableLevel);
				}
			}
		}
		return md;
	}

	/**
	 * Loads one table's columns from getColumns. The new item list is attached before connecting,
	 * so after a failure the table keeps an empty or partly filled list.
	 */
	protected void fillMetaTable(JdbcMetaTableImpl table) {
		JdbcMetaDataImpl md = table.getMetaData();
		DataSource dataSource = md.getDataSource();
		String catalog = null, schema = null;
		if (table.getProperties() != null){	
			catalog = (String) table.getProperties().get("CATALOG");
			schema = (String) table.getProperties().get("SCHEMA");
		}
		String tableName = table.getId();
		
		// tableName stays the level id used to build column ids, while origTableName becomes the
		// escaped name used for the getColumns lookup and the TABLE_NAME check.
		String origTableName = table.getId();
		List columnItems = new ArrayList();
		table.setItems(columnItems);

		Connection conn = null;
		try {
			conn = this.getConnectionFromDataSource(dataSource);
			DatabaseMetaData dbmd = conn.getMetaData();

			SqlEscapingStrategy escapingStrategy = getSqlEscapingFactory().getSlqEscapingStrategy(dbmd);

			origTableName = getSqlEscapedTableName(schema, origTableName, dbmd, escapingStrategy);

			ResultSet rs = null;

			try {
				// The table name argument is a JDBC pattern, so wildcard characters such as _ can
				// match other tables; the TABLE_NAME check below drops their rows.
				rs = dbmd.getColumns(catalog, schema, origTableName, null);

				while (rs.next()) {
					MetaItemImpl column = new MetaItemImpl();
					String colName = rs.getString("COLUMN_NAME");

					// skip columns that belong to a different table
					String columnTableName = rs.getString("TABLE_NAME");
					// A row is kept when TABLE_NAME is null or equals the lookup name, either raw
					// or after escaping.
					if (columnTableName != null
							&& !origTableName.equals(columnTableName)
							&& !origTableName.equals(escapingStrategy.sqlEscape(dbmd, columnTableName))
                            ) {
						continue;
					}
                        
					String colId = colName;

				// replace characters matched by the escaping regexp in the column id
					String columnNameRegex = jdbcMetaConfiguration.getColumnNameEscapingRegexp();
					Pattern mp = Pattern.compile(".*[" + columnNameRegex + "].*");

					Matcher m = mp.matcher(colName);
					if (m.matches())
						colId = colName.replaceAll(columnNameRegex, "_");
					// Ids starting with a digit get an underscore prefix: a column '1st' gets id
					// '_1st'.
					if(colId != null && colId.length() >= 1) {
						if (Character.isDigit(colId.charAt(0)))		
						colId = "_" + colId;
					}
					// Uniqueness is checked across the whole metadata map using 'table.column'
					// ids. If EMP.a_b is taken, the column becomes EMP.a_b_1 and its itemId is
					// a_b_1.
					String colFullId = tableName + "." + colId;
					int l = 1;
					String baseId = colId;
					while (md.getEntityById(colFullId) != null) {
						colId = baseId + "_" + l++;
						colFullId = tableName + "." + colId;
					}
					setColumnParameters(table, rs, column, colName, colId,
							colFullId);
					columnItems.add(column);
					md.addMetaEntityToMap(column);
				}
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
			log.error("Cannot get database meta info : "
					+ dataSource.getURIString(), ex);
			throw new MetaDataException("Cannot get database meta info : "
					+ dataSource.getURIString(), ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}

	}

	private void setColumnParameters(JdbcMetaTableImpl table, ResultSet rs,
			MetaItemImpl column, String colName, String colId, String colFullId)
			throws SQLException {
		// The id is the table-qualified colFullId; the label is the raw name with dots replaced,
		// so 'x.y' is labelled 'x_y'.
		column.setId(colFullId);
		column.setLabel(colName.replaceAll("\\.", "_"));
		column.addProperty("fieldDbName", colName);
		column.addProperty("itemId", colId);
		int typeCode = rs.getInt("DATA_TYPE");
		String dbVendorType = rs.getString("TYPE_NAME");
		String javaType = this.jdbcMetaConfiguration.getJavaType(dbVendorType,
				typeCode);
		String jdbcType = this.jdbcMetaConfiguration.getJdbcTypeName(typeCode);
		ObjectType objectType;
		// When a Java type is mapped, JdbcType falls back to the vendor type name if the code has
		// no JDBC name or that name has no Java mapping. When no Java type is mapped, the column
		// is NOT_SUPPORTED and JdbcType keeps the code's name, possibly null.
		if (javaType != null) {
			// use vendor databaseType if no jdbc type was mapped
			if (jdbcType == null
					|| this.jdbcMetaConfiguration.getJdbc2JavaTypeMapping()
							.get(jdbcType) == null)
				jdbcType = dbVendorType;
			objectType = objectTypeMapper.getObjectType(javaType);
		} else
			objectType = ObjectType.NOT_SUPPORTED;

		column.setType(objectType);
		column.setParentLevel(table);
		column.addProperty("JdbcType", jdbcType);
		// JavaType is recorded only when the configuration maps one.
		if (javaType != null) {
			column.addProperty("JavaType", javaType);
		}
	}

	/**
	 * Produces the name passed to getColumns and compared with TABLE_NAME in fillMetaTable.
	 */
	protected String getSqlEscapedTableName(String schema, String origTableName, DatabaseMetaData dbmd, SqlEscapingStrategy escapingStrategy) {
		// with a schema, a name listed as "schema.table" has that prefix cut off; a plain name is kept
		if (schema != null) {
			if (escapingStrategy instanceof SqlAndMetadataEscapingStrategy) {
				// When the escaped result starts with the schema name and a dot, the substring
				// drops them. For example, schema "HR" and an escaped result "HR.EMP" give "EMP",
				// while "EMP" stays "EMP". The non-metadata strategy below does the same.
				origTableName = ((SqlAndMetadataEscapingStrategy) escapingStrategy).schemaNameEscape(dbmd, origTableName);
				if (origTableName.startsWith(schema + "."))
					origTableName = origTableName.substring(schema.length() + 1);
				origTableName = escapingStrategy.sqlEscape(dbmd,
						((SqlAndMetadataEscapingStrategy) escapingStrategy).schemaNameUnEscape(dbmd, origTableName));
			} else {
				origTableName = escapingStrategy.sqlEscape(dbmd, origTableName);
				if (origTableName.startsWith(schema + "."))
					origTableName = origTableName.substring(schema.length() + 1);
			}
		} else {
			// Without a schema the name is only escaped; no prefix is removed.
			origTableName = escapingStrategy.sqlEscape(dbmd, origTableName);
		}
		return origTableName;
	}

	/**
	 * Key for the table map in buildRelations. Equality and hash use only the composed
	 * 'catalog:schema.table' string, where null parts appear as the text null: (null, null, EMP)
	 * equals another all-null key but not one with schema HR.
	 */
	private class TableId{
		final String catalog;
		final String schema;
		final String tableName;
		final String id;
		public TableId(String catalog, String schema, String tableName){
			this.catalog = catalog;
			this.schema = schema;
			this.tableName = tableName;
			id = catalog + ":" + schema + "." + tableName;
		}

		@Override
		public int hashCode(){
			return id.hashCode();
		}
		
		@Override
		public boolean equals(Object obj){
			if (obj instanceof TableId)
				return id.equals(((TableId)obj).id);
			else 
				return false;
		}
		
		@Override
		public String toString(){
			// Omits null parts, so (null, HR, EMP) prints 'HR.EMP'.
			return (catalog != null ? catalog+":" : "") + (schema != null ? schema + "." : "") + tableName;
		}
		
	}
	
	/**
	 * Returns one relation per imported-key column pair whose primary table is also in the list
	 * and whose two columns are found among the tables' items. Items must already be filled, for
	 * example by fillMetaTable, or no columns match.
	 */
	public List buildRelations(List<MetaLevel> tables, JdbcMetaDataImpl metaData){
		DataSource dataSource = metaData.getDataSource();
		
		// prepare table set
		Map<TableId, MetaLevel> tableMap = new HashMap(); 
		for(MetaLevel table : tables){
			String catalog = null, schema = null;
			String tableName = null;
			if (table.getProperties() != null){	
				catalog = (String) table.getProperties().get("CATALOG");
				schema = (String) table.getProperties().get("SCHEMA");
				// A 'table' property, when present, overrides the level id as the database table
				// name.
				tableName = (String) table.getProperties().get("table");
			}
			if (tableName == null)
				tableName = table.getId();
			
			String origTableName = tableName;
			// for some databases schema tables can be listed in format "schema.table". Remove the schema
			// name 
			int k;
			// Cuts only at a dot after the first character: 'HR.EMP' becomes 'EMP', '.EMP' stays,
			// and 'A.B.C' keeps 'B.C'.
			if ((k = origTableName.indexOf(".")) > 0 ) {
				origTableName = origTableName.substring(k + 1);
			}

			tableMap.put(new TableId(catalog, schema, origTableName), table);
		}
		
		
		List ret = new ArrayList();
		Connection conn = null;
		try {
			conn = this.getConnectionFromDataSource(dataSource);
			DatabaseMetaData dbmd = conn.getMetaData();

			ResultSet rs = null;

			for (TableId tid : tableMap.keySet()) {
				MetaLevel table = tableMap.get(tid);
				try {

					// Each table gets its own getImportedKeys call; rs is closed after each table
					// before the next one is queried.
					rs = dbmd.getImportedKeys(tid.catalog, tid.schema, tid.tableName);

					while (rs.next()) {
						// Primary-table catalog and schema are read only when the foreign table's
						// key has them, so the lookup key is built like the map keys. A table
						// listed with a null schema looks up its primary table with a null schema
						// too.
						String pkCat = tid.catalog == null ? null : rs.getString("PKTABLE_CAT");
						String pkSchema = tid.schema == null ? null : rs.getString("PKTABLE_SCHEM");
						String pkTableName = rs.getString("PKTABLE_NAME");
						String pkColName = rs.getString("PKCOLUMN_NAME");
						String fkColName = rs.getString("FKCOLUMN_NAME");
						TableId pkTableId = new TableId(pkCat, pkSchema, pkTableName);
						
						
						// Keys to tables outside the given list are ignored.
						if (tableMap.containsKey(pkTableId)){
							
							MetaLevel pkTable = tableMap.get(pkTableId);
							MetaItem left = findColumnByName(pkTable, pkColName);
							MetaItem right = findColumnByName(table, fkColName);
							if ((left != null) && (right != null)) {
								MetaRelationImpl relation = new MetaRelationImpl(left, right);
								ret.add(relation);
							}
						}
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ex) {
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error("Cannot get database meta info : "
					+ dataSource.getURIString(), ex);
			throw new MetaDataException("Cannot get database meta info : "
					+ dataSource.getURIString(), ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
		
		return ret;
	}

	/**
	 * Matches a column by its full id or by its itemId property. Ids from fillMetaTable are
	 * 'table.column', so a plain key column name matches through itemId, and only when escaping,
	 * the digit prefix or suffixing left the id equal to the name.
	 */
	private MetaItem findColumnByName(MetaLevel table, String colName) {
		if (table != null && colName != null && table.getItems() != null) {
			for (Iterator iter = table.getItems().iterator(); iter.hasNext();) {
				MetaItem col = (MetaItem) iter.next();
				if (colName.equals(col.getId()))
					return col;
				if (colName.equals(col.getProperties().get("itemId")))
					return col;
			}
		}
		return null;
	}

    /**
     * Returns a new cached row set from the default RowSetProvider factory on each call;
     * subclasses may override it.
     */
    protected CachedRowSet getCachedRowSet() throws SQLException {
        return RowSetProvider.newFactory().createCachedRowSet();
    }

}
