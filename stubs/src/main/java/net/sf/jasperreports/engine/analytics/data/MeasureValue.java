package net.sf.jasperreports.engine.analytics.data;

/** Stand-in for the report engine's MeasureValue (the engine is not part of this program): only the members this code calls. */
public interface MeasureValue {

	Measure getMeasure();

	Object getValue();
}
