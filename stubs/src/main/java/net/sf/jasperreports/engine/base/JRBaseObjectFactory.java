package net.sf.jasperreports.engine.base;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRQuery;

/** Stand-in for the report engine's JRBaseObjectFactory (the report engine is not part of this program): makes read-only
 * copies of design objects, only the members this code calls. */
public class JRBaseObjectFactory {

	public JRBaseObjectFactory(JRDefaultStyleProvider defaultStyleProvider) {
	}

	public JRBaseQuery getQuery(JRQuery query) {
		return query == null ? null : new JRBaseQuery(query, this);
	}

	public JRBaseDataset getDataset(JRDataset dataset) {
		return dataset == null ? null : new JRBaseDataset(dataset, this);
	}
}
