package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRField (the report engine is not part of this program): only the members this code calls. */
public interface JRField {

	String getName();

	String getDescription();

	void setDescription(String description);

	Class<?> getValueClass();

	String getValueClassName();

	JRPropertiesMap getPropertiesMap();
}
