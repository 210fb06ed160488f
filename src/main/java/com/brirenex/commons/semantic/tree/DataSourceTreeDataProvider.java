/*
 * Builds a repository tree of data source resources, once and lazily. init searches the repository
 * for each configured class name. It keeps a custom data source only when its definition or its
 * created service provides domain metadata, then attaches each kept resource under its parent
 * folder node below a root node for "/". getChildren and getNode call init before delegating to
 * the base class, so the repository service, factories and class list must be set before the first
 * lookup. Once the root exists, later repository changes are not picked up.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CustomReportDataSourceServiceFactory;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDataSourceDefinition;
import com.brirenex.jasperserver.api.engine.jasperreports.util.DataSourceServiceFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaDataProvider;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceTreeDataProvider extends BaseTreeDataProvider {
	private RepositoryService repositoryService;
	/**
	 * Fully qualified class names, each resolved with Class.forName while the tree is built.
	 */
	private List<String> supportedClasses;
	private DataSourceServiceFactory dataSourceServiceFactories;


	private final String customReportDataSourceClass = "com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource";

	public static final Logger log = LogManager
			.getLogger(DataSourceTreeDataProvider.class);

	/**
	 * Synchronized, with the root check inside the lock, so concurrent first callers wait and the
	 * tree is built once. A non-null root means the build is done and the call returns at once.
	 */
	public synchronized void init(ExecutionContext executionContext) {
		if (super.root != null) {
			return;
		}
		// Matches from every class are gathered here before any tree node is created.
		Set<ResourceLookup> lookups = new HashSet<ResourceLookup>();
		ResourceLookup[] lookupsArray;
		for (String clazz : supportedClasses) {
			try {
				// Passes a null execution context and filters the search by resource class alone.
				lookupsArray = repositoryService
						.findResource(null, FilterCriteria.createFilter(Class
								.forName(clazz)));
			} catch (ClassNotFoundException e) {
				log.error("unable to load resources for class " + clazz, e);
				// A class name that cannot be loaded aborts the whole build before root is
				// assigned, so the next call starts the build again.
				throw new IllegalArgumentException(
						"unable to load resources for class " + clazz, e);
			}

			if (lookupsArray != null) {
				for (ResourceLookup resourceLookup : lookupsArray) {
					if (resourceLookup.getResourceType().equals(
							this.customReportDataSourceClass)) {
						// Loads the full resource with the caller's context. Its runtime class
						// selects the service factory bean, and the resource is passed to
						// getDefinition and createService.
						CustomReportDataSource customReportDataSource = (CustomReportDataSource) getRepositoryService()
								.getResource(executionContext,
										resourceLookup.getURI());

						CustomReportDataSourceServiceFactory factory = (CustomReportDataSourceServiceFactory) getDataSourceServiceFactories()
								.getBean(customReportDataSource.getClass());										
						
						CustomDataSourceDefinition dataSourceDefinition = factory.getDefinition(customReportDataSource);
						// A definition that itself provides domain metadata is enough to keep the
						// resource. Otherwise a service is created only to test whether it does;
						// if that fails, a warning is logged and the resource is dropped.
						if(dataSourceDefinition instanceof CustomDomainMetaDataProvider)
							lookups.add(resourceLookup);
						else {
							try {
							
								ReportDataSourceService customReportDataSourceService = factory.createService(customReportDataSource);
								if(customReportDataSourceService instanceof CustomDomainMetaDataProvider)
									lookups.add(resourceLookup);					
							}
							catch(Exception ex) {
								log.warn("No Report Data Source Service found for " + customReportDataSource.getDataSourceName() );
							}
						}
					} else {
						// Resources of any other type are kept without checks.
						lookups.add(resourceLookup);
					}
				}
			}
		}

		Folder rootFolder = repositoryService.getFolder(null, "/");
		// The root node for "/" is given depth 1. Child nodes are attached after it, still inside
		// the synchronized build.
		super.root = new TreeNodeImpl(this, rootFolder.getName(),
				rootFolder.getLabel(), rootFolder.getResourceType(),
				rootFolder.getURIString(), 1);

		Iterator iter = lookups.iterator();
		while (iter.hasNext()) {
			ResourceLookup realm = (ResourceLookup) iter.next();
			String uri = realm.getURIString();
			// getParentFolderNode, inherited from the base class, supplies the folder node that
			// the resource is attached under.
			TreeNode parent = getParentFolderNode(repositoryService, uri);
			parent.getChildren().add(
					new TreeNodeImpl(this, realm.getName(), realm.getLabel(),
							realm.getResourceType(), realm.getURIString()));
		}

	}

	@Override
	@SuppressWarnings("rawtypes")
	public List getChildren(ExecutionContext executionContext, String parentUri,
			int depth) {
		// Builds the tree on first use; later calls return from init straight away.
		init(executionContext);
		return super.getChildren(executionContext, parentUri, depth);
	}

	@Override
	public TreeNode getNode(ExecutionContext executionContext, String uri,
			int depth) {
		init(executionContext);
		return super.getNode(executionContext, uri, depth);
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public List<String> getSupportedClasses() {
		return supportedClasses;
	}

	public void setSupportedClasses(List<String> supportedClasses) {
		this.supportedClasses = supportedClasses;
	}

	
	public DataSourceServiceFactory getDataSourceServiceFactories() {
		return dataSourceServiceFactories;
	}

	public void setDataSourceServiceFactories(
			DataSourceServiceFactory dataSourceServiceFactories) {
		this.dataSourceServiceFactories = dataSourceServiceFactories;
	}
}
