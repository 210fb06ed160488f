package net.sf.jasperreports.engine.base;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;

/** Stand-in for the report engine's JRBaseParameter (the report engine is not part of this program): only the members this code uses. */
public class JRBaseParameter implements JRParameter, Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected String valueClassName = String.class.getName();
	protected String nestedTypeName;
	protected boolean isSystemDefined;
	protected boolean isForPrompting = true;
	protected JRBaseExpression defaultValueExpression;

	/**
	 * The engine's class can also copy a given parameter through its object factory; here fields
	 * keep their defaults unless a subclass sets them.
	 */
	protected JRBaseParameter() {
	}

	public String getName() {
		return name;
	}

	public Class<?> getValueClass() {
		try {
			return valueClassName == null ? null : Class.forName(valueClassName);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("parameter " + name + ": no class " + valueClassName, e);
		}
	}

	public String getValueClassName() {
		return valueClassName;
	}

	public boolean isSystemDefined() {
		return isSystemDefined;
	}

	public JRExpression getDefaultValueExpression() {
		return defaultValueExpression;
	}
}
