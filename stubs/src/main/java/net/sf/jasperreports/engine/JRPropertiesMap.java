package net.sf.jasperreports.engine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the report engine's JRPropertiesMap (the report engine is not part of this program): only the members this code calls. */
public class JRPropertiesMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public boolean containsProperty(String name) {
		return properties.containsKey(name);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String[] getPropertyNames() {
		return properties.keySet().toArray(new String[properties.size()]);
	}
}
