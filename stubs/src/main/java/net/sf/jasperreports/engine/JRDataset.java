package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRDataset (the report engine is not part of this program): only the members this code calls. */
public interface JRDataset {

	JRQuery getQuery();

	JRField[] getFields();

	JRParameter[] getParameters();

	JRPropertiesMap getPropertiesMap();
}
