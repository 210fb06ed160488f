package com.brirenex.commons.adhoc;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.ji.engine.ProEngineService;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRException;

/**
 * Engine services used to build ad hoc views: data sets, default format masks, saving resources
 * and permission lookups.
 */
public interface AdhocEngineService extends ProEngineService {

	/**
	 * Repository through which this engine reads and writes resources.
	 */
	public RepositoryService getRepositoryService();
	
	/**
	 * Get a DataSet for the AdhocMetadata.
	 * @param metadata
	 * @param values
	 * @return
	 * @throws JRException
	 * @throws DataSetException
	 */
	public WorkingDataSet getDatarator(AdhocMetadata metadata, Map values)
			throws JRException, DataSetException;

	/**
	 * Get the default format mask for the given data type, locale and timezone.
	 * @param typeName
	 * @param locale
	 * @param timeZone
	 * @return
	 */
	public String getDefaultMask(String typeName, Locale locale,
			TimeZone timeZone);

	
	/**
	 * Configuration values supplied by the implementation.
	 */
	public String getRealmsURI();
	public String getTempFolderName();
	public String getTenantId();
	/**
	 * When true, input controls are prompted for on every run.
	 */
	boolean isAlwaysPromptInputControls();
	
	/**
	 * @param arg The input Object 
	 * @return AdhocMetadata built from arg.
	 */
	public AdhocMetadata getAdhocMetadata(final Object arg);
    
    /**
     * Saves the data view as a repository resource. Any failure is thrown as a checked Exception,
     * so callers must handle it.
     */
    public void saveDataView(final ExecutionContext ec, final Resource xmlaDataView) throws Exception;
    
    /**
     * Return set of field names used by or added to cube
     * 
     * @param xmlaConnectionProvider the connection provider
     * @return set of field names
     */
    public Set<String> getFieldNamesUsed(Resource xmlaConnectionProvider);  
    
    /**
     * Return true if field is isolated. 
     * 
     * @param xmlaConnectionProvider the connection provider
     * @param field field
     * @return true if field is isolated. False otherwise 
     */
    public boolean isIsolated(Resource xmlaConnectionProvider, Field field);    
    
    
    /**
     * Service for checking object-level permissions on repository resources.
     */
    public ObjectPermissionService getObjectPermissionService();
    
    /**
     * The equivalent to saveResource without the error for existing resource.
     * @param ec
     * @param view
     * @throws Exception - if there is a problem saving the resource.
     */
    public void saveResourceWithOverwrite(final ExecutionContext ec, final Resource view)
    throws Exception;
    
    /**
     * @param rootResource
     * @param domainMetaData
     * @param rootResourceReferences
     * @return
     * @throws Exception
     */
    public String getSchemaFromResource(
			Resource rootResource,
			CustomDomainMetaData domainMetaData,
			Map<String, ResourceReference> rootResourceReferences)
			throws Exception;
	
}
