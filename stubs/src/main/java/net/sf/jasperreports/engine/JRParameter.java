package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRParameter (the report engine is not part of this program): only the members this code calls. */
public interface JRParameter {

	String REPORT_PARAMETERS_MAP = "REPORT_PARAMETERS_MAP";
	String REPORT_CONTEXT = "REPORT_CONTEXT";
	String REPORT_CONNECTION = "REPORT_CONNECTION";
	String REPORT_DATA_SOURCE = "REPORT_DATA_SOURCE";

	String getName();

	Class<?> getValueClass();

	String getValueClassName();

	boolean isSystemDefined();

	JRExpression getDefaultValueExpression();
}
