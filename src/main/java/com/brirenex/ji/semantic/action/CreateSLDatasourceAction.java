/*
 * Drives a Spring Web Flow wizard that creates or edits a semantic layer data source: its schema
 * XML, the JDBC data sources mapped to it, an optional security file and locale bundles. Every
 * action fetches one SLDatasourceSessionHolder from the HTTP session through getSessionHolder.
 * initAction must run first: it loads or creates the resource, stores the execution context and
 * fills the collections that later actions read and change. Upload, designer and mapping actions
 * edit the holder in memory and answer with JSON text under ajaxResponseModel in request scope.
 * save is the step that calls saveResource, and cleanSession drops the tree providers that
 * initAction put in the session.
 */
package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceBundleImpl;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.tree.SelectBundleTreeDataProvider;
import com.brirenex.commons.semantic.tree.SelectSecurityTreeDataProvider;
import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.commons.semantic.validate.DomainXMLValidator;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;
import com.brirenex.jasperserver.core.util.XSSEscapeUtil;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.ji.license.LicenseBean;
import com.brirenex.ji.license.LicenseManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Returns events built by the inherited success() and error(). Being BeanFactoryAware lets Spring
 * hand in the bean factory that initAction uses to look up the data source tree provider by name.
 */
public class CreateSLDatasourceAction extends BaseSemanticLayerAction implements BeanFactoryAware {
    /**
     * Session keys under which initAction stores the four repository tree providers and
     * cleanSessionVariables removes them again.
     */
    public static final String REPOSITORY_TREE_DATA_SOURCE_PROVIDER = "repositoryTreeDatasourceProvider";
    public static final String REPOSITORY_TREE_FOLDERS_PROVIDER = "repositoryTreeFoldersProvider";
    public static final String REPOSITORY_TREE_BUNDLE_PROVIDER = "repositoryTreeBundleProvider";
    public static final String REPOSITORY_TREE_SECURITY_PROVIDER = "repositoryTreeSecurityProvider";
    /**
     * Values of the fileType request parameter that choose the schema, security or bundle branch
     * in uploadFile.
     */
    public static final String UPLOAD_FILE_TYPE_SCHEMA = "schema";
    public static final String UPLOAD_FILE_TYPE_SECURITY = "security";
    public static final String UPLOAD_FILE_TYPE_BUNDLE = "bundle";
    /**
     * Names shared with the page. They serve as request parameter names read by save and
     * processParameters, and as flow or flash scope keys written by initAction. SL_RESOURCE names
     * the uri parameter whose presence puts initAction into edit mode.
     */
    public static final String SL_NAME = "slName";
    public static final String SL_RESOURCE_ID = "slResourceID";
    public static final String SL_LOCATION = "slLocation";
    public static final String SL_DESCRIPTION = "slDescription";
    public static final String SL_SCHEMA_FILE_NAME = "schemaFileName";
    public static final String SL_RESOURCE ="uri";
    public static final String SL_BUNDLES = "slBundles";
    public static final String SL_SECURITY_FILE = "slSecurityFile";
    public static final String SCHEMA_IS_SET = "isSchemaSet";
    public static final String SELECTED_DATASOURCES = "selectedDatasources";
    public static final String SELECTED_DATASOURCES_JSON = "selectedDatasourcesJSONArray";
    /**
     * Request scope key holding the JSON text that each AJAX-style action leaves as its answer.
     */
    public static final String AJAX_RESPONSE_MODEL = "ajaxResponseModel";
    public static final String SL_DOWNLOAD_FILE_NAME = "downloadFileName";
    public static final String FIRST_LOAD = "isItFirstLoad";
    public static final String SCHEMA_DESIGN_FILE_NAME = "schemaDesignFileName";
    public static final String MODE = "mode";
    public static final String REPOSITORY_FOLDER = "ParentFolderUri";
    public static final String OVERWRITE = "overwrite";
    /**
     * Session key of the SLDatasourceSessionHolder shared by all actions; see getSessionHolder.
     */
    public static final String SESSION_HOLDER = "sessionHolder";
    /**
     * JSON keys in the setDatasources answer. convertTablesToVds and convertTablesFromVds read the
     * same names as request parameters.
     */
    public static final String PREPEND_SUB_DS_ID_KEY = "prependSubDsId";
    public static final String REMOVE_SUB_DS_ID_KEY = "removeSubDsId";

    /**
     * Flow scope key for the configured pattern of characters not allowed in resource ids.
     * getSLDatasourceName replaces matches of this pattern with underscores.
     */
    private static final String ATTRIBUTE_RESOURCE_ID_NOT_SUPPORTED_SYMBOLS = "resourceIdNotSupportedSymbols";

    /**
     * Indexes into the two-element array returned by getIdForSwitchVds.
     */
    private static final int TO_VDS = 0;
    private static final int FROM_VDS = 1;
    private static Logger log = Logger.getLogger(CreateSLDatasourceAction.class);
    private TreeDataProvider repositoryTreeFoldersProvider;

    private RepositoryService repository;

    private SemanticLayerFactory semanticLayerFactory;

    private AbstractPlatformTransactionManager transactionManager;

    private DomainXMLValidator domainXMLValidator;

    private DomainValidator domainValidator;

    private MessageSource messages;

    private BeanFactory beanFactory;

    /**
     * Resource type names that checkDataSource accepts. setDataSourceTypes stores a raw List into
     * this field.
     */
    private List<String> dataSourceTypes;
    private SecurityContextProvider securityContextProvider;
    /**
     * @return the securityContextProvider
     */
    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    /**
     * @param securityContextProvider the securityContextProvider to set
     */
    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }
    private ConfigurationBean configuration;
    /**
     * @return the configuration
     */
    public ConfigurationBean getConfiguration() {
        return configuration;
    }

    /**
     * @param configuration the configuration to set
     */
    public void setConfiguration(ConfigurationBean configuration) {
        this.configuration = configuration;
    }


    /**
     * Starts the flow. Without the ad hoc license feature, it stores a localized message in the
     * session, redirects to the license page and returns error. Otherwise it installs the tree
     * providers. When a uri parameter is given, it loads that resource in edit mode; otherwise it
     * builds a new empty one in create mode. In both cases it then fills flow and flash scope for
     * the page.
     */
    public Event initAction(RequestContext context) throws Exception   {
        if (!LicenseManager.isAdHocFeatureSupported()) {
            log.info(LicenseBean.getInstance().getResourceString("LIC_019_license.failed") +
                    LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support"));
            ((HttpServletRequest) ((ServletExternalContext) context.getExternalContext()).getNativeRequest()).getSession().setAttribute("unavaibleFeature", getMessages().getMessage("LIC_014_feature.not.licensed.domains", null, LocaleContextHolder.getLocale()));
            ((HttpServletResponse) ((ServletExternalContext) context.getExternalContext()).getNativeResponse()).sendRedirect("licenseFeatureUnavailable.html");
            return error();
        }
        Map session = context.getExternalContext().getSessionMap().asMap();
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        String resource = (String) context.getRequestParameters().get(SL_RESOURCE);

        session.put(REPOSITORY_TREE_FOLDERS_PROVIDER, repositoryTreeFoldersProvider);
        // Fetched by name from the bean factory on each init, while the folder provider is
        // injected and the bundle and security providers are built here around the repository.
        TreeDataProvider treeDataProvider = (TreeDataProvider) getBeanFactory().getBean("dataSourceTreeDataProvider");
        session.put(REPOSITORY_TREE_DATA_SOURCE_PROVIDER, treeDataProvider);
        session.put(REPOSITORY_TREE_BUNDLE_PROVIDER, new SelectBundleTreeDataProvider(repository));
        session.put(REPOSITORY_TREE_SECURITY_PROVIDER, new SelectSecurityTreeDataProvider(repository));

        // Stored before any repository call below. Every later action passes this stored context
        // to the repository and the service.
        holder.setExContext(JasperServerUtil.getExecutionContext(context));

        if (resource != null && resource.length() != 0) {
            // Edit mode. The cast requires the uri to name a semantic layer data source, and a
            // null result aborts initialization with an exception.
            holder.setSlds((SemanticLayerDataSource) repository.getResource(holder.getExContext(), resource));
            if (holder.getSlds() == null)
                throw new Exception("Cannot load SL DataSource!");

            holder.setService(new SemanticLayerDataSourceService(holder.getSlds(), semanticLayerFactory));
            // The schema reference is dereferenced to its file resource. Its bytes are then read
            // from the repository through getData and parsed as UTF-8 XML into the holder's
            // Schema.
            holder.setSchemaResource((FileResource) holder.getService().dereference(holder.getExContext(), holder.getSlds().getSchema()));
            byte[] schemaData = getData(holder.getSchemaResource(), context);
            holder.setSchema(semanticLayerFactory.getSchemaFromXML(new String(schemaData, "UTF-8")));

            // Collects the datasource ids of the schema's JDBC data sets; these are the ids that
            // repository data sources get mapped to. Every resource is cast to
            // AbstractSemanticLayerDataSet, and data sets of other kinds add no id.
            holder.setSchemaDatasources(new HashSet<String>());
            Iterator i = holder.getSchema().getResourceObjectsHolder().getResources().iterator();
            while (i.hasNext()) {
                AbstractSemanticLayerDataSet dataSet = (AbstractSemanticLayerDataSet) i.next();
                if (dataSet instanceof JdbcBaseDataSet)
                    holder.getSchemaDatasources().add(dataSet.getDatasourceId());
            }

            // The mapping goes from schema datasource id to repository reference. The selected set
            // holds the target URIs, so two ids pointing at one URI give a single selected entry.
            holder.setMappedDatasources(holder.getSlds().getDataSources());
            holder.setSelectedDatasources(new HashSet<String>());
            Iterator ii = holder.getMappedDatasources().values().iterator();
            while (ii.hasNext()) {
                holder.getSelectedDatasources().add(((ResourceReference) ii.next()).getReferenceURI());
            }

            context.getFlowScope().put(SL_NAME, holder.getSlds().getLabel());
            context.getFlowScope().put(SL_RESOURCE_ID, holder.getSlds().getName());
            context.getFlowScope().put(SL_LOCATION, holder.getSlds().getParentFolder());
            context.getFlowScope().put(SL_DESCRIPTION, holder.getSlds().getDescription());
            // The schema file name goes to flash scope for this render, and to flow scope as
            // schemaDesignFileName for later steps.
            context.getFlashScope().put(SL_SCHEMA_FILE_NAME, holder.getSchemaResource().getName());

            context.getFlowScope().put(SELECTED_DATASOURCES, holder.getSelectedDatasources());
            // JSON text of the same set for page scripts; for example, two selected URIs give a
            // two-element array of strings.
            context.getFlowScope().put(SELECTED_DATASOURCES_JSON, new JSONArray(holder.getSelectedDatasources()).toString());
            context.getFlowScope().put(SCHEMA_IS_SET, "true");
            context.getFlowScope().put(SCHEMA_DESIGN_FILE_NAME, holder.getSchemaResource().getName());
            context.getFlowScope().put(FIRST_LOAD, "false");
            context.getFlowScope().put(MODE, "edit");
        } else {
            // Create mode. The resource is new and not saved, with an empty bundle list, empty
            // schema ids and selection, and an insertion-ordered mapping.
            holder.setSlds((SemanticLayerDataSource) repository.newResource(holder.getExContext(), SemanticLayerDataSource.class));
            holder.setService(new SemanticLayerDataSourceService(holder.getSlds(), semanticLayerFactory));
            holder.getSlds().setBundles(new ArrayList());
            holder.setSchemaDatasources(new HashSet());
            holder.setSelectedDatasources(new HashSet<String>());
            holder.setMappedDatasources((Map<String, ResourceReference>) new LinkedHashMap());

            context.getFlowScope().put(SL_NAME, messages.getMessage("CSLD_SLDATASOURCE_DEFAULT_NAME", null, LocaleContextHolder.getLocale()));
            // The default resource id is the localized default label with unsupported characters
            // replaced, so label and id start out matching.
            context.getFlowScope().put(SL_RESOURCE_ID, getSLDatasourceName(messages.getMessage("CSLD_SLDATASOURCE_DEFAULT_NAME", null, LocaleContextHolder.getLocale())));
            // The target folder comes from the ParentFolderUri request parameter and goes through
            // cleanXSS before it reaches flow scope.
            context.getFlowScope().put(SL_LOCATION, XSSEscapeUtil.cleanXSS((String) context.getRequestParameters().get(REPOSITORY_FOLDER)));
            context.getFlowScope().put(SELECTED_DATASOURCES, holder.getSelectedDatasources());
            context.getFlowScope().put(SELECTED_DATASOURCES_JSON, new JSONArray(holder.getSelectedDatasources()).toString());
            context.getFlowScope().put(SCHEMA_IS_SET, "false");
            context.getFlowScope().put(SCHEMA_DESIGN_FILE_NAME, "");
            context.getFlowScope().put(FIRST_LOAD, "true");
            context.getFlowScope().put(MODE, "create");
        }

        // From here on, values are set in both modes: the unsupported-symbols pattern, the bundle
        // and security names, the tenant id of the current user and the public folder URI.
        context.getFlowScope().put(ATTRIBUTE_RESOURCE_ID_NOT_SUPPORTED_SYMBOLS, configuration.getResourceIdNotSupportedSymbols());
        // Bundle and security names reach the page as JSON text. Bundles become an array of names
        // or URIs; the security file becomes a quoted name or the bare word null.
        context.getFlashScope().put(SL_BUNDLES, getBundlesNames(holder.getSlds().getBundles(),context).toString());
        context.getFlashScope().put(SL_SECURITY_FILE, getSecurityFileName(holder.getSlds().getSecurityFile()));
        context.getFlowScope().put("organizationId", securityContextProvider.getContextUser().getTenantId());
        context.getFlowScope().put("publicFolderUri", configuration.getPublicFolderUri());
        return success();
    }

    /**
     * Copies label, description and folder from the request into the held resource and writes it
     * to the repository. The resource id is changed only in create mode, so an edited resource
     * keeps its id. Answers {result:true, uri} or {result:false, message}. The action returns
     * success in every case, so failures reach the client only through the JSON.
     */
    public Event save(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        // Read with Boolean.parseBoolean, so only a case-insensitive true takes the replace
        // branch; a missing parameter means false.
        String overwrite = context.getRequestParameters().get(OVERWRITE);

        holder.getSlds().setLabel(context.getRequestParameters().get(SL_NAME));
        String mode = (String) context.getFlowScope().get(MODE);
        if (mode != null && mode.equals("create"))
            holder.getSlds().setName(getSLDatasourceName(context.getRequestParameters().get(SL_RESOURCE_ID)));
        holder.getSlds().setDescription(context.getRequestParameters().get(SL_DESCRIPTION));
        holder.getSlds().setParentFolder(context.getRequestParameters().get(SL_LOCATION));

        String response = "success";
        String message = "";
        // Overwrite: the resource at parent/name is deleted and the new one saved inside one
        // transaction, so both happen or neither does.
        if (Boolean.parseBoolean(overwrite)) {
            TransactionStatus transaction = null;
            try {
                // PROPAGATION_REQUIRES_NEW suspends any surrounding transaction, so this commit or
                // rollback stands on its own.
                transaction = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
                // The old path is the parent URI plus the name. In create mode that name is the
                // sanitized id set above.
                repository.deleteResource(holder.getExContext(), holder.getSlds().getParentURI() + "/" + holder.getSlds().getName());
                repository.saveResource(holder.getExContext(), holder.getSlds());
                transactionManager.commit(transaction);
            } catch (Exception e) {
                response = "error";
                message = e.getMessage();
            }
            finally {
                // Reached when commit did not complete, that is, when delete or save threw. The
                // rollback then undoes a delete whose save failed. If the rollback itself fails,
                // its message replaces the earlier one.
                if (transaction != null && !transaction.isCompleted()) {
                    try {
                        transactionManager.rollback(transaction);
                    } catch(Exception e) {
                        response = "error";
                        message = e.getMessage();
                    }
                }
            }
        } else {
            try {
                // Without overwrite, the parent folder must exist. Otherwise a fixed message is
                // returned and nothing is saved.
                if (repository.folderExists(holder.getExContext(), holder.getSlds().getParentFolder()))
                    repository.saveResource(holder.getExContext(), holder.getSlds());
                else {
                    response = "error";
                    message = "folder does not exists";
                }
            } catch (Exception e) {
                response = "error";
                message = e.getMessage();
            }
        }

        if ("success".equals(response)) {
            // After a successful save, the holder is reloaded from the repository by URI. Later
            // actions then work on the stored copy, and the answer carries its URI.
            String uri = holder.getSlds().getURI();
            holder.setSlds((SemanticLayerDataSource) repository.getResource(holder.getExContext(), uri));
        }


        JSONObject json = new JSONObject();
        if (response.equals("success")) {
            json.put("result", true);
            json.put("uri", holder.getSlds().getURI());
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
        } else {
            json.put("result", false);
            json.put("message", message);
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
        }

        return success();
    }

    /**
     * Checks that each URI in the datasources JSON array names a repository resource whose type is
     * in dataSourceTypes. It stops at the first miss, and any exception inside the loop, such as a
     * failed lookup or a non-string element, also counts as invalid.
     */
    public Event checkDataSource(RequestContext context) throws Exception {
        // A parameter that is not a JSON array fails here, outside the try, and the exception
        // leaves the action.
        JSONArray datasourcesUri = new JSONArray(context.getRequestParameters().get("datasources"));
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        boolean invalidUriPresent = false;

        try {
            for(int i=0; i < datasourcesUri.length(); i++) {
                String uri = (String) datasourcesUri.get(i);
                // Each URI starts out invalid, and only a matching resource type clears it.
                boolean invalidUri = true;

                Resource resource = repository.getResource(holder.getExContext(), uri);
                for(String dataSourceType : dataSourceTypes) {
                    if (dataSourceType.equals(resource.getResourceType())) {
                        invalidUri = false;
                        break;
                    }
                }

                if (invalidUri) {
                    invalidUriPresent = true;
                    break;
                }
            }
        } catch(Exception e) {
            invalidUriPresent = true;
        }
        // The answer is a JSON string literal with its quotes, either "error" or "success", not an
        // object.
        context.getRequestScope().put(AJAX_RESPONSE_MODEL, invalidUriPresent ? "\"error\"" : "\"success\"");
        return success();
    }

    /**
     * Turns a label into a resource id. A null or empty label falls back to the localized default
     * name. Every match of the configured unsupported-symbols pattern, applied as a regular
     * expression by replaceAll, becomes an underscore. For example, with a pattern that matches
     * spaces, My Domain becomes My_Domain.
     */
    private String getSLDatasourceName(String label) {
        if (!validateParameter(label))
            label = messages.getMessage("CSLD_SLDATASOURCE_DEFAULT_NAME", null, LocaleContextHolder.getLocale()).replaceAll(configuration.getResourceIdNotSupportedSymbols(), "_");

        return label.replaceAll(configuration.getResourceIdNotSupportedSymbols(), "_");
    }

    /**
     * True only for a non-null, non-empty string; a string of spaces counts as content.
     */
    private boolean validateParameter(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Finishes the mapping and validates the domain. If valid, it checks whether parent/id is
     * already taken and answers result true with a message saying whether the resource exists.
     * When validation fails, the answer is the error JSON that validateDataSource already wrote.
     */
    public Event validateAndCheckIfExists(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        // With exactly one selected data source and one schema id, the pair is mapped
        // automatically. For example, schema id sales and selection /ds/a give sales -> /ds/a,
        // replacing any mapping under that id.
        if (holder.getSelectedDatasources().size() == 1 && holder.getSchemaDatasources().size() == 1)
            holder.getMappedDatasources().put(new ArrayList<String>(holder.getSchemaDatasources()).get(0), new ResourceReference((String) new ArrayList(holder.getSelectedDatasources()).get(0)));
        // The mapping and an empty default bundle locale are written into the resource before
        // validation, so the validator sees them.
        holder.getSlds().setDataSources(holder.getMappedDatasources());
        holder.getSlds().setDefaultBundleLocalStr("");

        Resource res = null;
        if (validateDataSource(context)) {
            String slName = getSLDatasourceName(context.getRequestParameters().get(SL_RESOURCE_ID));
            String slLocation = context.getRequestParameters().get(SL_LOCATION);
            // The id is rebuilt from the request with the same sanitizing as save uses in create
            // mode. The lookup therefore hits the path that save would write.
            res = repository.getResource(holder.getExContext(), slLocation + "/" + slName);
            JSONObject json = new JSONObject();
            json.put("result", true);
            json.put("message", res == null ? "resource doesnt exist" : "resource already exists");
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
        }
        return success();
    }

    /**
     * Runs domainValidator over the held resource. On success it returns true and writes nothing.
     * On any exception it writes {result:false, message}, with newlines turned into <br/>, and
     * returns false; callers leave that answer in place.
     */
    protected boolean validateDataSource(RequestContext context) throws Exception{
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        String message;
        try {
            domainValidator.validate(holder.getSlds());
            return true;
        } catch (DomainValidateException dve) {
            message = escapeLineSeparator(dve.getMessage());
        } catch (Exception ex) {
            message = escapeLineSeparator(ex.getMessage());
        }
        JSONObject json = new JSONObject();

        json.put("result", false);
        json.put("message", message);
        context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
        return false;
    }

    /**
     * Handles one multipart file, with fileType choosing schema, security or bundle handling. Each
     * branch validates the bytes first; on failure it answers result false and leaves the resource
     * as it was, except that a failed schema upload also removes the current schema. A missing
     * file or fileType answers invalid file, and an unknown fileType leaves no answer in request
     * scope.
     */
    public Event uploadFile(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        MultipartFile multipartFile = context.getRequestParameters().getMultipartFile("file");
        String fileType = context.getRequestParameters().get("fileType");

        boolean cancelUpload = false;
        JSONObject json = new JSONObject();

        if (multipartFile != null && fileType != null) {
            String fileName = multipartFile.getOriginalFilename();
            if (fileType.equals(UPLOAD_FILE_TYPE_SCHEMA)) {
                try {
                    // Schema bytes are decoded as UTF-8, checked by the XML validator, then
                    // parsed. The parsed Schema replaces the held one only if both steps succeed.
                    String schemaStr = new String(multipartFile.getBytes(), "UTF-8");
                    domainXMLValidator.validateSchema(schemaStr);
                    holder.setSchema(semanticLayerFactory.getSchemaFromXML(schemaStr));
                } catch (DomainValidateException e) {
                    json.put("result", false);
                    json.put("message", escapeLineSeparator(e.getMessage()));
                    context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
                    cancelUpload = true;
                }
                catch (Exception e) {
                    json.put("result", false);
                    context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
                    log.warn("upload of schema failed", e);
                    cancelUpload = true;
                }

                if (!cancelUpload) {
                    // The bytes are read again for the stored file. The schema ids are rebuilt
                    // from the new schema, after the old ones are cleared.
                    byte[] schemaFile = multipartFile.getBytes();
                    Iterator i = holder.getSchema().getResourceObjectsHolder().getResources().iterator();
                    holder.getSchemaDatasources().clear();
                    while (i.hasNext()) {
                        AbstractSemanticLayerDataSet dataSet = (AbstractSemanticLayerDataSet) i.next();
                        if (dataSet instanceof JdbcBaseDataSet)
                            holder.getSchemaDatasources().add(dataSet.getDatasourceId());
                    }

                    // A fresh local xml file resource, named after the uploaded file, becomes the
                    // data source's schema and replaces its previous schema reference.
                    holder.setSchemaResource((FileResource) repository.newResource(holder.getExContext(), FileResource.class));
                    holder.getSchemaResource().setFileType("xml");
                    holder.getSchemaResource().setName(fileName);
                    holder.getSchemaResource().setLabel("schema");
                    holder.getSchemaResource().setDescription("schema");
                    holder.getSchemaResource().setData(schemaFile);
                    holder.getSlds().setSchema(holder.getSchemaResource());

                    // A single mapped data source is re-keyed to the schema's only data source id
                    if (holder.getSchemaDatasources().size() == 1 && holder.getMappedDatasources().size() == 1) {
                        // For example, the mapping {old: /ds/a} with the single schema id sales
                        // becomes {sales: /ds/a}. With two or more mappings, or several schema
                        // ids, the mapping is left as it is.
                        String dsId = holder.getSchemaDatasources().iterator().next();
                        ResourceReference ds = holder.getMappedDatasources().values().iterator().next();
                        holder.getMappedDatasources().clear();
                        holder.getMappedDatasources().put(dsId, ds);
                    }

                    context.getFlowScope().put(SCHEMA_IS_SET, "true");
                    json.put("result", true);
                    context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
                } else {
                    // A rejected schema clears the parsed Schema, its file resource and the data
                    // source's schema, so the page then shows no schema.
                    removeSchema(holder);
                    context.getFlowScope().put(SCHEMA_DESIGN_FILE_NAME, "");
                    context.getFlowScope().put(SCHEMA_IS_SET, "false");
                }

            } else if (fileType.equals(UPLOAD_FILE_TYPE_SECURITY)) {
                try {
                    // Security files are only validated here. They are not parsed into the holder.
                    domainXMLValidator.validateSecurityFile(new String(multipartFile.getBytes(), "UTF-8"));
                } catch (DomainValidateException e) {
                    json.put("result", false);
                    json.put("message", escapeLineSeparator(e.getMessage()));
                    context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
                    cancelUpload = true;
                } catch (Exception e) {
                    json.put("result", false);
                    context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
                    cancelUpload = true;
                }

                if (!cancelUpload) {
                    // The uploaded file becomes a new local xml file resource that replaces the
                    // data source's security file, whether that was uploaded or referenced.
                    FileResource security = (FileResource) repository.newResource(holder.getExContext(), FileResource.class);
                    security.setFileType("xml");
                    security.setName(fileName);
                    security.setLabel("security");
                    security.setDescription("security");
                    security.setData(multipartFile.getBytes());

                    holder.getSlds().setSecurityFile(security);
                    json.put("result", true);
                    json.put("fileName", fileName);
                    context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
                }
            } else if (fileType.equals(UPLOAD_FILE_TYPE_BUNDLE)) {
                try {
                    // Loading into Properties only checks that the bytes parse, and the parsed
                    // values are discarded. Only an IOException is caught at this point.
                    Properties validateBundle = new Properties();
                    validateBundle.load(new ByteArrayInputStream(multipartFile.getBytes()));
                } catch (IOException e) {
                    json.put("result", false);
                    context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
                    cancelUpload = true;
                }
                if (!cancelUpload) {
                    // In edit mode, the bundle named by oldUri is removed first, matched by local
                    // name or reference URI, and the replacement is then appended.
                    String mode = context.getRequestParameters().get("mode");
                    if (mode != null && mode.equals("edit")) {
                        String oldUri = context.getRequestParameters().get("oldUri");
                        deleteBundle(oldUri, context);
                    }

                    FileResource bundleFile = (FileResource) repository.newResource(holder.getExContext(), FileResource.class);
                    bundleFile.setFileType("prop");
                    bundleFile.setName(fileName);
                    bundleFile.setLabel("bundle");
                    bundleFile.setDescription("bundle");
                    bundleFile.setData(multipartFile.getBytes());

                    SemanticLayerDataSourceBundle bundle = new SemanticLayerDataSourceBundleImpl();
                    bundle.setBundle(bundleFile);
                    // The locale string comes from the file name's suffix through LocaleHelper,
                    // and the file is stored as a local prop resource.
                    bundle.setLocaleStr(LocaleHelper.parseSuffixForLocale(fileName).toString());
                    holder.getSlds().getBundles().add(bundle);
                    json.put("result", true);
                    json.put("fileName", fileName);
                    context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
                }
            }
        } else {
            json.put("result", false);
            json.put("message", "invalid file");
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
        }

        return success();
    }

    /**
     * Clears the schema everywhere it is kept: the holder's file resource, the data source's
     * schema reference and the holder's parsed Schema.
     */
    private void removeSchema(SLDatasourceSessionHolder holder) {
        holder.setSchemaResource(null);
        holder.getSlds().deleteSchema();
        holder.setSchema(null);
    }

    /**
     * Serializes the held schema to XML and puts it in flash scope as ddSchema for the designer,
     * after resolveResourcesFilter has run over its data sets. The cast requires the held Schema
     * to be a SchemaImpl.
     */
    public Event prepareSchema(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        resolveResourcesFilter((SchemaImpl) holder.getSchema());
        String schemaXML = semanticLayerFactory.getXMLFromSchema(holder.getSchema());
        context.getFlashScope().put("ddSchema", schemaXML);

        return success();
    }

    /**
     * Calls getFilter on every data set of the schema. It passes the security resolver's relevant
     * grant lists when a resolver is set, and null otherwise. A null schema or a null resource
     * list is skipped.
     */
    private void resolveResourcesFilter(SchemaImpl schema) throws Exception{
        if (schema != null && schema.getResources() != null) {
            for(Object resource:  schema.getResources()) {
                if (resource instanceof AbstractSemanticLayerDataSet) {
                    AbstractSemanticLayerDataSet dataSet = (AbstractSemanticLayerDataSet) resource;
                    if (schema.getSecurityResolver() != null) {
                        dataSet.getFilter(schema.getSecurityResolver().getRelevantResourceAccessGrantLists());
                    } else {
                        dataSet.getFilter(null);
                    }
                }
            }
        }
    }

    /**
     * Hands the designer the mapping of schema ids to references through flash scope, under
     * ddDatasources.
     */
    public Event prepareDatasources(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        context.getFlashScope().put("ddDatasources", holder.getMappedDatasources());
        return success();
    }

    /**
     * Picks one bundle for the designer and puts it in flash scope as ddBundle, or null when there
     * are none. It prefers a bundle whose name equals the first bundle's base name plus
     * .properties. Next comes the first bundle whose file-name locale equals the current locale,
     * and last the first bundle. For example, if getBaseName of the first name yields labels, a
     * bundle named labels.properties wins even when it is listed later.
     */
    public Event prepareBundle(RequestContext context) throws Exception {
        getSessionHolder(context);
        List<FileResource> bundles = getBundles(context);
        String baseName = null;
        FileResource defaultBundle = null;
        String defaultBundleText = null;

        if (bundles != null && bundles.size() > 0) {
            for (FileResource bundle : bundles) {
                String fileName = bundle.getName();
                // baseName is fixed from the first bundle only, and every name is compared with
                // it.
                if (baseName == null)
                    baseName = LocaleHelper.getBaseName(fileName) + ".properties";
                if (fileName.equals(baseName)) {
                    defaultBundle = bundle;
                    break;
                }
            }
            if (defaultBundle == null)
                for (FileResource bundle : bundles) {
                    String fileName = bundle.getName();
                    Locale bundleLocale = LocaleHelper.parseSuffixForLocale(fileName);
                    // This second choice uses the locale of the current request, taken from
                    // LocaleContextHolder.
                    if (bundleLocale.equals(LocaleContextHolder.getLocale())) {
                        defaultBundle = bundle;
                        break;
                    }
                }
            if (defaultBundle == null)
                defaultBundle = bundles.get(0);
        }

        context.getFlashScope().put("ddBundle", defaultBundle);
        return success();
    }

    /**
     * Dereferences each bundle entry of the data source into its file resource through the
     * service, keeping the list order.
     */
    private List<FileResource> getBundles(RequestContext context) {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        List<FileResource> bundles = new ArrayList<FileResource>();
        Iterator iterator = holder.getSlds().getBundles().iterator();
        while (iterator.hasNext()) {
            SemanticLayerDataSourceBundle dataSourceBundle = (SemanticLayerDataSourceBundle) iterator.next();
            FileResource file = (FileResource) holder.getService().dereference(holder.getExContext(), dataSourceBundle.getBundle());
            bundles.add(file);
        }
        return bundles;
    }

    /**
     * Takes the schema XML that the designer left in flash scope as ddSchema, reparses it and
     * rebuilds the schema datasource ids from its JDBC data sets. If parsing fails, the held
     * Schema and ids stay as they were, yet the XML is still stored as the data source's schema.
     * An empty or missing ddSchema changes nothing.
     */
    public Event processSchema(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        String schemaXML = (String) context.getFlashScope().get("ddSchema");

        if (schemaXML != null && schemaXML.length() > 0) {
            boolean isEmptySchema = false;

            try {
                holder.setSchema(semanticLayerFactory.getSchemaFromXML(schemaXML));
            } catch (Exception e) {
                isEmptySchema = true;
            }

            if (!isEmptySchema) {
                // A schema without a resource list ends up with no ids, so nothing then needs
                // mapping.
                if ((holder.getSchema().getResourceObjectsHolder().getResources()) != null) {
                    Iterator i = holder.getSchema().getResourceObjectsHolder().getResources().iterator();
                    holder.getSchemaDatasources().clear();

                    while (i.hasNext()) {
                        AbstractSemanticLayerDataSet dataSet = (AbstractSemanticLayerDataSet) i.next();
                        if (dataSet instanceof JdbcBaseDataSet) {
                            holder.getSchemaDatasources().add(dataSet.getDatasourceId());
                        }
                    }
                } else {
                    holder.getSchemaDatasources().clear();
                }
            }
            // The designer's XML is stored under the fixed name schema.xml, replacing the name of
            // any uploaded file.
            holder.getSlds().setSchema(createSchemaResource("schema.xml", schemaXML, context));
            context.getFlowScope().put(SCHEMA_IS_SET, "true");
        }

        return success();
    }

    /**
     * Reads the designer's list of PresentationDataSource objects from flash scope and rebuilds
     * from it both the selected URIs and the design-id mapping. An empty or missing list keeps the
     * current ones. In either case, flow scope gets the current selection again.
     */
    public Event processDesignerDatasources(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        List datasources = (List) context.getFlashScope().get("ddDatasources");

        if (datasources != null && datasources.size() > 0) {
            holder.setSelectedDatasources(new HashSet());
            holder.setMappedDatasources((Map<String, ResourceReference>) new LinkedHashMap());
            Iterator ii = datasources.iterator();
            while (ii.hasNext()) {
                PresentationDataSource ds = (PresentationDataSource) ii.next();
                holder.getSelectedDatasources().add(ds.getUri());
                // A repeated design id keeps its last URI, and several ids may share one URI,
                // which the set stores once.
                holder.getMappedDatasources().put(ds.getDesignId(), new ResourceReference(ds.getUri()));
            }        
        }
        context.getFlowScope().put(SELECTED_DATASOURCES, holder.getSelectedDatasources());
        context.getFlowScope().put(SELECTED_DATASOURCES_JSON, new JSONArray(holder.getSelectedDatasources()).toString());
       
        return success();
    }

    /**
     * Builds a new local xml file resource from the XML text encoded as UTF-8 and stores it as the
     * holder's schema resource. It returns the resource so the caller can attach it to the data
     * source.
     */
    private FileResource createSchemaResource(String fileName, String schemaXML, RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        holder.setSchemaResource((FileResource) repository.newResource(holder.getExContext(), FileResource.class));
        holder.getSchemaResource().setFileType("xml");
        holder.getSchemaResource().setName(fileName);
        holder.getSchemaResource().setLabel("schema");
        holder.getSchemaResource().setDescription("schema");
        holder.getSchemaResource().setData(schemaXML.getBytes("UTF-8"));
        return holder.getSchemaResource();
    }

    /**
     * Reads a file resource's bytes from the repository by its URI. It is used when the resource
     * object carries no loaded data.
     */
    private byte[] getData(FileResource fr,RequestContext context) {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        FileResourceData data = repository.getResourceData(holder.getExContext(), fr.getURIString());

        return data.getData();
    }
    
    /**
     * Streams either the security file or one bundle as an attachment. A securityFile parameter
     * with any value wins over bundle, and the bundle parameter is matched against each bundle's
     * file name or repository URI. Bytes come from the resource or, when none are loaded, from the
     * repository. Repository errors are wrapped in a JSException.
     */
    public Event downloadFile(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        Map parameters = context.getRequestParameters().asMap();
        byte[] bytes = null;
        String securityFile = (String) parameters.get("securityFile");
        String bundle = (String) parameters.get("bundle");
        String contentType = null;
        String fileName = "";
        try {
            if(securityFile != null) {
                contentType = "text/xml;charset=UTF-8";
                FileResource fres = (FileResource) holder.getService().dereference(holder.getExContext(), holder.getSlds().getSecurityFile());
                fileName = fres.getName();
                bytes = fres.getData();
                if (bytes == null)
                    bytes = getData(fres, context);
            } else if(bundle != null ) {
                contentType = "text/properties;charset=UTF-8";
                Iterator iterator = holder.getSlds().getBundles().iterator();
                while (iterator.hasNext()) {
                    SemanticLayerDataSourceBundle dataSourceBundle = (SemanticLayerDataSourceBundle) iterator.next();
                    FileResource fres = (FileResource) holder.getService().dereference(holder.getExContext(), dataSourceBundle.getBundle());
                    // a bundle is matched either by file name or by repository URI
                    fileName = fres.getName();
                    if (fileName.equals(bundle) || fres.getURIString().equals(bundle)) {
                        bytes = fres.getData();
                        if (bytes == null)
                            bytes = getData(fres, context);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new JSException("Error when geting resource from repository.",e);
        }

        // The response is written directly here, so recordResponseComplete tells Web Flow not to
        // render a view afterward.
        HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getNativeResponse();
        response.setContentType(contentType);
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        response.setHeader("Pragma", "");
        response.setHeader("Cache-Control", "no-store");
        ServletOutputStream stream = response.getOutputStream();
        stream.write(bytes);
        stream.flush();
        stream.close();
        context.getExternalContext().recordResponseComplete();
        return success();
    }

    /**
     * Answers the schema's JDBC datasource ids as a JSON array. Unlike the other actions, it puts
     * the JSONArray object itself, not its text, in request scope.
     */
    public Event getSchemaDatasources(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        JSONArray schemaDatasourcesJSON = new JSONArray(holder.getSchemaDatasources());
        context.getRequestScope().put(AJAX_RESPONSE_MODEL, schemaDatasourcesJSON);

        return success();
    }


    /**
     * Replaces the selection and the mapping from the datasources and mappedDatasources JSON
     * parameters, and answers which table conversion the client may request. getIdForSwitchVds
     * must run first because it compares the previous selection with the new one, and the clear
     * below discards the previous one.
     */
    public Event setDatasources(RequestContext context) throws Exception {
        String[] vdsConversionIds = getIdForSwitchVds(context);

        SLDatasourceSessionHolder holder = getSessionHolder(context);

        JSONArray datasourcesUri = new JSONArray(context.getRequestParameters().get("datasources"));
        JSONArray mappedDs = new JSONArray(context.getRequestParameters().get("mappedDatasources"));

        holder.getSelectedDatasources().clear();
        for(int i=0; i < datasourcesUri.length(); i++)
            holder.getSelectedDatasources().add(datasourcesUri.get(i));

        holder.getMappedDatasources().clear();
        // Each array element is an object of designId-to-uri pairs; for example,
        // [{"sales":"/ds/a"}] maps sales to /ds/a.
        for(int i=0; i < mappedDs.length(); i++) {
            JSONObject jsonObject = mappedDs.getJSONObject(i);
            Iterator iter = jsonObject.keys();
            while (iter.hasNext()) {
                String designId = (String) iter.next();
                holder.getMappedDatasources().put(designId, new ResourceReference(jsonObject.getString(designId)));
            }
        }

        // With a single schema data source, keep only the first mapping under its id
        if (holder.getSchemaDatasources().size() == 1 && holder.getMappedDatasources().size() > 0) {
            // For example, the mappings {a: /ds/x, b: /ds/y} with the single schema id sales
            // become {sales: /ds/x} when a comes first in the map's iteration order. With no
            // mappings, nothing is added.
            String dsId = holder.getSchemaDatasources().iterator().next();
            ResourceReference ds = holder.getMappedDatasources().values().iterator().next();
            holder.getMappedDatasources().clear();
            holder.getMappedDatasources().put(dsId, ds);
        }

        JSONObject responseJson = new JSONObject();
        // TO_VDS is checked first, so at most one key is sent; with neither, the answer is {}.
        if (vdsConversionIds[TO_VDS] != null) {
            responseJson.put(PREPEND_SUB_DS_ID_KEY, vdsConversionIds[TO_VDS]);
        } else if (vdsConversionIds[FROM_VDS] != null) {
            responseJson.put(REMOVE_SUB_DS_ID_KEY, vdsConversionIds[FROM_VDS]);
        }
        context.getRequestScope().put(AJAX_RESPONSE_MODEL, responseJson.toString());

        return success();
    }

    /**
     * Rewrites the table names of the held schema to carry the sub data source id given as
     * prependSubDsId, then answers {}. A missing or empty parameter returns an error event
     * carrying an IllegalArgumentException.
     */
    public Event convertTablesToVds(RequestContext context) {
        String subDsId = context.getRequestParameters().get(PREPEND_SUB_DS_ID_KEY);
        if (StringUtils.isEmpty(subDsId)) {
            return error(new IllegalArgumentException("Table conversion to VDS requested but parameter prependSubDsId not specified"));
        }

        SLDatasourceSessionHolder holder = getSessionHolder(context);
        Schema schema = holder.getSchema();
        prependSubDsIdToTables(subDsId, schema);

        context.getRequestScope().put(AJAX_RESPONSE_MODEL, "{}");
        return success();
    }

    /**
     * Strips the sub data source id given as removeSubDsId from the held schema's table names,
     * then answers {}. A missing or empty parameter returns an error event.
     */
    public Event convertTablesFromVds(RequestContext context) {
        String subDsId = context.getRequestParameters().get(REMOVE_SUB_DS_ID_KEY);
        if (StringUtils.isEmpty(subDsId)) {
            return error(new IllegalArgumentException("Table conversion from VDS requested but parameter removeSubDsId not specified"));
        }

        SLDatasourceSessionHolder holder = getSessionHolder(context);
        Schema schema = holder.getSchema();
        removeSubDsIdFromTables(subDsId, schema);

        context.getRequestScope().put(AJAX_RESPONSE_MODEL, "{}");
        return success();
    }

    /**
     * Changes only JdbcTableDataSet resources. A name that already contains a dot gets the id plus
     * an underscore, and any other name gets the id plus a dot. For example, with ds1, orders
     * becomes ds1.orders and public.orders becomes ds1_public.orders.
     */
    private void prependSubDsIdToTables(String subDsId, Schema schema) {
        for (ResourceObject resource: schema.getResourceObjectsHolder().getResources()) {
            if (resource instanceof JdbcTableDataSet) {
                JdbcTableDataSet jdbcRes = (JdbcTableDataSet) resource;
                if (jdbcRes.getTableName().contains(".")) {
                    jdbcRes.setTableName(subDsId + '_' + jdbcRes.getTableName());
                } else {
                    jdbcRes.setTableName(subDsId + '.' + jdbcRes.getTableName());
                }
            }
        }
    }

    /**
     * Reverses prependSubDsIdToTables by stripping a leading id_ or, failing that, a leading id.
     * (id followed by a dot). For example, with ds1, ds1_public.orders gives public.orders,
     * ds1.orders gives orders, and other names stay unchanged.
     */
    private void removeSubDsIdFromTables(String subDsId, Schema schema) {
        String subDsId_ = subDsId + '_';
        String subDsIdDot = subDsId + '.';

        for (ResourceObject resource: schema.getResourceObjectsHolder().getResources()) {
            if (resource instanceof JdbcTableDataSet) {
                JdbcTableDataSet jdbcRes = (JdbcTableDataSet) resource;
                String tableName = jdbcRes.getTableName();
                if (tableName.startsWith(subDsId_)) {
                    tableName = tableName.substring(subDsId_.length());
                }
                // The length check allows only one prefix to be removed, so ds1_ds1.x becomes
                // ds1.x rather than x.
                if (tableName.length() == jdbcRes.getTableName().length() && tableName.startsWith(subDsIdDot)) {
                    tableName = tableName.substring(subDsIdDot.length());
                }
                jdbcRes.setTableName(tableName);
            }
        }
    }

    /**
     * Compares the single previously selected data source with the single one in the datasources
     * parameter. Slot TO_VDS holds a sub id when the new source is a virtual data source that
     * contains the old one. Slot FROM_VDS holds one when the old source is a virtual data source
     * that contains the new one. Every other case, including no schema or more than one data
     * source on either side, gives two nulls.
     */
    private String[] getIdForSwitchVds(RequestContext context) throws JSONException {
        String[] ret = new String[2];

        SLDatasourceSessionHolder holder = getSessionHolder(context);
        if (holder.getSelectedDatasources().size() == 1 && holder.getSchema() != null) {
            // The selection has exactly one element here, so toArray()[0] is that element.
            String origDsUri = (String) holder.getSelectedDatasources().toArray()[0];

            JSONArray datasourcesUri = new JSONArray(context.getRequestParameters().get("datasources"));
            if(datasourcesUri.length() != 1) {
                return ret;
            }
            String targetDsUri = (String) datasourcesUri.get(0);
            ret[TO_VDS] = getSubDsId(targetDsUri, origDsUri);
            ret[FROM_VDS] = getSubDsId(origDsUri, targetDsUri);
            return ret;
        }
        return ret;
    }

    /**
     * Returns the key under which the virtual data source at vdsUri maps subDsUri. It returns null
     * when vdsUri is not a virtual data source or does not contain subDsUri; the first match in
     * the map's iteration order wins.
     */
    private String getSubDsId(String vdsUri, String subDsUri) {
        DataSource targetDs = (DataSource) repository.getResource(null, vdsUri);
        if (!(targetDs instanceof VirtualReportDataSource)) {
            return null;
        }
        VirtualReportDataSource targetVds = (VirtualReportDataSource) targetDs;

        for(Map.Entry<String, ResourceReference> subDsEntry : targetVds.getDataSourceUriMap().entrySet()) {
            if (subDsUri.equals(subDsEntry.getValue().getReferenceURI())) {
                return subDsEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Replaces the whole mapping with the pairs from the mappedDatasources JSON array, in the same
     * format as setDatasources, with a later duplicate design id winning. The selection is left
     * untouched, and no answer is written.
     */
    public Event mapDatasources(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        JSONArray jsonArray = new JSONArray(context.getRequestParameters().get("mappedDatasources"));
        holder.getMappedDatasources().clear();

        for(int i=0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Iterator iter = jsonObject.keys();

            while (iter.hasNext()) {
                String designId = (String) iter.next();
                holder.getMappedDatasources().put(designId, new ResourceReference(jsonObject.getString(designId)));
            }
        }

        return success();
    }

    /**
     * Copies label, description, folder and, in create mode, the id from the request into the held
     * resource, as save does, but without writing it. It then republishes these values, plus the
     * selection, schema state, bundles, security file and tenant values, to flow and flash scope
     * for redisplay.
     */
    public Event processParameters(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
         holder.getSlds().setLabel(context.getRequestParameters().get(SL_NAME));
        String mode = (String) context.getFlowScope().get(MODE);
        if (mode != null && mode.equals("create"))
            holder.getSlds().setName(getSLDatasourceName(context.getRequestParameters().get(SL_RESOURCE_ID)));
        holder.getSlds().setDescription(context.getRequestParameters().get(SL_DESCRIPTION));
        holder.getSlds().setParentFolder(context.getRequestParameters().get(SL_LOCATION));
        context.getFlowScope().put(SL_NAME, holder.getSlds().getLabel());
        context.getFlowScope().put(SL_RESOURCE_ID, holder.getSlds().getName());
        context.getFlowScope().put(SL_LOCATION, holder.getSlds().getParentFolder());
        context.getFlowScope().put(SL_DESCRIPTION, holder.getSlds().getDescription());
        context.getFlowScope().put(SELECTED_DATASOURCES, holder.getSelectedDatasources());
        context.getFlowScope().put(SELECTED_DATASOURCES_JSON, new JSONArray(holder.getSelectedDatasources()).toString());
        // Schema state follows the data source's schema reference, while the file name is taken
        // from the holder's schema resource.
        if (holder.getSlds().getSchema() != null) {
            context.getFlowScope().put(SCHEMA_DESIGN_FILE_NAME, holder.getSchemaResource().getName());
            context.getFlowScope().put(SCHEMA_IS_SET, "true");
        }
        else {
            context.getFlowScope().put(SCHEMA_DESIGN_FILE_NAME, "");
            context.getFlowScope().put(SCHEMA_IS_SET, "false");
        }
        context.getFlowScope().put(FIRST_LOAD, "false");
        context.getFlashScope().put(SL_BUNDLES, getBundlesNames(holder.getSlds().getBundles(),context).toString());
        context.getFlashScope().put(SL_SECURITY_FILE, getSecurityFileName(holder.getSlds().getSecurityFile()));
        context.getFlowScope().put("organizationId", securityContextProvider.getContextUser().getTenantId());
        context.getFlowScope().put("publicFolderUri", configuration.getPublicFolderUri());
        return success();
    }

    /**
     * Returns JSON-ready text. With no file it returns the bare word null; otherwise it returns
     * the local resource name or the reference URI in double quotes, for example "security.xml".
     */
    private String getSecurityFileName(ResourceReference securityFile) {
        if (securityFile == null)
            return "null";
        StringBuilder result = new StringBuilder();
        if (securityFile.isLocal()) {
            Resource resourceRef = securityFile.getLocalResource();
            return result.append('"').append(resourceRef.getName()).append('"').toString();
        }
        return result.append('"').append(securityFile.getReferenceURI()).append('"').toString();
    } 

    /**
     * Builds a JSON array with one entry per bundle. A local bundle gives its file name,
     * dereferenced through the service; any other bundle gives its reference URI. A null list
     * gives an empty array.
     */
    private JSONArray getBundlesNames(List bundles, RequestContext context) {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        JSONArray result = new JSONArray();
        if (bundles != null) {
            Iterator i = bundles.iterator();
            while (i.hasNext()) {
                String bundle = "";
                SemanticLayerDataSourceBundle dataSourceBundle = (SemanticLayerDataSourceBundle) i.next();
                if (dataSourceBundle.getBundle().isLocal()) {
                    FileResource resource = (FileResource) holder.getService().dereference(holder.getExContext(), dataSourceBundle.getBundle());
                    bundle = resource.getName();
                } else {
                    String uri = dataSourceBundle.getBundle().getReferenceURI();
                    bundle = uri;
                }
                result.put(bundle);
            }
        }
        return result;
    }

    /**
     * Adds a bundle that refers to an existing repository file by URI, with the locale taken from
     * that file's name suffix. In edit mode, the bundle given by oldUri is removed first. A
     * missing or empty bundleUri does nothing and leaves no answer.
     */
    public Event addBundleFromRepo(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        String bundleUri = context.getRequestParameters().get("bundleUri");
        if (bundleUri != null && !bundleUri.equals("")) {
            String mode = context.getRequestParameters().get(MODE);
            if (mode != null && mode.equals("edit")) {
                String oldUri = context.getRequestParameters().get("oldUri");
                deleteBundle(oldUri, context);
            }
            // The resource is fetched only to read its name for the locale suffix. The bundle
            // itself stores the URI, and the answer reports the URI as fileName.
            String fileName = repository.getResource(holder.getExContext(), bundleUri).getName();
            SemanticLayerDataSourceBundle bundle = new SemanticLayerDataSourceBundleImpl();
            bundle.setBundleReference(bundleUri);
            bundle.setLocaleStr(LocaleHelper.parseSuffixForLocale(fileName).toString());
            holder.getSlds().getBundles().add(bundle);
            JSONObject json = new JSONObject();
            json.put("fileName", bundleUri);
            json.put("result", true);
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
        }
        return success();
    }

    /**
     * Points the security file at a repository URI, replacing any uploaded one. A missing or empty
     * securityUri changes nothing and leaves no answer.
     */
    public Event addSecurityFromRepo(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        String securityUri = context.getRequestParameters().get("securityUri");
        if (securityUri != null && !securityUri.equals("")) {
            holder.getSlds().setSecurityFileReference(securityUri);
            JSONObject json = new JSONObject();
            json.put("result", true);
            json.put("fileName", securityUri);
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
        }
        return success();
    }

    /**
     * Removes every bundle whose local file name or reference URI equals one of the strings in the
     * deletedBundles JSON array. It answers with that array, including entries that matched
     * nothing.
     */
    public Event deleteBundle(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        String deletedBundles = context.getRequestParameters().get("deletedBundles");
        JSONArray jsonArray = new JSONArray(deletedBundles);
        List removedBundles = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            Iterator iter = holder.getSlds().getBundles().iterator();
            while (iter.hasNext()) {
                SemanticLayerDataSourceBundle dataSourceBundle = (SemanticLayerDataSourceBundle) iter.next();
                if (dataSourceBundle.getBundle().isLocal()) {
                    Resource resource = dataSourceBundle.getBundle().getLocalResource();
                    if (resource.getName().equals(jsonArray.get(i)))
                        removedBundles.add(dataSourceBundle);
                } else if (dataSourceBundle.getBundle().getReferenceURI().equals(jsonArray.get(i)))
                    removedBundles.add(dataSourceBundle);
            }
        }
        // Matches are collected first and removed after the loops, so the list does not change
        // while its iterators are open. A bundle matched by two entries is removed once.
        holder.getSlds().getBundles().removeAll(removedBundles);
        JSONObject json = new JSONObject();
        json.put("result", true);
        json.put("removedBundles", jsonArray);
        context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
        return success();
    }

    /**
     * Drops the data source's security file, whether uploaded or referenced, and answers result
     * true.
     */
    public Event deleteSecurity(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        holder.getSlds().deleteSecurityFile();
        JSONObject json = new JSONObject();
        json.put("result", true);
        context.getRequestScope().put(AJAX_RESPONSE_MODEL, json.toString());
        return success();
    }
    /**
     * Removes the first bundle whose local name or reference URI equals uri. With no match,
     * deleted stays null and is passed to remove.
     */
    protected void deleteBundle(String uri, RequestContext context) {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        Iterator iter = holder.getSlds().getBundles().iterator();
        SemanticLayerDataSourceBundle deleted = null;
        while (iter.hasNext()) {
            SemanticLayerDataSourceBundle dataSourceBundle = (SemanticLayerDataSourceBundle) iter.next();
            if (dataSourceBundle.getBundle().isLocal()) {
                Resource resource = dataSourceBundle.getBundle().getLocalResource();
                if (resource.getName().equals(uri)) {
                    deleted = dataSourceBundle;
                    break;
                }
            } else if (dataSourceBundle.getBundle().getReferenceURI().equals(uri)) {
                deleted = dataSourceBundle;
                break;
            }
        }
        holder.getSlds().getBundles().remove(deleted);        
    }

    public Event cleanSession(RequestContext context) throws Exception {
        cleanSessionVariables(context);
        return success();
    }

    /**
     * Removes the four tree providers that initAction put in the session. The session holder
     * itself stays in the session.
     */
    protected void cleanSessionVariables(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        session.remove(REPOSITORY_TREE_FOLDERS_PROVIDER);
        session.remove(REPOSITORY_TREE_DATA_SOURCE_PROVIDER);
        session.remove(REPOSITORY_TREE_BUNDLE_PROVIDER);
        session.remove(REPOSITORY_TREE_SECURITY_PROVIDER);
    }

    /**
     * Returns the holder stored under sessionHolder, creating and storing an empty one on first
     * use. One holder serves every request in the same HTTP session, and initAction resets its
     * fields when a new wizard starts.
     */
    private SLDatasourceSessionHolder getSessionHolder(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        SLDatasourceSessionHolder holder = (SLDatasourceSessionHolder) session.get(SESSION_HOLDER);
        if (holder == null) {
            holder = new SLDatasourceSessionHolder();
            session.put(SESSION_HOLDER, holder);
        }
        return holder;
    }

    /**
     * Republishes the bundle and security file names to flash scope after file changes, in the
     * same JSON text form that initAction uses.
     */
    public Event processFiles(RequestContext context) throws Exception {
        SLDatasourceSessionHolder holder = getSessionHolder(context);
        context.getFlashScope().put(SL_BUNDLES, getBundlesNames(holder.getSlds().getBundles(),context).toString());
        context.getFlashScope().put(SL_SECURITY_FILE, getSecurityFileName(holder.getSlds().getSecurityFile()));
        return success();
    }
    /**
     * Turns each \n into <br/>; for example, a\nb becomes a<br/>b. \r is left unchanged, and null
     * passes through.
     */
    private String escapeLineSeparator(String s){
        if(s!=null) { 
            s = s.replaceAll("\n", "<br/>");
        }
        return s;
    }

    public TreeDataProvider getRepositoryTreeFoldersProvider() {
        return repositoryTreeFoldersProvider;
    }

    public void setRepositoryTreeFoldersProvider(TreeDataProvider repositoryTreeFoldersProvider) {
        this.repositoryTreeFoldersProvider = repositoryTreeFoldersProvider;
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    public AbstractPlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(AbstractPlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    public DomainXMLValidator getDomainXMLValidator() {
        return domainXMLValidator;
    }

    public void setDomainXMLValidator(DomainXMLValidator domainXMLValidator) {
        this.domainXMLValidator = domainXMLValidator;
    }

    public DomainValidator getDomainValidator() {
        return domainValidator;
    }

    public void setDomainValidator(DomainValidator domainValidator) {
        this.domainValidator = domainValidator;
    }

    public BeanFactory getBeanFactory() {
        return beanFactory;
    }

    /**
     * Called by Spring because the class is BeanFactoryAware. initAction looks up
     * dataSourceTreeDataProvider through this factory.
     */
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    public void setDataSourceTypes(List dataSourceTypes) {
        this.dataSourceTypes = dataSourceTypes;
    }

}
