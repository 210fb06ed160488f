package com.brirenex.commons.semantic.dsimpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.TimeZone;

/**
 * Gives the SQL generator for the database behind a connection.
 */
public interface SQLGeneratorFactory {
    SQLGenerator getGenerator(Connection conn) throws SQLException;
    SQLGenerator getGenerator(Connection conn, TimeZone tz) throws SQLException;
}
