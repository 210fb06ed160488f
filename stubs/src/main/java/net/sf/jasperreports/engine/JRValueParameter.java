package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRValueParameter (the report engine is not part of this program): only the members this code calls. */
public interface JRValueParameter extends JRParameter {

	Object getValue();

	void setValue(Object value);
}
