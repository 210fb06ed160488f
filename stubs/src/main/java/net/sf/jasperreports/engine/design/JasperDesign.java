package net.sf.jasperreports.engine.design;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRReport;

/** Stand-in for the report engine's JasperDesign (the report engine is not part of this program):
 * a report design with name, resource bundle and properties; its query, fields and parameters are
 * those of its main dataset. Only the members this code calls. */
public class JasperDesign implements JRReport {

	private String name;
	private String resourceBundle;
	private final JRDesignDataset mainDataset = new JRDesignDataset(true);
	private final JRPropertiesMap propertiesMap = new JRPropertiesMap();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResourceBundle() {
		return resourceBundle;
	}

	public void setResourceBundle(String resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public JRQuery getQuery() {
		return mainDataset.getQuery();
	}

	public void setQuery(JRDesignQuery query) {
		mainDataset.setQuery(query);
	}

	public void addField(JRField field) throws JRException {
		mainDataset.addField(field);
	}

	public JRField[] getFields() {
		return mainDataset.getFields();
	}

	public void addParameter(JRParameter parameter) throws JRException {
		mainDataset.addParameter(parameter);
	}

	public JRParameter[] getParameters() {
		return mainDataset.getParameters();
	}

	public JRPropertiesMap getPropertiesMap() {
		return propertiesMap;
	}

	public void setProperty(String name, String value) {
		propertiesMap.setProperty(name, value);
	}
}
