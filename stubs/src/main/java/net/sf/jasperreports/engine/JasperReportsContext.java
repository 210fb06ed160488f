package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JasperReportsContext (the report engine is not part of this program): only the members this code calls. */
public interface JasperReportsContext {

	String getProperty(String key);

	void setProperty(String key, String value);

	java.util.Map<String, String> getProperties();
}
