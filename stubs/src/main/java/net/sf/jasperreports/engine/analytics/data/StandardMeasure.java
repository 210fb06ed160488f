package net.sf.jasperreports.engine.analytics.data;

/** Stand-in for the report engine's StandardMeasure (the engine is not part of this program): only the members this code calls. */
public class StandardMeasure implements Measure {

	private String name;
	private String label;
	private Class<?> valueType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Class<?> getValueType() {
		return valueType;
	}

	public void setValueType(Class<?> valueType) {
		this.valueType = valueType;
	}
}
