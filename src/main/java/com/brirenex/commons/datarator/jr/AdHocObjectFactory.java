/*
 * Builds JasperReports base objects with no default style provider. It wraps report datasets so
 * their parts are copied through this factory, and it turns a query text and language into a base
 * query.
 */
package com.brirenex.commons.datarator.jr;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.base.JRBaseQuery;
import net.sf.jasperreports.engine.design.JRDesignQuery;

public class AdHocObjectFactory extends JRBaseObjectFactory {

	public AdHocObjectFactory() {
		super((JRDefaultStyleProvider) null);
	}

	/**
	 * method to wrap this object factory around report dataset
	 */
	public WrappedDataset getWrappedDataset(JRDataset base){
		return new WrappedDataset(base, this);
    }

	public JRBaseQuery getQuery(String queryText, String language){
		// A design query is filled in first because the base factory copies a JRQuery rather than
		// building one from plain strings.
		JRDesignQuery dq = new JRDesignQuery();
		dq.setText(queryText);
		dq.setLanguage(language);
		return super.getQuery(dq);
	}

}
