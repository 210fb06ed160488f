package net.sf.jasperreports.engine.analytics.data;

/** Stand-in for the report engine's StandardAxisLevel (the engine is not part of this program): only the members this code calls. */
public class StandardAxisLevel implements AxisLevel {

	private Axis axis;
	private Type type = Type.LEVEL;
	private String name;
	private String label;
	private Class<?> valueType;
	private int depth;

	public Axis getAxis() {
		return axis;
	}

	public void setAxis(Axis axis) {
		this.axis = axis;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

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

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}
}
