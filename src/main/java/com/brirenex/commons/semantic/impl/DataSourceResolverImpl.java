/*
 * Resolves data source ids to data sources and opens data source services through the engine,
 * recording each service opened by getDataSourceService so closeDataSourceServices can close them
 * all and empty the record. Ids map to resource references that hold either a local resource or a
 * repository URI loaded under the engine's runtime execution context. createDataSet builds data
 * sets wired back to this resolver and its schema. newContext clones the resolver so the clone
 * shares its collaborators and map but tracks its own services.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves data source ids to data sources and data source services,
 * keeping track of the opened services so they can be closed together.
 *  
 */
public class DataSourceResolverImpl implements DataSourceResolver, Cloneable {

	private static final Log log = LogFactory.getLog(DataSourceResolverImpl.class);

	/**
	 * Maps data source ids to references; while the map is null, every lookup fails as an invalid
	 * id.
	 */
	private Map<String, ResourceReference> dataSourceMap;

	private EngineService engineService;
	private RepositoryService repository;
	private SemanticLayerFactory semanticLayerFactory;
	private SchemaImpl schema;
	/**
	 * Services opened through getDataSourceService and not yet closed; newContext gives each clone
	 * a fresh list.
	 */
	private List<ReportDataSourceService> dataSourceServices = new ArrayList<ReportDataSourceService>();

	public DataSourceResolverImpl() {
	}

	/**
	 * @return the factory
	 */
	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}

	/**
	 * @param factory
	 *            the factory to set
	 */
	public void setSemanticLayerFactory(SemanticLayerFactory factory) {
		this.semanticLayerFactory = factory;
	}

	/**
	 * @return the engine
	 */
	public EngineService getEngineService() {
		return engineService;
	}

	/**
	 * @param engine
	 *            the engine to set
	 */
	public void setEngineService(EngineService engine) {
		this.engineService = engine;
	}

	/**
	 * @return the repository
	 */
	public RepositoryService getRepository() {
		return repository;
	}

	/**
	 * @param repository
	 *            the repository to set
	 */
	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	@Override
	public synchronized ReportDataSourceService getDataSourceService(String dataSourceId) {
	  ReportDataSourceService service = createDataSourceService(dataSourceId);
	  // Each call opens a new service, even for an id seen before, and records it for closing; the
	  // logged number is the list size after adding, so the third open logs #3.
	  dataSourceServices.add(service);
	  log.debug("opening connection #" + dataSourceServices.size() + ": " + service);
	  return service;
	}

	protected ReportDataSourceService createDataSourceService(String dataSourceId) {
		ReportDataSource datasource = getDataSource(dataSourceId);
		if (datasource instanceof VirtualReportDataSource) {
			VirtualReportDataSource vds = (VirtualReportDataSource) datasource;
			// A virtual data source is given the schema's selected data source schemas before the
			// engine creates its service.
			vds.setSchemas(schema.getSelectedDataSourceSchemas());
		}

		return engineService.createDataSourceService(datasource);
	}

	@Override
	public synchronized void closeDataSourceServices() {
	  int i = 0;
	  for (ReportDataSourceService dss : dataSourceServices) {
	    log.debug("closing connection #" + ++i + ": " + dss);
	    dss.closeConnection();
	  }
	  // The list is emptied only after the loop has closed every recorded service in opening
	  // order, so the next batch is counted from #1 again.
	  dataSourceServices.clear();
	}

	@Override
	public AbstractSemanticLayerDataSet createDataSet(String type) {
		AbstractSemanticLayerDataSet ds = semanticLayerFactory.createDataSet(type);
		// The new data set resolves resources through the schema and data sources through this
		// resolver, and its expression evaluator is pointed back at the data set.
		ds.setResourceResolver(schema);
		ds.setDataSourceResolver(this);
		ds.getExpressionEvaluator().setDataSet(ds);
		return ds;
	}

	public ReportDataSource getDataSource(String dataSourceId) {
		ResourceReference dsReference = null;
		if(dataSourceMap!=null) dsReference = dataSourceMap.get(dataSourceId);
		if (dsReference == null) {
			throw new IllegalArgumentException("Invalid data source id: "
					+ dataSourceId);
		}
		ReportDataSource datasource = null;
		// Local references carry the resource itself; the others are fetched from the repository
		// by URI.
		if (dsReference.isLocal()) {
			datasource = (ReportDataSource) dsReference.getLocalResource();
		} else {
			ExecutionContext exContext = engineService.getRuntimeExecutionContext();
			datasource = (ReportDataSource) getRepository().getResource(exContext,
					dsReference.getReferenceURI());

		}
		// A null result is reported with the URI, or with "local" for a local reference, plus the
		// requested id.
		if (datasource == null) {
			throw new IllegalArgumentException(
					"Invalid data source URI: "
							+ (dsReference.isLocal() ? "local" : dsReference
									.getReferenceURI())
							+ " from data source id: " + dataSourceId);
		}
		return datasource;
	}

	/**
	 * @return the dataSourceMap
	 */
	public Map<String, ResourceReference> getDataSourceMap() {
		return dataSourceMap;
	}

	/**
	 * @param dataSourceMap the dataSourceMap to set
	 */
	public void setDataSourceMap(Map<String, ResourceReference> dataSourceMap) {
		this.dataSourceMap = dataSourceMap;
	}

	/**
	 * @return the schema
	 */
	public SchemaImpl getSchema() {
		return schema;
	}

	/**
	 * @param schema the schema to set
	 */
	public void setSchema(SchemaImpl schema) {
		this.schema = schema;
	}

  @Override
  public DataSourceResolver newContext() {
    DataSourceResolverImpl newOne;
    try {
      // Object.clone makes a shallow copy, so the clone shares the map, services, factory and
      // schema with this resolver.
      newOne = (DataSourceResolverImpl) clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException("not supposed to happen");
    }
    // Without a fresh list the clone would share the record of open services, and closing either
    // context would close the other's services.
    newOne.dataSourceServices = new ArrayList<ReportDataSourceService>();
    return newOne;
  }

}
