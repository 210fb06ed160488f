package com.brirenex.jasperserver.api.metadata.jasperreports.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host server's ReportUnitImpl (the server is not part of this program): only the members this code calls. */
public class ReportUnitImpl extends ResourceImpl implements ReportUnit {

	private List<ResourceReference> resources = new ArrayList<ResourceReference>();
	private ResourceReference dataSource;
	private List inputControls = new ArrayList();
	private ResourceReference mainReport;
	private boolean alwaysPromptControls;

	protected Class getImplementingItf() {
		return ReportUnit.class;
	}

	public List<ResourceReference> getResources() {
		return resources;
	}

	public void setResources(List<ResourceReference> resources) {
		this.resources = resources;
	}

	public void addResource(FileResource resource) {
		resources.add(new ResourceReference(resource));
	}

	public FileResource getResourceLocal(String name) {
		for (ResourceReference reference : resources) {
			if (reference.isLocal() && name.equals(reference.getLocalResource().getName())) {
				return (FileResource) reference.getLocalResource();
			}
		}
		return null;
	}

	public ResourceReference getDataSource() {
		return dataSource;
	}

	public void setDataSourceReference(String referenceURI) {
		this.dataSource = new ResourceReference(referenceURI);
	}

	public List getInputControls() {
		return inputControls;
	}

	public void setInputControls(List inputControls) {
		this.inputControls = inputControls;
	}

	public ResourceReference getMainReport() {
		return mainReport;
	}

	public void setMainReport(FileResource mainReport) {
		this.mainReport = new ResourceReference(mainReport);
	}

	public boolean isAlwaysPromptControls() {
		return alwaysPromptControls;
	}

	public void setAlwaysPromptControls(boolean alwaysPromptControls) {
		this.alwaysPromptControls = alwaysPromptControls;
	}
}
