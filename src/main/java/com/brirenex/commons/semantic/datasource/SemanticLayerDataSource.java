/*
 * A report data source and resource container that points to a schema file, an optional security
 * file, resource bundles and named data sources. Schema and security file can each be set as a
 * reference, a file resource or a URI string.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

import java.util.List;
import java.util.Map;

public interface SemanticLayerDataSource extends ReportDataSource, ResourceContainer {
	public ResourceReference getSchema();
	public void setSchema(ResourceReference schema);
    public void setSchema(FileResource schema);
    public void setSchemaReference(String schemaReference);


    /**
     * Raw list of bundle entries; the service casts each entry to SemanticLayerDataSourceBundle.
     */
    public List getBundles();
	public void setBundles(List bundles);
    public String getDefaultBundleLocalStr();
    public void setDefaultBundleLocalStr(String bundleLocalStr);

	public ResourceReference getSecurityFile();
	public void setSecurityFile(ResourceReference securityFile);
    public void setSecurityFile(FileResource securityFile);
    public void setSecurityFileReference(String securityFileReference);

    public void deleteSecurityFile();
    public void deleteSchema();

    /**
     * Data sources keyed by name; the service passes this map to each schema it builds.
     */
    Map<String,ResourceReference> getDataSources();
    void setDataSources(Map<String,ResourceReference> datasources);
}
