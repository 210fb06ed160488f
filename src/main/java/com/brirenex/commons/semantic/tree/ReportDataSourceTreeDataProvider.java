/*
 * Builds a snapshot tree of the repository resources found with a ReportDataSource filter, all in
 * the constructor. Each resource becomes a node under whatever node the inherited
 * getParentFolderNode returns for the resource's URI, below a fixed "root" node at "/".
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportDataSourceTreeDataProvider extends BaseTreeDataProvider {

	public static final Logger log = LogManager.getLogger(ReportDataSourceTreeDataProvider.class);

	public ReportDataSourceTreeDataProvider(RepositoryService repositoryService) {

		ResourceLookup[] lookups = repositoryService.findResource(null, FilterCriteria.createFilter(ReportDataSource.class));

		root =  new TreeNodeImpl(this,
				"root",
				"root",
				"root",
				"/", 1);

		TreeNode parent;

		for (int i = 0; i < lookups.length; i++) {

			ResourceLookup realm = lookups[i];
			String uri = realm.getURIString();
			parent = getParentFolderNode(repositoryService, uri);
			// Each leaf uses the resource name as id, its label for display, its resource type as
			// node type and its full repository URI.
			parent.getChildren().add(new TreeNodeImpl(this,
					realm.getName(),
					realm.getLabel(),
					realm.getResourceType(),
					realm.getURIString()));
		}
	}
}
