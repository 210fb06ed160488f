package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/** Stand-in for the host server's TibcoDriverManagerImpl (the server is not part of this program): only the members this code calls. */
public class TibcoDriverManagerImpl {

	private static final TibcoDriverManagerImpl INSTANCE = new TibcoDriverManagerImpl();

	public static TibcoDriverManagerImpl getInstance() {
		return INSTANCE;
	}

	/** Opens a connection from the data source; no driver here needs unlocking. */
	public Connection unlockConnection(DataSource dataSource) throws SQLException {
		return dataSource.getConnection();
	}
}
