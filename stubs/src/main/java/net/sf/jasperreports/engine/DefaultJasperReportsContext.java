package net.sf.jasperreports.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the report engine's DefaultJasperReportsContext (the report engine is not part of this program): the engine-wide
 * property store, only the members this code calls. */
public class DefaultJasperReportsContext implements JasperReportsContext {

	private static final DefaultJasperReportsContext INSTANCE = new DefaultJasperReportsContext();

	private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

	public static DefaultJasperReportsContext getInstance() {
		return INSTANCE;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
