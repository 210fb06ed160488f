package net.sf.jasperreports.engine.design;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPropertiesMap;

/** Stand-in for the report engine's JRDesignField (the report engine is not part of this program): only the members this code calls. */
public class JRDesignField implements JRField, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String valueClassName = String.class.getName();
	private final JRPropertiesMap propertiesMap = new JRPropertiesMap();

	public String getName() {
		return name;
	}

	/**
	 * Setters here only store the value; the engine's design field also fires a property change
	 * event.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Class<?> getValueClass() {
		try {
			return valueClassName == null ? null : Class.forName(valueClassName);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("field " + name + ": no class " + valueClassName, e);
		}
	}

	public String getValueClassName() {
		return valueClassName;
	}

	public void setValueClassName(String valueClassName) {
		this.valueClassName = valueClassName;
	}

	public JRPropertiesMap getPropertiesMap() {
		return propertiesMap;
	}
}
