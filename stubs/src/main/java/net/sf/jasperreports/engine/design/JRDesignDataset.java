package net.sf.jasperreports.engine.design;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;

/** Stand-in for the report engine's JRDesignDataset (the report engine is not part of this program): only the members this code calls. */
public class JRDesignDataset implements JRDataset {

	private final boolean mainDataset;
	private JRQuery query;
	private final List<JRField> fields = new ArrayList<JRField>();
	private final List<JRParameter> parameters = new ArrayList<JRParameter>();
	private final JRPropertiesMap propertiesMap = new JRPropertiesMap();

	public JRDesignDataset(boolean isMain) {
		this.mainDataset = isMain;
	}

	public JRQuery getQuery() {
		return query;
	}

	public void setQuery(JRDesignQuery query) {
		this.query = query;
	}

	/** A second field with the same name is refused, as the engine does. */
	public void addField(JRField field) throws JRException {
		for (JRField f : fields) {
			if (f.getName().equals(field.getName())) {
				throw new JRException("Duplicate declaration of field : " + field.getName());
			}
		}
		fields.add(field);
	}

	public JRField[] getFields() {
		return fields.toArray(new JRField[fields.size()]);
	}

	/** A second parameter with the same name is refused, as the engine does. */
	public void addParameter(JRParameter parameter) throws JRException {
		for (JRParameter p : parameters) {
			if (p.getName().equals(parameter.getName())) {
				throw new JRException("Duplicate declaration of parameter : " + parameter.getName());
			}
		}
		parameters.add(parameter);
	}

	public JRParameter[] getParameters() {
		return parameters.toArray(new JRParameter[parameters.size()]);
	}

	public JRPropertiesMap getPropertiesMap() {
		return propertiesMap;
	}
}
