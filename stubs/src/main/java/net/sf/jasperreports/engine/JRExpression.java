package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRExpression (the report engine is not part of this program): only the members this code calls. */
public interface JRExpression {

	/** The expression's text, as written in a report. */
	String getText();
}
