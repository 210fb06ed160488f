package net.sf.jasperreports.engine.design;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;

/** Stand-in for the report engine's JRDesignParameter (the report engine is not part of this program): only the members this code calls. */
public class JRDesignParameter implements JRParameter, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Class<?> valueClass;
	private String valueClassName;
	private boolean systemDefined;
	private JRExpression defaultValueExpression;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This returns only what setValueClass stored, apart from setValueClassName, whereas the
	 * engine derives both from one class name.
	 */
	public Class<?> getValueClass() {
		return valueClass;
	}

	public void setValueClass(Class<?> valueClass) {
		this.valueClass = valueClass;
	}

	public String getValueClassName() {
		return valueClassName;
	}

	public void setValueClassName(String valueClassName) {
		this.valueClassName = valueClassName;
	}

	public boolean isSystemDefined() {
		return systemDefined;
	}

	public JRExpression getDefaultValueExpression() {
		return defaultValueExpression;
	}

	public void setDefaultValueExpression(JRExpression defaultValueExpression) {
		this.defaultValueExpression = defaultValueExpression;
	}
}
