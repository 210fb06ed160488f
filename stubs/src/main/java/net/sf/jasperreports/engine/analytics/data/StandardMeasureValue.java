package net.sf.jasperreports.engine.analytics.data;

/** Stand-in for the report engine's StandardMeasureValue (the engine is not part of this program): only the members this code calls. */
public class StandardMeasureValue implements MeasureValue {

	private Measure measure;
	private Object value;

	public Measure getMeasure() {
		return measure;
	}

	public void setMeasure(Measure measure) {
		this.measure = measure;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
