package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRQuery (the report engine is not part of this program): only the members this code calls. */
public interface JRQuery {

	String getText();

	String getLanguage();
}
