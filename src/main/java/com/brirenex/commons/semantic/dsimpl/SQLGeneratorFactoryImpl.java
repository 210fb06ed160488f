/*
 * Chooses an SQL generator for a JDBC connection by the database product name, matched
 * case-insensitively, and falls back to the entry under "default". Each call returns a clone that
 * holds a dialect built from that connection, so the registered generators themselves are never
 * handed out or changed. setGeneratorMap must be called before getGenerator.
 */
package com.brirenex.commons.semantic.dsimpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class SQLGeneratorFactoryImpl implements SQLGeneratorFactory{
    /**
     * This key is lowercase because setGeneratorMap lowercases every key, so an entry registered
     * as "Default" still matches.
     */
    private static final Object DEFAULT = "default";
	private Map<String, SQLGenerator> generatorMap;

	public Map<String, SQLGenerator> getGeneratorMap() {
		return generatorMap;
	}

	/**
	 * Copies the entries into a new map with lowercased keys. Two keys that differ only in case
	 * keep whichever one the iteration visits last.
	 */
	public void setGeneratorMap(Map<String, SQLGenerator> generatorMap) {
		this.generatorMap = new HashMap<String, SQLGenerator>();
		for (Map.Entry<String, SQLGenerator> e : generatorMap.entrySet()) {
			this.generatorMap.put(e.getKey().toLowerCase(), e.getValue());
		}
	}

	public SQLGenerator getGenerator(Connection conn) throws SQLException {
		 Dialect dialect = new Dialect(conn);
		 // For example, a product name of "PostgreSQL" looks up the key "postgresql".
		 SQLGenerator gen = generatorMap.get(dialect.getProductName().toLowerCase());
		 if (gen  == null) {
		     gen = generatorMap.get(DEFAULT);
		 }
		 if (gen == null) {
		     throw new IllegalArgumentException("no default SQLGenerator");
		 }
		 // The generator is cloned before setting the dialect, so the shared registered generator
		 // keeps no connection-specific state.
		 gen = gen.clone();
		 gen.setSqlDialect(dialect);
		 return gen;
	}

	/**
	 * The time zone is not used, and the result is the same as from the one-argument form.
	 */
	public SQLGenerator getGenerator(Connection conn, TimeZone tz) throws SQLException {
		return getGenerator(conn);
	}

}
