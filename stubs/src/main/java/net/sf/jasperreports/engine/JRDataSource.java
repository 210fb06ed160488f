package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRDataSource (the report engine is not part of this program): only the members this code calls. */
public interface JRDataSource {

	boolean next() throws JRException;

	Object getFieldValue(JRField jrField) throws JRException;
}
