package net.sf.jasperreports.engine.analytics.data;

/** Stand-in for the report engine's AxisLevel (the engine is not part of this program): only the members this code calls. */
public interface AxisLevel {

	enum Type {
		ROOT, LEVEL
	}

	Axis getAxis();

	Type getType();

	String getName();

	String getLabel();

	Class<?> getValueType();

	int getDepth();
}
