package net.sf.jasperreports.engine.base;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;

/** Stand-in for the report engine's JRBaseDataset (the report engine is not part of this program): a read-only dataset copy. */
public class JRBaseDataset implements JRDataset, Serializable {

	private static final long serialVersionUID = 1L;

	protected JRQuery query;
	protected JRField[] fields;
	protected JRParameter[] parameters;
	protected JRPropertiesMap propertiesMap;

	protected JRBaseDataset(JRDataset dataset, JRBaseObjectFactory factory) {
		query = factory.getQuery(dataset.getQuery());
		// Unlike JasperReports, which copies each field and parameter through the factory and
		// clones the properties, this stub shares them.
		fields = dataset.getFields() == null ? new JRField[0] : dataset.getFields().clone();
		parameters = dataset.getParameters() == null ? new JRParameter[0] : dataset.getParameters().clone();
		propertiesMap = dataset.getPropertiesMap();
	}

	public JRQuery getQuery() {
		return query;
	}

	public JRField[] getFields() {
		return fields;
	}

	public JRParameter[] getParameters() {
		return parameters;
	}

	public JRPropertiesMap getPropertiesMap() {
		return propertiesMap;
	}
}
