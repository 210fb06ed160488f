package net.sf.jasperreports.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the report engine's JRPropertiesUtil (the report engine is not part of this program): reads and writes the
 * context's properties, only the members this code calls. */
public class JRPropertiesUtil {

	private final JasperReportsContext context;

	private JRPropertiesUtil(JasperReportsContext context) {
		this.context = context;
	}

	public static JRPropertiesUtil getInstance(JasperReportsContext context) {
		return new JRPropertiesUtil(context);
	}

	public void setProperty(String key, String value) {
		context.setProperty(key, value);
	}

	/** The properties whose names start with the prefix. */
	public List<PropertySuffix> getProperties(String prefix) {
		List<PropertySuffix> list = new ArrayList<PropertySuffix>();
		for (Map.Entry<String, String> e : context.getProperties().entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				list.add(new PropertySuffix(e.getValue()));
			}
		}
		return list;
	}

	public static class PropertySuffix {
		private final String value;

		public PropertySuffix(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
