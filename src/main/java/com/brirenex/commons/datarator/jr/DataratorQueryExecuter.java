/*
 * Runs a datarator query for a JasperReports dataset. The constructor parses the dataset's query
 * text as XML and maps the root element to a DataratorQuery through EasyXML. It then hands that
 * query the dataset and the parameter map. createDatasource() asks the parsed query for its
 * JRDataSource, so all data access goes through DataratorQuery.
 */
package com.brirenex.commons.datarator.jr;

import com.brirenex.commons.datarator.queryxml.DataratorQuery;
import com.brirenex.commons.xml.EasyXML;

import io.opentelemetry.extension.annotations.WithSpan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class DataratorQueryExecuter extends JRAbstractQueryExecuter {

	private JRQueryExecuter wrappedQE;
	private DataratorQuery dquery;
	
	protected DataratorQueryExecuter(JasperReportsContext jasperReportsContext,
			JRDataset dataset, Map params) throws JRException {
		super(jasperReportsContext, dataset, params);
		
		JRQuery query = dataset.getQuery();
		// A datarator dataset must carry a query; without one there is nothing to parse.
		if(query == null){
			throw new IllegalArgumentException("no query found in dataset");
		}
		
		String queryText = query.getText();
		
		// getBytes() encodes as UTF-8, which the XML parser assumes when the query declares no
		// encoding.
		InputStream is = new ByteArrayInputStream(queryText.getBytes(StandardCharsets.UTF_8));
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs in the query XML
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setExpandEntities(false);
		// EasyXML is configured with the queryxml package, from which the element-to-object
		// mapping below is resolved.
		EasyXML easy = new EasyXML("com.brirenex.commons.datarator.queryxml");
		
		try {
			Document doc = builder.build(is);
			// Any parse error, or a root element that does not map to a DataratorQuery, is caught
			// below and rethrown as a JRException that includes the full query text.
			dquery = (DataratorQuery)easy.toObject(doc.getRootElement());
		} catch(Exception e){
			throw new JRException("Exception parsing datarator queryString: " + queryText, e);
		}
		
		// The dataset and parameters are set only after a successful parse, before any data source
		// is requested.
		dquery.setBaseDataset(dataset);
		dquery.setParameterMap(params);
	}

	/**
	 * No parameter replacement is performed, the whole query is in the queryString
	 */
	@Override
	protected String getParameterReplacement(String parameterName) {
		// Returning null gives the base class no replacement text for any parameter.
		return null;
	}

	@Override
	public boolean cancelQuery() throws JRException {
		if(wrappedQE != null){
			return wrappedQE.cancelQuery();
		} else {
			return false;
		}
	}

	@Override
	public void close() {
		if(wrappedQE != null){
			wrappedQE.close();
		}
	}

	@WithSpan
	@Override
	public JRDataSource createDatasource() throws JRException {
		// Each call asks the parsed query for a data source.
		return dquery.getDataSource();
	}

}
