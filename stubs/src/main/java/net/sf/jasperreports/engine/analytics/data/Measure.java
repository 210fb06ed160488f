package net.sf.jasperreports.engine.analytics.data;

/** Stand-in for the report engine's Measure (the engine is not part of this program): only the members this code calls. */
public interface Measure {

	String getName();

	String getLabel();

	Class<?> getValueType();
}
