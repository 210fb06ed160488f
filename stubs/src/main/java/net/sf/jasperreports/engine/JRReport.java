package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRReport (the report engine is not part of this program): only the members this code calls. */
public interface JRReport {

	String getName();

	String getResourceBundle();

	JRQuery getQuery();

	JRField[] getFields();

	JRParameter[] getParameters();

	JRPropertiesMap getPropertiesMap();

	void setProperty(String name, String value);
}
