package net.sf.jasperreports.engine.query;

/** Stand-in for the report engine's AbstractQueryExecuterFactory (the report engine is not part of this program): a base type only. */
public abstract class AbstractQueryExecuterFactory implements QueryExecuterFactory {
}
