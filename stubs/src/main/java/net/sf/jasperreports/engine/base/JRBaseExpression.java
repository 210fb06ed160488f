package net.sf.jasperreports.engine.base;

import java.io.Serializable;

/** Stand-in for the report engine's JRBaseExpression (the report engine is not part of this program): only the members this code uses. */
public class JRBaseExpression implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String valueClassName;

	protected JRBaseExpression() {
	}

	public String getValueClassName() {
		return valueClassName;
	}
}
