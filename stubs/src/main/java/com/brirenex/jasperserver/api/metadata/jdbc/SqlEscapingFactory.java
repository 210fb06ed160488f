package com.brirenex.jasperserver.api.metadata.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host server's SqlEscapingFactory (the server is not part of this program): only the members this code calls. */
public class SqlEscapingFactory {

	/** Database product name (lower case, as the driver reports it) to its strategy. */
	private Map<String, SqlEscapingStrategy> strategies = new HashMap<String, SqlEscapingStrategy>();
	private SqlEscapingStrategy defaultStrategy = new SqlEscapingStrategy() {
		public String sqlEscape(DatabaseMetaData databaseMetaData, String sql) {
			return sql;
		}
	};

	public void setStrategies(Map<String, SqlEscapingStrategy> strategies) {
		this.strategies = new HashMap<String, SqlEscapingStrategy>();
		for (Map.Entry<String, SqlEscapingStrategy> e : strategies.entrySet()) {
			this.strategies.put(e.getKey().toLowerCase(), e.getValue());
		}
	}

	public void setDefaultStrategy(SqlEscapingStrategy defaultStrategy) {
		this.defaultStrategy = defaultStrategy;
	}

	/** The strategy for the database of the metadata, or the default one. */
	public SqlEscapingStrategy getSlqEscapingStrategy(DatabaseMetaData databaseMetaData) {
		try {
			SqlEscapingStrategy s = strategies.get(databaseMetaData.getDatabaseProductName().toLowerCase());
			return s != null ? s : defaultStrategy;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
