package net.sf.jasperreports.engine.fill;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRValueParameter;

/** Stand-in for the report engine's JRFillParameter (the report engine is not part of this program): a parameter holding its
 * value during a fill, only the members this code calls. */
public class JRFillParameter implements JRValueParameter {

	protected JRParameter parent;
	private Object value;

	protected JRFillParameter(JRParameter parameter, JRFillObjectFactory factory) {
		this.parent = parameter;
	}

	public String getName() {
		return parent.getName();
	}

	public Class<?> getValueClass() {
		return parent.getValueClass();
	}

	public String getValueClassName() {
		return parent.getValueClassName();
	}

	public boolean isSystemDefined() {
		return parent.isSystemDefined();
	}

	public JRExpression getDefaultValueExpression() {
		return parent.getDefaultValueExpression();
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
