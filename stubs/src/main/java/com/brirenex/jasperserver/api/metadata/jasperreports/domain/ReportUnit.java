package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.List;

/** Stand-in for the host server's ReportUnit (the server is not part of this program): only the members this code calls. */
public interface ReportUnit extends Resource, ResourceContainer {

	List<ResourceReference> getResources();

	void setResources(List<ResourceReference> resources);

	/** The local file resource of the given name, or null. */
	FileResource getResourceLocal(String name);

	ResourceReference getDataSource();

	void setDataSourceReference(String referenceURI);

	/** References to the unit's input controls. */
	List getInputControls();

	void setInputControls(List inputControls);

	ResourceReference getMainReport();

	void setMainReport(FileResource mainReport);

	boolean isAlwaysPromptControls();

	void setAlwaysPromptControls(boolean alwaysPromptControls);
}
