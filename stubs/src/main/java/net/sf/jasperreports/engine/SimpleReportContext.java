package net.sf.jasperreports.engine;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the report engine's SimpleReportContext (the report engine is not part of this program): only the members this code calls. */
public class SimpleReportContext {

	private final Map<String, Object> parameterValues = new HashMap<String, Object>();

	public Object getParameterValue(String name) {
		return parameterValues.get(name);
	}

	public void setParameterValue(String name, Object value) {
		parameterValues.put(name, value);
	}
}
