package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.commons.semantic.metaapi.MetaLazyLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;

/**
 * A database table whose columns are read from the database when load() is called.
 */
public class JdbcMetaTableImpl extends MetaLevelImpl implements MetaLazyLevel {
	private final transient JdbcMetaDataImpl metaData;
	private boolean loaded;

	public JdbcMetaTableImpl(JdbcMetaDataImpl metaData) {
		this.metaData = metaData;
	}

	public JdbcMetaDataImpl getMetaData() {
		return metaData;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void load() {
		metaData.getFactory().fillMetaTable(this);
		loaded = true;
	}
}
