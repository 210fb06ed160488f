package com.brirenex.ji.semantic.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocTreeFieldSet;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.TableElement;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.StringMatchOperator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.FieldGroupImpl;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.PresentationObjects;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DomainDataSetExpressionEvaluator;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.AbstractPresentationObject;
import com.brirenex.commons.semantic.impl.DataDefinerUnitImpl;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.rule.Comparison;
import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.JSONToRuleConverter;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.RuleType;
import com.brirenex.commons.semantic.staging.DataStagingConfig;
import com.brirenex.commons.semantic.staging.DataStagingHelper;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.semantic.staging.DataStrategyControlImpl;
import com.brirenex.commons.semantic.staging.DataStrategyProperties;
import com.brirenex.commons.semantic.tree.ItemFilter;
import com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider;
import com.brirenex.commons.semantic.tree.SaveSemanticLayerTreeDataProvider;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.RepositoryConfiguration;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.semantic.service.InputControlBuilder;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.springframework.context.MessageSource;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Controller for QueryBuilder web flow
 */
public class QueryBuilderAction extends BaseSemanticLayerAction implements ResourceLoaderAware, DataStrategyProperties {

    /**
     * Attribute keys shared by the flow's steps. Each value is stored under one of these strings
     * in the session map, flow scope, request scope or flash scope, so every read must use the
     * same constant as the matching put, or it silently gets null.
     */
    public static final String SL_URI = "semantic-layer-uri";
    public static final String SL_VERSION = "semantic-layer-version";
    public static final String SL_SCHEMA_OBJECT = "semantic-layer-schema-object";
    /**
     * Session lists of FileResource bundles. setSchemaBundles fills the schema's list. The report
     * unit's list starts from the loaded unit or from the schema, and addBundlesToReport copies it
     * into the saved unit.
     */
    public static final String SL_REPORT_UNIT_BUNDLES = "semantic-layer-report-unit-bundles";
    public static final String SL_SCHEMA_BUNDLES = "semantic-layer-schema-bundles";
    public static final String SL_SCHEMA_LABEL_RESOLVER = "semantic-layer-schema-label-resolver";
    public static final String SL_SCHEMA_TREE_MODEL = "slSchemaTreeModel";
    public static final String SL_TREE_DATA_PROVIDER = "semantic-layer-tree-data-provider";
    /**
     * Session list of the user's selected presentation objects. processParameters replaces it on
     * each selection post, and removeRulesIfNoItems and getAvailableValues read it.
     */
    public static final String SL_QUERY_LIST_OBJECT = "semantic-layer-query-list-object";
    public static final String SL_QUERY_TREE_DATA_PROVIDER = "semantic-layer-query-tree-data-provider";
    public static final String SL_TABLE_TREE_DATA_PROVIDER = "slTableTreeDataProvider";
    public static final String SL_SORTED_QUERY_TREE = "slSortedQueryTree";
    public static final String SL_SORTED_QUERY_LIST = "slSortedQueryList";
    public static final String SL_SORT_ORDER = "slSortOrder";
    /**
     * Session lists holding the selection in two shapes: the grouped tree, and a flat list of
     * items with dotted hierarchical labels. getQueryList picks one of them from the
     * slIsTableAsList flow flag.
     */
    public static final String SL_SORTED_QUERY_TREE_OBJECTS = "slSortedQueryTreeObjects";
    public static final String SL_SORTED_QUERY_LIST_OBJECTS = "slSortedQueryListObjects";
    public static final String SL_TABLE_LIST_DATA_ORDER = "slTableListDataOrder";
    public static final String SL_TABLE_TREE_DATA_NAMES = "sl-table-tree-data-names";
    public static final String SL_TABLE_LIST_DATA_NAMES = "sl-table-list-data-names";
    public static final String SORTED_TREE_PARENTS_COUNT = "parentsCount";
    public static final String SORTED_LIST_PARENTS_NAMES = "parentsNames";
    public static final String SORTED_TREE_MODEL = "sortedTreeModel";
    public static final String SORTED_TREE = "sortedTree";
    public static final String SORTED_LIST = "sortedList";
    public static final String SL_SORTED_TREE_AS_LIST = "slSortedTreeAsList";
    public static final String SL_SORTED_ITEMS_AS_LIST = "slSortedItemsAsList";
    public static final String SL_TABLE_SORTED_TREE_LABELS = "slTableSortedTreeLabels";
    public static final String SL_TABLE_SORTED_LIST_LABELS = "slTableSortedListLabels";
    public static final String IS_SIMPLE_LIST_CHECKBOX = "isSimpleListCheckbox";
    public static final String TREE_ITEM_ORIGINAL_LABELS = "treeItemOriginalLabels";
    public static final String TREE_ITEM_ORIGINAL_LABELS_JSON = "treeItemOriginalLabelsJSON";
    public static final String SORTED_TREE_PARENTS_MAP = "sortedTreeParentsMap";
    public static final String SELECTED_MODEL = "selectedModel";
    public static final String SELECTED_OBJECT_MODEL = "selectedObjectModel";
    public static final String AJAX_RESPONSE_MODEL = "ajaxResponseModel";
    public static final String AJAX_RESPONSE_SUCCESS = "success";
    /**
     * Request parameter carrying the posted filter rules as JSON. updateRules converts them into
     * PresentationRule objects and stores them under SL_RULES_PROVIDER.
     */
    public static final String SL_RULES = "slRules";
    public static final String SL_RULES_TYPES = "slRulesTypes";
    public static final String SL_RULES_DATE_VALUES = "slRulesDateValues";
    public static final String SL_RULES_TIME_VALUES = "slRulesTimeValues";
    public static final String SL_RULES_SPECIFIC_DATE_VALUES = "slRulesSpecificDateValues";
    public static final String SL_RULES_PROVIDER = "slRulesProvider";
    public static final String SL_OBJECT_TYPE_MAP = "slObjectTypeMap";
    public static final String DECIMAL_SEPARATOR_FOR_USER_LOCALE = "decimalSeparatorForUserLocale";
    public static final String GROUPING_SEPARATOR_FOR_USER_LOCALE = "groupingSeparatorForUserLocale";
    public static final String REPORT_TYPE = "reportType";
    public static final String ADHOC_REPORT_TYPE = "adhocReportType";
    public static final String REPOSITORY_TREE_FOLDERS_PROVIDER = "repositoryTreeFoldersProvider";
    public static final String TIME_OFFSET = "timeOffset";
    public static final String DATE_FORMAT = "dateFormat";
    public static final String DATETIME_FORMAT = "dateTimeFormat";
    public static final String TIME_FORMAT = "timeFormat";
    public static final String DATE_MONTHS = "dateMonths";
    public static final String DATE_SHORT_MONTHS = "dateShortMonths";
    public static final String DATE_WEEKDAYS = "dateWeekdays";
    public static final String DATE_SHORT_WEEKDAYS = "dateSnortWeekdays";
    public static final String CALENDAR_DATE_FORMAT = "calendarDateFormat";
    public static final String CALENDAR_DATETIME_SEPARATOR = "calendarDateTimeSeparator";
    public static final String CALENDAR_DATETIME_FORMAT = "calendarDateTimeFormat";
    public static final String CALENDAR_TIME_FORMAT = "calendarTimeFormat";
    public static final String VALIDATION_DATE_PATTERN = "validationDatePatten";
    public static final String VALIDATION_DATETIME_PATTERN = "validationDateTimePatten";
    public static final String SL_TOPIC_LABEL = "slTopicLabel";
    public static final String SL_TOPIC_DESCRIPTION = "slTopicDesc";
    public static final String SL_TOPIC_LOCATION = "slTopicLocation";
    public static final String SL_TOPIC_STAGING_MAX_MINUTES = "slTopicStagingMaxMinutes";
    public static final String SL_TOPIC_STAGING_MIN_MINUTES = "slTopicStagingMinMinutes";
    public static final String SL_REPORT_URI = "slReportUri";
    public static final String SL_REPORT_UNIT_NAME = "slReportUnitName";
    public static final String SL_REPORT_UNIT_LABEL = "slReportUnitLabel";
    public static final String SL_REPORT_UNIT_DESCRIPTION = "slReportUnitDesc";
    public static final String SL_REPORT_UNIT_LOCATION = "slReportUnitLocation";
    public static final String DATA_DEFINER_UNIT = "dataDefinerUnit";
    public static final String ORIGINAL_NAME_DATA_DEFINER_UNIT = "originalNameDataDefinerUnit";
    public static final String ORIGINAL_LABEL_DATA_DEFINER_UNIT = "originalLabelDataDefinerUnit";
    public static final String ORIGINAL_LOCATION_DATA_DEFINER_UNIT = "originalLocationDataDefinerUnit";
    /**
     * Prefix of the script assignment strings built by createDateValue, for example
     * SLQBRules.DateComponent.calendarYear['during']['thisWeek'] = [...].
     */
    public static final String SL_DATE_PROPERTY_NAME = "SLQBRules.DateComponent";
    /**
     * Request parameter naming the domain URI when a new unit is created; initAction decodes it
     * and loads that schema.
     */
    public static final String SL_REPORT_URI_FOR_ADHOC = "realm";
    /**
     * Sent back by getAvailableValues, wrapped in double quotes as a JSON string, when the value
     * query exceeds its row limit.
     */
    public static final String SL_INFO_TOO_MANY_ROWS = "INFO:TOO_MANY_ROWS";

    public static final String PARENT_FOLDER_URI = "ParentFolderUri";
    public static final String UNIT_URI = "uri";

    /**
     * Flow attribute telling whether the wizard edits an existing unit or creates one;
     * prepareReportUnit and checkIfExists branch on EDIT_MODE.
     */
    public static final String MODE = "wizardMode";
    public static final String EDIT_MODE = "editMode";
    public static final String CREATE_MODE = "createMode";

    /**
     * Flow attribute set by initAction and updateTopicInfo: SAVE when the target URI equals that
     * of the unit being edited, SAVE_AS otherwise.
     */
    public static final String SAVE_MODE = "saveMode";
    public static final String SAVE = "save";
    public static final String SAVE_AS = "saveAs";

    public static final String PAGE = "page";
    public static final String DATA_PAGE = "data";
    public static final String FILTER_PAGE = "filters";
    public static final String DISPLAY_PAGE = "display";
    public static final String TOPIC_PAGE = "topic";

    /**
     * Session keys for the temporary unit's name and full repository path. getReportUnitTempName
     * generates them once and reuses them, so repeated temporary saves in one session target a
     * single unit.
     */
    public static final String TEMP_DOMAIN_TOPIC_UNIT_NAME = "tempDomainTopicUnitName";
    public static final String TEMP_DOMAIN_TOPIC_UNIT_ABSOLUTE_NAME = "tempDomainTopicUnitAbsoluteName";

    public static final String REPORT_RESOURCE_BUNDLE = "reportResourceBundle";
    /**
     * Request parameter of updateReportBundles. "true" keeps the report's bundles and relabels the
     * trees from them; "false" replaces them with the schema's bundles.
     */
    public static final String USE_REPORT_BANDLES = "slUseReportBundles";

    /**
     * Flow flag raised by initAction when the report unit's bundles differ from the schema's in
     * count or names; updateReportBundles clears it.
     */
    public static final String BUNDLES_CONFLICT = "slBundlesConflict";
    public static final String AJAX_RESPONSE_ERROR_CHANGE_BUNDLES = "errorChangeBundles";

    public static final String ITEMS_USED_IN_RULES = "itemsUsedInRules";

    public static final String CONSTANT_RESOURCE_IDS = "constantReourceIds";

    /**
     * Flow flag set in create mode telling whether the current user belongs to a tenant.
     */
    private static final String HAS_TENANT_ID = "hasTenantId";
    /**
     * Flash-scope JSON object. Its DELETED_FIELDS and MOVED_FIELDS arrays list the tree URIs, such
     * as /orders/amount, of items that getItemsForQueryTree reported as deleted or as invalid.
     */
    private static final String INVALID_DOMAIN_FIELDS = "invalidDomainFields";
    private static final String DELETED_FIELDS = "deletedFields";
    private static final String MOVED_FIELDS = "movedFields";

    protected final Log log = LogFactory.getLog(getClass());
    private AbstractPlatformTransactionManager transactionManager;
    private RepositoryService repository;
    private EngineService engineService;
    private LegacyMetadataService legacyMetadataService;
    private MessageSource messages;
    private SemanticLayerFactory semanticLayerFactory;
    private String queryLanguageFlowAttribute;
    private ConfigurationObject slConfig;
    private TreeDataProvider repositoryTreeFoldersProvider;
    private SaveSemanticLayerTreeDataProvider saveSemanticLayerTreeDataProvider;
    /**
     * Execution context stored by initAction on the instance rather than per request.
     * checkIfExists, addDomainQueryToDomainTopic and addBundlesToReport read it, so they use
     * whatever context the most recent initAction call stored.
     */
    private ExecutionContext exContext;
    private ObjectTypeMapper objectTypeMapper;
    private DataStagingConfig dataStagingConfig;
    protected TenantService tenantService;
    private ProfileAttributesResolver profileAttributesResolver;

    private ResourceLoader resourceLoader;
    private Scheduler scheduler;
    private JobDetail breakoutStagingJob;
    /**
     * Builds the JSON response objects of checkIfExists.
     */
    protected ObjectMapper jsonMapper = new ObjectMapper();
    private SecurityContextProvider securityContextProvider;
    private RepositoryConfiguration configuration;



    public JobDetail getBreakoutStagingJob() {
        return breakoutStagingJob;
    }

    public void setBreakoutStagingJob(JobDetail breakoutStagingJob) {
        this.breakoutStagingJob = breakoutStagingJob;
    }



    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public RepositoryConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(RepositoryConfiguration configuration) {
        this.configuration = configuration;
    }

    public DataStagingConfig getDataStagingConfig() {
        return dataStagingConfig;
    }

    public void setDataStagingConfig(DataStagingConfig dataStagingConfig) {
        this.dataStagingConfig = dataStagingConfig;
    }



    /**
     * Both staging bounds delegate to dataStagingConfig, so calling either before it is injected
     * throws NullPointerException.
     */
    public int getStagingMinMinutes() {
        return dataStagingConfig.getMinMinutes();
    }

    public int getStagingMaxMinutes() {
        return dataStagingConfig.getMaxMinutes();
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }


    public ProfileAttributesResolver getProfileAttributesResolver() {
        return profileAttributesResolver;
    }

    public void setProfileAttributesResolver(ProfileAttributesResolver profileAttributesResolver) {
        this.profileAttributesResolver = profileAttributesResolver;
    }

    /**
     * Entry step of the flow. With a uri request parameter it loads that data definer unit and
     * rebuilds all wizard state from it: the domain schema, the fields and sort order of its main
     * report, rules parsed from its query filter, bundles and staging options. Items the domain no
     * longer resolves are dropped from the rules and reported in flash scope. Without the
     * parameter it resets state for a new unit, loading the schema named by the realm parameter if
     * one is given. Both paths then recheck bundles, record locale separators and length limits,
     * and may end with the selectAll event.
     */
    public Event initAction(RequestContext context) throws Exception {
        // Writes to this map go straight into the HTTP session, which is what carries state
        // between the wizard's requests.
        Map session = context.getExternalContext().getSessionMap().asMap();
        String reportType = context.getRequestParameters().get(REPORT_TYPE);
        context.getFlowScope().put(ADHOC_REPORT_TYPE, reportType);
        exContext = StaticExecutionContextProvider.getExecutionContext();

        processUnsavedChanges(context);
        // Cleared so bundle lists from an earlier run of the wizard in this session do not carry
        // into this one; setSchema and setReportUnitBundles refill them below.
        session.put(SL_SCHEMA_BUNDLES, null);
        session.put(SL_REPORT_UNIT_BUNDLES, null);

        // Starts from an empty order map. The edit path replaces it with the order saved on the
        // report's fields, and updateSortOrderMap later relies on this map being non-null.
        setSortOrder(context, new HashMap());
        // check if request parameter was sent
        String parentFolderUri = context.getRequestParameters().get(PARENT_FOLDER_URI);
        // set to flow scope of in request parameter sent
        if (parentFolderUri != null) {
            // A parent folder in flow scope makes tempSave perform a full save instead of a
            // temporary one.
            context.getFlowScope().put(PARENT_FOLDER_URI, parentFolderUri);
        } else {
            context.getFlowScope().remove(PARENT_FOLDER_URI);
        }
        context.getFlowScope().put(BUNDLES_CONFLICT, Boolean.FALSE);
        // Staging lifetime bounds from configuration, published for the topic page.
        context.getFlowScope().put(SL_TOPIC_STAGING_MAX_MINUTES, dataStagingConfig.getMaxMinutes());
        context.getFlowScope().put(SL_TOPIC_STAGING_MIN_MINUTES, dataStagingConfig.getMinMinutes());

        String unitUri = context.getRequestParameters().get(UNIT_URI);
        if (unitUri != null) {
            // we are editing a unit. Configure the slDefinerUnit object and other flow attrs.
            DataDefinerUnitImpl dataDefinerUnit = (DataDefinerUnitImpl) repository.getResource(exContext, unitUri);
            // The loaded unit is cast to DataDefinerUnitImpl, so the uri parameter must name a
            // data definer unit.
            dataDefinerUnit.setVersion(-1);
            session.put(DATA_DEFINER_UNIT, dataDefinerUnit);

            // The original name, label and folder are kept apart from the editable
            // SL_REPORT_UNIT_* values so that save, updateTopicInfo and checkIfExists can tell
            // whether the user renamed or moved the unit.
            context.getFlowScope().put(ORIGINAL_NAME_DATA_DEFINER_UNIT, dataDefinerUnit.getName());
            context.getFlowScope().put(ORIGINAL_LABEL_DATA_DEFINER_UNIT, dataDefinerUnit.getLabel());
            context.getFlowScope().put(ORIGINAL_LOCATION_DATA_DEFINER_UNIT, dataDefinerUnit.getParentFolder());

            context.getFlowScope().put(SL_REPORT_UNIT_NAME, dataDefinerUnit.getName());
            context.getFlowScope().put(SL_REPORT_UNIT_LABEL, dataDefinerUnit.getLabel());
            context.getFlowScope().put(SL_REPORT_UNIT_LOCATION, dataDefinerUnit.getParentFolder());
            context.getFlowScope().put(SL_REPORT_UNIT_DESCRIPTION, dataDefinerUnit.getDescription());

            // The data source reference is either embedded in the unit or points to a repository
            // URI that has to be looked up.
            ResourceReference reference = dataDefinerUnit.getDataSource();
            DataSource ds;
            if (reference.isLocal()) {
                ds = (DataSource) reference.getLocalResource();
            } else {
                String refUri = reference.getReferenceURI();
                ds = (DataSource) getRepository().getResource(exContext, refUri);
            }
            session.put(SL_URI, ds.getURIString());
            session.put(SL_VERSION, String.valueOf(ds.getVersion()));
            // Loads the schema, its bundles, a label resolver and a tree provider into the
            // session. The label resolver read on the next line and the updateSchemaTreeFilter
            // call below both depend on this.
            setSchema(context, ds.getURIString());

            SchemaLabelResolver labelResolver = (SchemaLabelResolver) session.get(SL_SCHEMA_LABEL_RESOLVER);

            // set sort order
            JRReport report = engineService.getMainJasperReport(exContext, unitUri);
            // The report's fields carry the wizard's saved layout in their properties
            // (slIsTableAsList, semantic.tree.sort.order and qb.filters), all written by
            // prepareReportUnit.
            JRField[] fields = report.getFields();
            Boolean isFlatList = isFlatList(fields);
            setSortOrder(context, fields);

            context.getFlowScope().put("slIsTableAsList", isFlatList);
            // Stored under the same string as REPORT_RESOURCE_BUNDLE. It must be in flow scope
            // before setReportUnitBundles runs, because that method keeps only resources whose
            // base name matches it.
            context.getFlowScope().put("reportResourceBundle", report.getResourceBundle());
            // set bundles for report unit
            setReportUnitBundles(context, dataDefinerUnit);


            SemanticLayerDataSourceService sldss = semanticLayerFactory.getSLDSServiceByURI(ds.getURIString());
            // Default input control values become parameter values of the data source service and,
            // below, parameters of the expression evaluator, so that parameterized filter rules
            // can be parsed.
            Map<String, Object> reportParameterValues =
                    engineService.getReportInputControlsInformation(exContext, unitUri, null).getDefaultValuesMap();
            if (reportParameterValues != null) {
                sldss.setReportParameterValues(reportParameterValues);
            }
            JRQuery jrQuery = report.getQuery();
            // The report's query text is the XML form of the semantic query, parsed here against
            // the service's schema.
            Query query = semanticLayerFactory.getQueryFromXML(jrQuery.getText(), (SchemaImpl) sldss.getSchema());
            List<Item> posTopic = query.getPresentationObjects();
            Schema schema = sldss.getSchema();
            ExpressionEvaluator ee = schema.getEvaluator();
            // The evaluator belongs to the schema and keeps variables between calls, so old ones
            // are cleared before this unit's item and parameter variables are registered. Without
            // those variables parseExpression could not resolve the field references in the
            // filter.
            ee.getVariables().clear();
            // create a tree structure form a list of flat PresentationObjects
            List<PresentationObject> posTree = SemanticDataService.restorePresentationTreeStructure(posTopic);
            // prepare ExpressionEvaluator object - set items variables
            setTopicVariables(ee, posTree);
            // prepare ExpressionEvaluator object - set parameters variables
            setParameterVariables(ee, reportParameterValues);
            // create List<Item> SL items from the field list
            List<PresentationObject> itemList = SemanticDataService.getItemListFromFields(fields, false, schema);
            // The same fields in two shapes: the grouped tree (false) and the flat item list
            // (true). Both are stored as the starting sorted objects.
            List<PresentationObject> flatItemList = SemanticDataService.getItemListFromFields(fields, true, schema);
            session.put(SL_SORTED_QUERY_TREE_OBJECTS, itemList);
            session.put(SL_SORTED_QUERY_LIST_OBJECTS, flatItemList);

            // A unit saved without rules has no filter string and therefore gets an empty rule
            // list.
            Expression ex = null;
            if (query.getQueryFilterString() != null) {
                ex = ee.parseExpression(query.getQueryFilterString());
            }
            List<PresentationRule> rules = new ArrayList<PresentationRule>();

            if (ex != null) {
                // Each rule is rebuilt from its operator together with the qb.filters property of
                // the matching field.
                rules = getRules(StaticExecutionContextProvider.getExecutionContext(), ex, fields, flatItemList, labelResolver);
            }

            // getItemsForQueryTree fills these with selected objects the schema no longer
            // resolves: deletedPos for removed ones and invalidPos for the others.
            List<PresentationObject> deletedPos = new ArrayList<PresentationObject>();
            List<PresentationObject> invalidPos = new ArrayList<PresentationObject>();
            // create a list of visible items for query data tree
            List<PresentationObject> queryList = SemanticDataService.getItemsForQueryTree(itemList, null, schema, deletedPos, invalidPos);

            // remove rules for items that are no longer available
            List<PresentationRule> rulesToDelete = new ArrayList<PresentationRule>();
            // A rule whose field appears in either list is dropped. If it appears in both, it is
            // added to rulesToDelete twice, which removeAll handles without harm.
            for (PresentationRule rule : rules) {
                for (Item item : getItemsListFromTree(deletedPos)) {
                    if (rule.getFieldId().equals(item.getId())) {
                        rulesToDelete.add(rule);
                    }
                }
                for (Item item : getItemsListFromTree(invalidPos)) {
                    if (rule.getFieldId().equals(item.getId())) {
                        rulesToDelete.add(rule);
                    }
                }
            }
            rules.removeAll(rulesToDelete);

            session.put(SL_RULES_PROVIDER, rules);

            // Tree of the current selection shown on the data page; list position, not label,
            // decides node order.
            SLSchemaTreeDataProvider queryTreeDataProvider =
                    new SLSchemaTreeDataProvider(queryList, labelResolver, SemanticDataService.getConstantResourceIds(schema));
            queryTreeDataProvider.setUseListPositionForOrder(true);
            // Requires SL_TREE_DATA_PROVIDER, which setSchema stored above; the schema tree is
            // filtered down to the ids now selected.
            updateSchemaTreeFilter(context, queryList);
            session.put(SL_QUERY_TREE_DATA_PROVIDER, queryTreeDataProvider);
            session.put(SL_QUERY_LIST_OBJECT, itemList);
            session.remove(SL_SCHEMA_OBJECT);
            session.put(SL_SCHEMA_OBJECT, schema);
            // Edit mode starts as a plain save; updateTopicInfo switches to SAVE_AS when the
            // target URI changes.
            context.getFlowScope().put(MODE, EDIT_MODE);
            context.getFlowScope().put(SAVE_MODE, SAVE);
            JSONObject errorFields = new JSONObject();

            // Builds {"deletedFields":[...],"movedFields":[...]} from item tree URIs, each array
            // present only when its list is non-empty. When nothing is missing the flash value is
            // {}.
            if ((deletedPos.size() > 0) || (invalidPos.size() > 0)) {
                if (deletedPos.size() > 0) {
                    JSONArray deletedURIs = new JSONArray();
                    for (String uri : getItemListUriFromPosTree(deletedPos)) {
                        deletedURIs.put(uri);
                    }
                    errorFields.put(DELETED_FIELDS, deletedURIs);
                }

                if (invalidPos.size() > 0) {
                    JSONArray movedURIs = new JSONArray();
                    for (String uri : getItemListUriFromPosTree(invalidPos)) {
                        movedURIs.put(uri);
                    }
                    errorFields.put(MOVED_FIELDS, movedURIs);
                }
            }

            context.getFlashScope().put(INVALID_DOMAIN_FIELDS, errorFields.toString());

            // Restores the staged flag, data lifetime and row limit into flow scope from the
            // unit's stored data strategy.
            setContextFromDataStrategyControl(context, dataDefinerUnit, report.getPropertiesMap());
        } else {
            // we are creating a new unit. Configure flow scope with necessary attrs.
            String realm = uriDecode(context.getRequestParameters().get(SL_REPORT_URI_FOR_ADHOC));
            // Without a realm no schema is loaded, and schema-related session entries keep
            // whatever they already held.
            if (realm != null) {
                setSchema(context, realm);
                session.put(SL_URI, realm);
            }

            // Clearing the stored unit and the original values is what makes the later save a
            // creation.
            session.remove(DATA_DEFINER_UNIT);
            context.getFlowScope().remove(ORIGINAL_NAME_DATA_DEFINER_UNIT);
            context.getFlowScope().remove(ORIGINAL_LABEL_DATA_DEFINER_UNIT);
            context.getFlowScope().remove(ORIGINAL_LOCATION_DATA_DEFINER_UNIT);

            session.remove(SL_QUERY_LIST_OBJECT);
            // Empty selection tree and empty sorted lists, so later steps can iterate without null
            // checks.
            session.put(SL_QUERY_TREE_DATA_PROVIDER, new SLSchemaTreeDataProvider(Collections.EMPTY_LIST, null));
            session.put(SL_SORTED_QUERY_LIST_OBJECTS, new ArrayList<PresentationObject>());
            session.put(SL_SORTED_QUERY_TREE_OBJECTS, new ArrayList<PresentationObject>());
            context.getFlowScope().put("slIsTableAsList", Boolean.FALSE);
            // New units default to the configured topics folder.
            context.getFlowScope().put(SL_REPORT_UNIT_LOCATION, slConfig.getTopicsURI());

            context.getFlowScope().put(HAS_TENANT_ID, getTenantId() != null);

            // Rules start empty; removeRulesIfNoItems and getItemsUsedInRules expect a list here.
            session.put(SL_RULES_PROVIDER, new ArrayList<PresentationRule>());

            context.getFlowScope().put(MODE, CREATE_MODE);
            context.getFlashScope().put(INVALID_DOMAIN_FIELDS, "{}");
        }
        // Drops the URI of any unit saved earlier in the session, so the entry is present only
        // after tempSave or save in this run.
        session.remove(SL_REPORT_URI);
        Locale locale = LocaleContextHolder.getLocale();
        // Returns false when the unit's bundles differ from the schema's, and BUNDLES_CONFLICT
        // holds the negation. In create mode the report bundles are empty, so the flag is always
        // false.
        boolean reportBundlesUpdated = setReportUnitBundlesFromSchema(context);
        context.getFlowScope().put(BUNDLES_CONFLICT, new Boolean(!reportBundlesUpdated));

        // Publishes the ids of fields that currently have rules; see getItemsUsedInRules.
        setItemsUsedInRules(context);

        // Separators for the request locale, for example '.' and ',' for Locale.US.
        DecimalFormatSymbols dfss = new DecimalFormatSymbols(locale);
        String decSep = Character.toString(dfss.getDecimalSeparator());
        session.put(DECIMAL_SEPARATOR_FOR_USER_LOCALE, decSep);
        String grSep = Character.toString(dfss.getGroupingSeparator());
        session.put(GROUPING_SEPARATOR_FOR_USER_LOCALE, grSep);
        session.put(REPOSITORY_TREE_FOLDERS_PROVIDER, getRepositoryTreeFoldersProvider());
        // A limit missing from configuration is published as "-1".
        String maxName = (String) slConfig.getAdditionalParameterMap().get("maxTopicName");
        String maxDesc = (String) slConfig.getAdditionalParameterMap().get("maxTopicDescription");
        if (maxName == null) {
            maxName = "-1";
        }
        if (maxDesc == null) {
            maxDesc = "-1";
        }
        context.getFlowScope().put("maxTopicName", maxName);
        context.getFlowScope().put("maxTopicDescription", maxDesc);

        // The flag may arrive as the string "true" or as Boolean.TRUE; either one ends the step
        // with the selectAll event instead of success.
        Object selectAll = context.getRequestScope().get("selectAll");
        if ("true".equals(selectAll) || ((selectAll instanceof Boolean && (Boolean) selectAll))) {
            return new Event(this, "selectAll");
        }
        return success();
    }

    /**
     * Selects the whole domain. All top-level item groups, followed by all top-level items of the
     * current schema, go into request scope under SELECTED_OBJECT_MODEL, where processParameters
     * takes them in preference to a posted selection model.
     */
    public Event selectAll(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();
        SemanticLayerDataSourceService sldss = semanticLayerFactory.getSLDSServiceByURI((String) session.get(SL_URI));
        Schema schema = sldss.getSchema();
        List rootList = new ArrayList();
        List itemGroups = schema.getPresentationObjectsHolder().getItemGroups();
        List items = schema.getPresentationObjectsHolder().getItems();
        if (itemGroups != null) rootList.addAll(itemGroups);
        if (items != null) rootList.addAll(items);
        context.getRequestScope().put(SELECTED_OBJECT_MODEL, rootList);

        return new Event(this, "done");
    }

    /**
     * Copies only values the evaluator supports as parameters; a null map leaves the evaluator
     * unchanged.
     */
    private void setParameterVariables(ExpressionEvaluator evaluator, Map<String, Object> reportParameterValues) {
        if (reportParameterValues != null) {
            for (Map.Entry<String, Object> entry : reportParameterValues.entrySet()) {
                if (evaluator.supportsParameterValue(entry.getValue())) {
                    evaluator.setParameter(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Depth-first flattening to items only. Any object that is not an Item is cast to ItemGroup,
     * so other PresentationObject types cause a ClassCastException.
     */
    private List<Item> getItemsListFromTree(List<PresentationObject> pos) {
        List<Item> uris = new ArrayList<Item>();
        for (PresentationObject po : pos) {
            if (po instanceof Item) {
                uris.add((Item) po);
            } else {
                uris.addAll(getItemsListFromTree(((ItemGroup) po).getChildren()));
            }
        }
        return uris;
    }

    /**
     * Tree URIs of all items under the given objects, in depth-first order.
     */
    private List<String> getItemListUriFromPosTree(List<PresentationObject> pos) {
        List<String> uris = new ArrayList<String>();
        for (Item item : getItemsListFromTree(pos)) {
            uris.add(getPoUri(item));
        }
        return uris;
    }

    /**
     * Builds the path from the parent chain. Item amount in group orders inside group sales gives
     * /sales/orders/amount; a top-level item gives /amount.
     */
    private String getPoUri(PresentationObject po) {
        if (po.getParentGroup() != null) {
            return getPoUri(po.getParentGroup()) + "/" + po.getId();
        } else {
            return "/" + po.getId();
        }
    }

    /**
     * Registers one variable per item, named and valued by its id, and one per group whose value
     * is the nested map from getVariableMap. It recurses, so nested groups and items are
     * registered at every level.
     */
    private void setTopicVariables(ExpressionEvaluator ee, List<PresentationObject> pos) {
        for (PresentationObject po : pos) {
            if (po instanceof Item) {
                ee.setVariable(new SubstitutionVariable(po.getId(), po.getId()));
            } else if (po instanceof ItemGroup) {
                ee.setVariable(new SubstitutionVariable(po.getId(), getVariableMap(((ItemGroup) po).getChildren())));
                setTopicVariables(ee, ((ItemGroup) po).getChildren());
            }
        }
    }

    /**
     * Maps each child id to its reference: an item to parentId.itemId (amount under orders gives
     * "orders.amount") and a subgroup to its own nested map. Every item must have a parent group
     * set, or this throws NullPointerException.
     */
    private Map getVariableMap(List<PresentationObject> pos) {
        HashMap map = new HashMap();
        for (PresentationObject po : pos) {
            if (po instanceof Item) {
                map.put(po.getId(), po.getParentGroup().getId() + "." + po.getId());
            } else if (po instanceof ItemGroup) {
                map.put(po.getId(), getVariableMap(((ItemGroup) po).getChildren()));
            }
        }
        return map;
    }

    /**
     * Publishes the current user's tenant id and the organizations and public folder URIs for the
     * save-location page.
     */
    public Event initStep3Parameters(RequestContext context) {
        context.getExternalContext().getSessionMap().asMap();
        context.getFlowScope().put("organizationId", securityContextProvider.getContextUser().getTenantId());
        context.getFlowScope().put("organizationsFolderUri", configuration.getOrganizationsFolderUri());
        context.getFlowScope().put("publicFolderUri", configuration.getPublicFolderUri());
        return success();
    }

    /**
     * Rebuilds PresentationRule objects from a parsed filter expression. The operands of the
     * top-level logical operator, or the lone expression, are grouped by field id. The i-th
     * operator for a field is matched to the i-th entry of that field's qb.filters JSON, which
     * supplies comparison and isParameter. This works because prepareQueryFilter and
     * createRulesPropertyForItem both follow the order of the rule list, so the two must keep the
     * same order.
     */
    protected List<PresentationRule> getRules(ExecutionContext context, Expression filterExpression, JRField[] fields, List flatItemList,
                                              SchemaLabelResolver labelResolver) throws Exception {
        List<PresentationRule> rules = new ArrayList<PresentationRule>();
        Map fields2Rules;
        if (filterExpression instanceof LogicalOperator) {
            LogicalOperator lo = (LogicalOperator) filterExpression;
            fields2Rules = convertOperandsToMap(lo.getOperands());
        } else {
            List list = new ArrayList();
            list.add(filterExpression);
            fields2Rules = convertOperandsToMap(list);
        }
        Iterator iter = fields2Rules.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String fieldId = (String) entry.getKey();
            List props = new ArrayList();
            Iterator it = flatItemList.iterator();
            while (it.hasNext()) {
                Item item = (Item) it.next();
                if (fieldId.equals(item.getId())) {
                    // Each field id found in the filter must be in flatItemList with at least as
                    // many qb.filters entries as it has operators, because props.get(i) below
                    // assumes it.
                    props = getFilterProps(fieldId, fields);
                    break;
                }
            }

            List operators = (List) entry.getValue();
            for (int i = 0; i < operators.size(); i++) {
                Operator bo = (Operator) operators.get(i);
                Map prop = (Map) props.get(i);
                String comparison = (String) prop.get("comparison");
                // getFilterProps stringified the values, so the JSON boolean true arrives here as
                // "true".
                Boolean isParameter = Boolean.valueOf((String) prop.get("isParameter"));

                PresentationRule rule = new PresentationRule();
                rule.setLocale(LocaleContextHolder.getLocale());
                rule.setFieldId(fieldId);
                rule.setFieldName(getDisplayName(fieldId, flatItemList, labelResolver));
                rule.setComparison(comparison);
                rule.setParameter(isParameter);

                rule.setValues(new ArrayList());
                if (bo instanceof ComparisonOperator) {
                    ComparisonOperator operator = (ComparisonOperator) bo;
                    List operands = operator.getOperands();
                    // Operand 0 is the field variable; operand 1 is the value it is compared with.
                    Expression operand = (Expression) operands.get(1);
                    Literal l = null;
                    SubstitutionVariable sv = null;
                    // The right side of a parameterized rule is a substitution variable whose
                    // value holds the default literal.
                    if (isParameter) {
                        SubstitutionVariable var = (SubstitutionVariable) operand;
                        l = (Literal) var.getValue();
                    } else if (operand instanceof SubstitutionVariable) {
                        sv = (SubstitutionVariable) operand;
                    } else {
                        l = (Literal) operand;
                    }
                    String dataType = null;
                    if (sv != null) {
                        dataType = getItemDataType(sv.getName(), flatItemList);
                        rule.setRuleType("field");
                    } else {
                        dataType = l.getObjectType().getType();
                        // A NULL literal carries no usable type, so the type of the item named by
                        // the left operand is used instead.
                        if (l.getObjectType().equals(ObjectType.NULL)) {
                            Variable variable = (Variable) operands.get(0);
                            dataType = getItemDataType(variable.getFullName(), flatItemList);
                        }
                        rule.setRuleType(RuleType.sql2Rule(dataType));
                    }
                    rule.setDataType(dataType);
                    rule.setDateFormat(getDateFormat(dataType));

                    if (rule.getRuleType().equals("field")) {
                        rule.getValues().add(sv.getName());
                    } else {
                        // Date, timestamp and time values are wrapped as "otherDate" DateValues;
                        // timestamp and time rules also record the execution context's time zone.
                        if (dataType.equals("Date")) {
                            rule.getValues().add(new DateValue("otherDate", ((DateLiteral) (Object) l).getValue()));
                        } else if (dataType.equals("Timestamp")) {
                            rule.getValues().add(new DateValue("otherDate", (Timestamp) l.getValue()));
                            rule.setTimeZone(context.getTimeZone());
                        } else if (dataType.equals("Time")) {
                            rule.getValues().add(new DateValue("otherDate", (Time) l.getValue()));
                            rule.setTimeZone(context.getTimeZone());
                        } else {
                            rule.getValues().add(l.getValue());
                        }
                    }
                } else if (bo instanceof In) {
                    In operator = (In) bo;
                    List operands = operator.getOperands();
                    Expression operand = (Expression) operands.get(1);
                    // isOneOf and isNotOneOf keep an explicit list of literals; every other In
                    // comparison is read as a Range.
                    if (comparison.equals("isOneOf") || comparison.equals("isNotOneOf")) {
                        ExpressionList values;
                        if (isParameter) {
                            SubstitutionVariable var = (SubstitutionVariable) operand;
                            values = (ExpressionList) var.getValue();
                        } else {
                            values = (ExpressionList) operand;
                        }

                        Iterator it1 = values.getMembers().iterator();
                        while (it1.hasNext()) {
                            Literal l = (Literal) it1.next();
                            rule.getValues().add(l.getValue());
                        }
                        String dataType = values.getMemberType().getType();
                        // An empty or all-null list has no member type, so the type is taken from
                        // the Java value class of the report field with the same name, when that
                        // class maps to an ObjectType.
                        if (dataType == null || dataType.equals(ObjectType.NULL.getType())) {
                            Variable variable = (Variable) operands.get(0);
                            if (fields != null) {
                                for (JRField field : fields) {
                                    if (field.getName().equals(variable.getFullName())) {
                                        ObjectType objectType = ObjectType.getObjectTypeFromDefaultJavaType(field.getValueClassName());
                                        if (objectType != null) {
                                            dataType = objectType.getType();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        rule.setDataType(dataType);
                        rule.setRuleType(RuleType.sql2Rule(dataType));
                    } else {
                        Range range = (Range) operand;
                        Literal lStart;
                        Literal lEnd;
                        if (isParameter) {
                            SubstitutionVariable start = (SubstitutionVariable) range.getStart();
                            SubstitutionVariable end = (SubstitutionVariable) range.getEnd();
                            lStart = (Literal) start.getValue();
                            lEnd = (Literal) end.getValue();
                        } else {
                            lStart = (Literal) range.getStart();
                            lEnd = (Literal) range.getEnd();
                        }
                        // The range's type comes from its start literal only, and the end is read
                        // as that same type.
                        String dataType = lStart.getObjectType().getType();
                        rule.setDataType(dataType);
                        rule.setDateFormat(getDateFormat(dataType));
                        rule.setRuleType(RuleType.sql2Rule(dataType));
                        if (dataType.equals("Date")) {
                            rule.getValues().add(new DateValue("otherDate", ((DateLiteral) (Object) lStart).getValue()));
                            rule.getValues().add(new DateValue("otherDate", ((DateLiteral) (Object) lEnd).getValue()));
                        } else if (dataType.equals("Timestamp")) {
                            rule.getValues().add(new DateValue("otherDate", (Timestamp) lStart.getValue()));
                            rule.getValues().add(new DateValue("otherDate", (Timestamp) lEnd.getValue()));
                            rule.setTimeZone(context.getTimeZone());
                        } else if (dataType.equals("Time")) {
                            rule.getValues().add(new DateValue("otherDate", (Time) lStart.getValue()));
                            rule.getValues().add(new DateValue("otherDate", (Time) lEnd.getValue()));
                            rule.setTimeZone(context.getTimeZone());
                        } else {
                            rule.getValues().add(lStart.getValue());
                            rule.getValues().add(lEnd.getValue());
                        }
                    }
                } else if (bo instanceof StringMatchOperator) {
                    StringMatchOperator operator = (StringMatchOperator) bo;
                    List operands = operator.getOperands();
                    Expression operand = (Expression) operands.get(1);
                    Literal l = null;
                    SubstitutionVariable sv = null;
                    if (isParameter) {
                        SubstitutionVariable var = (SubstitutionVariable) operand;
                        l = (Literal) var.getValue();
                    } else if (operand instanceof SubstitutionVariable) {
                        sv = (SubstitutionVariable) operand;
                    } else {
                        l = (Literal) operand;
                    }
                    String dataType = null;
                    if (sv != null) {
                        dataType = getItemDataType(sv.getName(), flatItemList);
                        rule.setRuleType("field");
                    } else {
                        dataType = l.getObjectType().getType();
                        rule.setRuleType(RuleType.sql2Rule(dataType));
                    }
                    rule.setDataType(dataType);
                    if (rule.getRuleType().equals("field")) {
                        rule.getValues().add(sv.getName());
                    } else {
                        rule.getValues().add(l.getValue());
                    }
                }
                // One rule per operator, so a field filtered twice yields two rules.
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * Timestamp uses the date-time format, Time uses the time format, and every other type,
     * including non-date ones, gets the date format.
     */
    private String getDateFormat(String dataType) {
        if ("Timestamp".equals(dataType)) {
            return slConfig.getDateTimeFormat();
        } else if ("Time".equals(dataType)) {
            return slConfig.getTimeFormat();
        }
        return slConfig.getDateFormat();
    }


    /**
     * Linear search by id, so the list elements must be Items. Returns the ObjectType's string
     * form, or null when no item matches.
     */
    private String getItemDataType(String itemId, List<PresentationObject> list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Item item = (Item) it.next();
            if (itemId.equals(item.getId())) {
                return item.getObjectType().toString();
            }
        }
        return null;
    }

    /**
     * Reads the flag from the first field that carries slIsTableAsList, which prepareReportUnit
     * writes on the first field. With no such property the result is false.
     */
    private Boolean isFlatList(JRField[] fields) throws Exception {
        Boolean isFlatList = new Boolean(false);
        for (int i = 0; i < fields.length; i++) {
            JRPropertiesMap props = fields[i].getPropertiesMap();
            if (props.getProperty("slIsTableAsList") != null) {
                isFlatList = Boolean.valueOf(props.getProperty("slIsTableAsList"));
                break;
            }
        }
        return isFlatList;
    }

    /**
     * Reads only the first field that has semantic.tree.sort.order, matching prepareReportUnit
     * writing it to the first field. The value is a JSON object of id to position, such as
     * {"orders":0,"amount":1}; unparsable text raises IllegalArgumentException. If no field has
     * it, the stored map is empty.
     */
    private void setSortOrder(RequestContext context, JRField[] fields) {
        Map<String, Integer> result = new HashMap<String, Integer>();

        for (int i = 0; i < fields.length; i++) {
            JRPropertiesMap props = fields[i].getPropertiesMap();
            String sortOrder = props.getProperty("semantic.tree.sort.order");
            if (sortOrder == null) {
                continue;
            }
            try {
                JSONObject json = new JSONObject(sortOrder);
                for (Iterator ii = json.keys(); ii.hasNext(); ) {
                    String id = (String) ii.next();
                    result.put(id, json.getInt(id));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("Incorect order map.", e);
            }
            break;
        }
        setSortOrder(context, result);
    }

    /**
     * Finds the first field whose name after its last dot equals fieldName (orders.amount matches
     * amount) and turns its qb.filters JSON array into a list of maps, with every value converted
     * by String.valueOf. A field without the property, or no match at all, gives an empty list.
     */
    private List getFilterProps(String fieldName, JRField[] fields) throws Exception {
        List props = new ArrayList();
        for (int i = 0; i < fields.length; i++) {
            JRField field = fields[i];
            String id;
            if (field.getName().indexOf('.') != -1) {
                id = field.getName().substring(field.getName().lastIndexOf('.') + 1);
            } else {
                id = field.getName();
            }

            if (fieldName.equals(id)) {
                JRPropertiesMap propsMap = field.getPropertiesMap();
                if (propsMap.getProperty("qb.filters") != null) {
                    JSONArray array = new JSONArray(propsMap.getProperty("qb.filters"));
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        Map prop = new HashMap();
                        Iterator iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            prop.put(key, String.valueOf(obj.get(key)));
                        }
                        props.add(prop);
                    }
                }
                break;
            }
        }
        return props;
    }

    /**
     * Label of the matching item for the current locale, or null when no item has that id.
     */
    private String getDisplayName(String id, List items, SchemaLabelResolver labelResolver) {
        String name = null;
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            Item item = (Item) iter.next();
            if (id.equals(item.getId())) {
                name = labelResolver.getPresentationObjectLabel(item, LocaleContextHolder.getLocale());
                break;
            }
        }
        return name;
    }

    /**
     * Groups operators by the name of the substitution variable in their first operand.
     * LinkedHashMap keeps the order in which field ids first appear, and each field's operators
     * stay in filter order. Operators whose first operand is not a substitution variable are
     * skipped.
     */
    private Map convertOperandsToMap(List logicalOperands) {
        Map fields2Rules = new LinkedHashMap();
        Iterator iter = logicalOperands.iterator();
        while (iter.hasNext()) {
            Operator operator = (Operator) iter.next();
            Expression operand = operator.getOperand(0);
            if (operand != null && (operand instanceof SubstitutionVariable)) {
                SubstitutionVariable var = (SubstitutionVariable) operand;
                String fieldId = var.getName();
                if (fields2Rules.containsKey(fieldId)) {
                    ((List) fields2Rules.get(fieldId)).add(operator);
                } else {
                    List operators = new ArrayList();
                    operators.add(operator);
                    fields2Rules.put(fieldId, operators);
                }
            }
        }
        return fields2Rules;
    }

    /**
     * When report bundles exist, succeeds only if both lists are the same size and every report
     * bundle name is also a schema bundle name. Report [a.properties, a_de.properties] against
     * schema [a.properties] returns false and leaves the report bundles untouched. On success the
     * report bundles are replaced by a copy of the schema bundles. Schema bundles must be set
     * whenever report bundles exist, or the size check throws NullPointerException.
     */
    private boolean setReportUnitBundlesFromSchema(RequestContext context) {
        List schemaBundles = getSchemaBundles(context);
        List reportBundles = getReportUtitBundles(context);
        if (!(reportBundles == null || reportBundles.isEmpty())) {
            if (reportBundles.size() != schemaBundles.size()) {
                return false;
            }
            Map map = new HashedMap();
            for (Iterator ii = schemaBundles.iterator(); ii.hasNext(); ) {
                FileResource schemaBundle = (FileResource) ii.next();
                map.put(schemaBundle.getName(), schemaBundle);
            }
            for (Iterator ii = reportBundles.iterator(); ii.hasNext(); ) {
                FileResource reportBundle = (FileResource) ii.next();
                if (!map.containsKey(reportBundle.getName())) {
                    return false;
                }
            }
        }
        setReportUnitBundles(context, schemaBundles);
        return true;
    }

    /**
     * Resolves a bundle conflict. "true" keeps the report bundles, rebuilds the label resolver
     * from them and updates both tree providers; "false" replaces the report bundles with the
     * schema's. Any failure is reported through AJAX_RESPONSE_MODEL instead of being thrown, and
     * the step still returns success. The conflict flag is cleared in every case that does not
     * fail, even when the parameter is absent.
     */
    public Event updateReportBundles(RequestContext context) throws Exception {
        log.info("Change bundles");
        Map session = getSession(context);
        try {
            String useReportBundles = context.getRequestParameters().get(USE_REPORT_BANDLES);
            if (useReportBundles != null && useReportBundles.equals("true")) {
                String dataSourceUri = (String) session.get(SL_URI);
                SemanticLayerDataSourceService sldsService = semanticLayerFactory.getSLDSServiceByURI(dataSourceUri);
                List reportBundles = getReportUtitBundles(context);
                MessageSource ms = sldsService.createMessageSource(reportBundles);
                SchemaLabelResolver labelResolver = new SchemaLabelResolver(ms, repository);
                session.put(SL_SCHEMA_LABEL_RESOLVER, labelResolver);
                SLSchemaTreeDataProvider qryDataProvider =
                        (SLSchemaTreeDataProvider) session.get(SL_QUERY_TREE_DATA_PROVIDER);

                // Both tree providers must already be in the session; they are updated in place
                // and put back.
                SLSchemaTreeDataProvider treeDataProvider = (SLSchemaTreeDataProvider) session.get(SL_TREE_DATA_PROVIDER);
                treeDataProvider.setLabelResolver(labelResolver);
                qryDataProvider.setLabelResolver(labelResolver);

                session.put(SL_TREE_DATA_PROVIDER, treeDataProvider);
                session.put(SL_QUERY_TREE_DATA_PROVIDER, qryDataProvider);
            } else if (useReportBundles != null && useReportBundles.equals("false")) {
                List schemaBundles = getSchemaBundles(context);
                setReportUnitBundles(context, schemaBundles);
            }
            context.getFlowScope().put(BUNDLES_CONFLICT, Boolean.FALSE);
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, AJAX_RESPONSE_SUCCESS);
        } catch (Exception e) {
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, AJAX_RESPONSE_ERROR_CHANGE_BUNDLES);
        }
        return success();
    }

    /**
     * Handles the posted field selection. It first turns staging off when the domain schema or any
     * of its data sources fails DataStagingHelper's check. Then, if a selection was posted or
     * chosen by selectAll, it stores the selection, rebuilds the selection tree and the schema
     * tree filter, drops rules on fields no longer selected, and records original labels. Finally
     * it merges the new selection into the sorted tree and list, keeping earlier labels and
     * positions.
     */
    public Event processParameters(RequestContext context) throws Exception {

        if (isHandlingException(context)) {
            return error();
        }

        Map session = context.getExternalContext().getSessionMap().asMap();

        Schema schema = (Schema) session.get(SL_SCHEMA_OBJECT);
        // The flow must have put stagingEnabled before this step; a missing value fails on
        // unboxing.
        boolean staged = (Boolean) context.getFlowScope().get("stagingEnabled");
        String domainURI = (String) session.get(SL_URI);
        if (domainURI != null && !domainURI.equals("")) {
            SemanticLayerDataSourceImpl resourceDomain = (SemanticLayerDataSourceImpl) getSemanticLayerFactory().getRepository().getResource(null, domainURI);
            if (resourceDomain != null) {
                // The domain's raw schema text is decoded as UTF-8 and checked. This step can only
                // turn staging off, never on.
                FileResourceData data = getSemanticLayerFactory().getRepository().getResourceData(ExecutionContextImpl.getRuntimeExecutionContext(), resourceDomain.getSchema().getTargetURI());
                String rawSchema = new String(data.getData(), "UTF-8");
                if (!DataStagingHelper.isStagingValid(rawSchema, resourceDomain.getSchema().getTargetURI(), profileAttributesResolver) && staged) {
                    log.error("Dataset will not be staged because it in public area with parameterized domain: " + domainURI);
                    context.getFlowScope().put("stagingEnabled", false);
                }
            }
        }

        // Each data source of the schema, local or referenced, gets the same check.
        Map<String, ResourceReference> map = schema.getDatasources();
        for (Map.Entry<String, ResourceReference> entry : map.entrySet()) {
            ResourceReference ref = entry.getValue();
            Resource resource;
            if (ref.isLocal()) {
                resource = ref.getLocalResource();
            } else {
                resource = repository.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), ref.getReferenceURI());
            }

            if (!DataStagingHelper.isStagingValid(resource, ref.getTargetURI(), profileAttributesResolver) && staged) {
                context.getFlowScope().put("stagingEnabled", false);
                log.warn("Staging is hidden because it uses parameterized datasource" + ref.getReferenceURI());
            }

        }

        SchemaLabelResolver labelResolver = (SchemaLabelResolver) session.get(SL_SCHEMA_LABEL_RESOLVER);

        // parseSelectedModel fills this with positions taken from the posted model.
        Map<String, Integer> orderMap = new HashMap();
        // retrieve selected fields
        String model = context.getRequestParameters().get(SELECTED_MODEL);
        // A selection placed in request scope by selectAll takes precedence over the posted model.
        // With neither, the selection and the sorted objects stay as they were.
        List qList = (List) context.getRequestScope().get(SELECTED_OBJECT_MODEL);
        if (qList == null && model != null && model.length() > 0) {
            qList = SemanticDataService.parseSelectedModel(schema, model, orderMap);
        }
        if (qList != null) {
            // Adds positions only for ids not yet ordered, so earlier arrangements survive; the
            // session map created by initAction is updated in place.
            updateSortOrderMap(context, orderMap);
            session.put(SL_QUERY_LIST_OBJECT, qList);

            SLSchemaTreeDataProvider qryTree =
                    new SLSchemaTreeDataProvider(qList, null, SemanticDataService.getConstantResourceIds(schema), getJavaTypes(schema));
            qryTree.setUseListPositionForOrder(true);
            session.put(SL_QUERY_TREE_DATA_PROVIDER, qryTree);
            updateSchemaTreeFilter(context, qList);
            // Must run after SL_QUERY_LIST_OBJECT is updated, because it keeps only rules whose
            // field is in that tree.
            removeRulesIfNoItems(context);

            // Labels come from the schema objects through the resolver, so they are the domain's
            // labels, not ones the user typed.
            Map originalLabels = getItemsLabels(qList, labelResolver, schema);
            context.getFlowScope().put(TREE_ITEM_ORIGINAL_LABELS, originalLabels);
            context.getFlowScope().put(TREE_ITEM_ORIGINAL_LABELS_JSON, convertMapToJSONString(originalLabels));

            // When no model was posted these are deep copies of the selection, so the relabelling
            // and sorting below leave qList's objects alone.
            List sortedQryTreeNewObjects = (model != null)
                    ? SemanticDataService.parseSelectedModel(schema, model, null) : getItemsListCopy(qList);
            List sortedQryListNewObjects = (model != null)
                    ? SemanticDataService.parseSelectedModel(schema, model, null) : getItemsListCopy(qList);
            // Flattens to items whose labels become dotted paths of resolved labels, such as
            // Sales.Orders.Amount.
            sortedQryListNewObjects = createListFromTree(sortedQryListNewObjects, labelResolver);

            List sortedQryTreeOldObjects = (List) session.get(SL_SORTED_QUERY_TREE_OBJECTS);
            List sortedQryListOldObjects = (List) session.get(SL_SORTED_QUERY_LIST_OBJECTS);
            // Keeps labels the user typed and the previous order; objects not seen before go
            // first.
            sortedQryTreeNewObjects = mergeTree(sortedQryTreeNewObjects, sortedQryTreeOldObjects, labelResolver);
            sortedQryListNewObjects = mergeTree(sortedQryListNewObjects, sortedQryListOldObjects, labelResolver);
            boolean isList = (Boolean) context.getFlowScope().get("slIsTableAsList");
            // In flat-list mode, item labels in the tree lose their group-label prefix: "Orders
            // Amount" under group Orders becomes "Amount".
            if (isList) {
                pruneItemsAdhocLabels(sortedQryTreeNewObjects, "");
            }
            session.put(SL_SORTED_QUERY_TREE_OBJECTS, sortedQryTreeNewObjects);
            session.put(SL_SORTED_QUERY_LIST_OBJECTS, sortedQryListNewObjects);
        }

        processUnsavedChanges(context);

        return success();
    }

    // return a deep copy of query list
    private List getItemsListCopy(List original) {
        // Copies are made with copyFrom onto fresh ItemGroupImpl and ItemImpl objects. Copied
        // children are reparented to the copied group, and elements that are neither ItemGroup nor
        // Item are left out. A null list gives null.
        List result = null;
        if (original != null) {
            result = new ArrayList(original.size());

            for (Object item : original) {
                if (item instanceof ItemGroup) {
                    ItemGroupImpl newGroup = new ItemGroupImpl();
                    newGroup.copyFrom((SemanticObject) item);
                    newGroup.setChildren(getItemsListCopy(((ItemGroup) item).getChildren()));
                    for (Object child : newGroup.getChildren()) {
                        ((PresentationObject) child).setParentGroup(newGroup);
                    }
                    result.add(newGroup);
                } else if (item instanceof Item) {
                    ItemImpl newItem = new ItemImpl();
                    newItem.copyFrom((SemanticObject) item);
                    result.add(newItem);
                }
            }
        }
        return result;
    }

    /**
     * Adds only ids missing from the stored map, so previously stored positions win. The stored
     * map must not be null and is modified in place.
     */
    private void updateSortOrderMap(RequestContext context, Map<String, Integer> newOrderMap) {
        Map<String, Integer> oldOrderMap = getSortOrder(context);
        for (String id : newOrderMap.keySet()) {
            if (!oldOrderMap.containsKey(id)) {
                int order = newOrderMap.get(id).intValue();
                oldOrderMap.put(id, order);
            }
        }
    }

    /**
     * Walks the groups, passing down the labels of enclosing groups, each followed by a space, and
     * strips that prefix from item labels that start with it, then trims. Under Sales > Orders the
     * prefix is "Sales Orders ", so "Sales Orders Amount" becomes "Amount". Top-level items are
     * left alone, and items with a parent must have a non-null label.
     */
    private List pruneItemsAdhocLabels(List items, String parentLabel) {
        for (Iterator iter = items.iterator(); iter.hasNext(); ) {
            PresentationObject po = (PresentationObject) iter.next();
            if (po instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) po;
                pruneItemsAdhocLabels(group.getChildren(), parentLabel + group.getLabel() + " ");
            } else if (po instanceof Item && po.getParentGroup() != null) {
                Item item = (Item) po;
                String label = item.getLabel();
                if (label.startsWith(parentLabel)) {
                    item.setLabel(label.substring(parentLabel.length(), label.length()).trim());
                }
            }
        }
        return items;
    }

    /**
     * Both the positions and the saved labels are taken from the old tree.
     */
    private List mergeTree(List tree1, List tree2, SchemaLabelResolver labelResolver) {
        Map oldTreeMap = SemanticDataService.getTreeAsMap(tree2);
        Map oldPosition = createMapOfPosition(tree2);
        return updateSubTree(tree1, oldTreeMap, oldPosition, labelResolver);
    }

    /**
     * Works on a copy of each level, recursing into groups first. When the old object had no label
     * id, its typed label is copied over; its label id is always copied, even when null. The level
     * is then sorted by old position, with objects not seen before counting as 0. Collections.sort
     * is stable, so with old a=1 and b=2 the new level [b, c, a] becomes [c, a, b].
     */
    private List updateSubTree(List newTree, Map oldTreeMap, Map oldPosition, SchemaLabelResolver labelResolver) {
        List tree = new ArrayList(newTree);
        for (Iterator i = tree.iterator(); i.hasNext(); ) {
            AbstractPresentationObject item = (AbstractPresentationObject) i.next();
            AbstractPresentationObject oldItem = (AbstractPresentationObject) oldTreeMap.get(item.getId());
            if (item instanceof ItemGroup) {
                ItemGroup g = (ItemGroup) item;
                g.setChildren(updateSubTree(g.getChildren(), oldTreeMap, oldPosition, labelResolver));
            }
            if (oldItem != null) {
                if (oldItem.getLabelId() == null && oldItem.getLabel() != null) {
                    item.setLabel(oldItem.getLabel());
                }
                item.setLabelId(oldItem.getLabelId());
            }
        }
        Collections.sort(tree, new Comparator() {
            public int compare(Object o1, Object o2) {
                AbstractPresentationObject po1 = (AbstractPresentationObject) o1;
                AbstractPresentationObject po2 = (AbstractPresentationObject) o2;
                int index1 = 0;
                if (oldPosition.get(po1.getId()) != null) {
                    index1 = ((Integer) oldPosition.get(po1.getId())).intValue();
                }
                int index2 = 0;
                if (oldPosition.get(po2.getId()) != null) {
                    index2 = ((Integer) oldPosition.get(po2.getId())).intValue();
                }
                return index1 < index2 ? -1 : index1 == index2 ? 0 : 1;
            }
        });
        return tree;
    }

    /**
     * Walks depth first, keeps only items and gives each its hierarchical label; groups are
     * dropped. Item labels are changed in place.
     */
    private List createListFromTree(List tree, SchemaLabelResolver labelResolver) {
        List result = new LinkedList();
        List treeList = getTreeAsList(tree, null);
        getParentsMap(tree, new ArrayList());
        for (Iterator i = treeList.iterator(); i.hasNext(); ) {
            AbstractPresentationObject item = (AbstractPresentationObject) i.next();
            if (item instanceof Item) {
                item.setLabel(getHierarchicalLabel((Item) item, labelResolver));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Builds the label from the item outwards, prefixing each ancestor's resolved label and a dot,
     * giving for example Sales.Orders.Amount.
     */
    private String getHierarchicalLabel(Item item, SchemaLabelResolver labelResolver) {
        StringBuilder result = new StringBuilder(labelResolver.getPresentationObjectLabel(item));
        ItemGroup parentGroup = item.getParentGroup();
        while (parentGroup != null) {
            result.insert(0, labelResolver.getPresentationObjectLabel(parentGroup) + ".");
            parentGroup = parentGroup.getParentGroup();
        }
        return result.toString();
    }

    /**
     * Joins the ancestor labels and currentLabel with dots, dropping a name that the next name
     * contains (ignoring case) and skipping consecutive equal names. Parents [Orders] with "Orders
     * Amount" give "Orders Amount"; parents [Sales, Orders] with "Amount" give
     * "Sales.Orders.Amount". remove drops the first equal name in the list.
     */
    private String createLabelFromParents(List<PresentationObject> parents, String currentLabel, SchemaLabelResolver labelResolver) {
        StringBuffer result = new StringBuffer();
        List<String> names = new ArrayList<String>();
        for (PresentationObject po : parents) {
            names.add(labelResolver.getPresentationObjectLabel(po));
        }
        names.add(currentLabel);
        List<String> namesToRemove = new ArrayList<String>();
        String prevName = names.get(0);
        for (int i = 1; i < names.size(); i++) {
            String name = names.get(i);
            if (names.size() > 0 && name.toLowerCase().indexOf(prevName.toLowerCase()) > -1) {
                namesToRemove.add(prevName);
            }
            prevName = name;
        }
        for (String nameToRemove : namesToRemove) {
            names.remove(nameToRemove);
        }
        String[] labels = names.toArray(new String[names.size()]);
        result.append(labels[0]);
        for (int i = 1; i < labels.length; i++) {
            if (!(labels[i - 1].toLowerCase().equals(labels[i].toLowerCase()))) {
                result.append('.').append(labels[i]);
            }
        }
        return result.toString();
    }

    /**
     * Prepares the display page's models: JSON for the sorted tree, ordered by the stored sort map
     * through NodeReorder, and JSON for the flat list in list order. It also stores flattened
     * forms of both and a map from id to ancestor groups. getTreeAsList reorders the tree's levels
     * in place.
     */
    public Event prepareTable(RequestContext context) throws Exception {

        if (isHandlingException(context)) {
            return error();
        }

        Map session = context.getExternalContext().getSessionMap().asMap();

        Schema schema = (Schema) session.get(SL_SCHEMA_OBJECT);
        SchemaLabelResolver labelResolver = (SchemaLabelResolver) session.get(SL_SCHEMA_LABEL_RESOLVER);
        List sortedQryTree = (List) session.get(SL_SORTED_QUERY_TREE_OBJECTS);
        List sortedQryList = (List) session.get(SL_SORTED_QUERY_LIST_OBJECTS);

        Map<String, Integer> sortOrderMap = getSortOrder(context);
        SLSchemaTreeDataProvider tempTree =
                new SLSchemaTreeDataProvider(sortedQryTree, null, new NodeReorder(sortOrderMap));
        tempTree.setUseListPositionForOrder(true);
        // A depth of 100000 makes the node cover the whole tree.
        String treeModel = ((TreeNodeImpl) tempTree.getNode(null, "/", 100000)).toJSONString();
        SLSchemaTreeDataProvider tempList =
                new SLSchemaTreeDataProvider(sortedQryList, null, SLSchemaTreeDataProvider.Component.QUERY_BUILDER);
        tempList.setUseListPositionForOrder(true);
        String listModel = ((TreeNodeImpl) tempList.getNode(null, "/", 100000)).toJSONString();

        context.getFlowScope().put(SL_SORTED_QUERY_TREE, treeModel);
        context.getFlowScope().put(SL_SORTED_QUERY_LIST, listModel);

        List sortedTree = getTreeAsList(sortedQryTree, sortOrderMap);
        List sortedList = getTreeAsList(sortedQryList, null);
        Map parentsMap = getParentsMap(sortedQryTree, new ArrayList());
        session.put(SL_SORTED_TREE_AS_LIST, sortedTree);
        session.put(SL_SORTED_ITEMS_AS_LIST, sortedList);
        session.put(SORTED_TREE_PARENTS_MAP, parentsMap);
        return success();
    }

    public Event processTable(RequestContext context) throws Exception {
        ParameterMap params = context.getRequestParameters();
        String sortedTreeModel = params.get(SL_SORTED_QUERY_TREE);
        params.get(SL_SORTED_QUERY_LIST);

        if (sortedTreeModel != null && sortedTreeModel.length() > 0) {

        }
        return success();
    }

    /**
     * Stores the arrangement posted from the display page. The tree model yields a new sort order
     * map, and before it replaces the stored one, labels and order are compared to record whether
     * the presentation changed. The flat-list flag comes from the checkbox parameter, so a missing
     * value sets it to false.
     */
    public Event updateSortedModel(RequestContext context) throws Exception {

        if (isHandlingException(context)) {
            return error();
        }
        Map session = context.getExternalContext().getSessionMap().asMap();
        Schema schema = (Schema) session.get(SL_SCHEMA_OBJECT);
        ParameterMap params = context.getRequestParameters();
        String sortedTreeModel = params.get(SL_SORTED_QUERY_TREE);
        String sortedListModel = params.get(SL_SORTED_QUERY_LIST);
        if (sortedTreeModel != null && sortedTreeModel.length() > 0) {

            Map<String, Integer> sortOrderMap = new HashMap<String, Integer>();

            List sortedQryTree = SemanticDataService.parseSelectedModel(schema, sortedTreeModel, sortOrderMap);
            List sortedQryList = SemanticDataService.parseSelectedModel(schema, sortedListModel, null);
            session.put(SL_SORTED_QUERY_TREE_OBJECTS, sortedQryTree);
            session.put(SL_SORTED_QUERY_LIST_OBJECTS, sortedQryList);

            // Either check alone is enough. The order check must see the old map, so it runs
            // before setSortOrder.
            boolean hasModifiedPresentation = checkLabelsModified(schema, (SchemaLabelResolver) session.get(SL_SCHEMA_LABEL_RESOLVER), sortedQryTree)
                    || checkOrderModified(sortOrderMap, getSortOrder(context));
            context.getFlowScope().put("has.modified.presentation", hasModifiedPresentation);

            setSortOrder(context, sortOrderMap);

        }

        Boolean isList = Boolean.valueOf(params.get("isSimpleListCheckbox"));
        context.getFlowScope().put("slIsTableAsList", isList);
        return success();
    }

    /**
     * True only when an id present in both maps has a different position. Ids added or removed do
     * not count, and a null map gives false.
     */
    private boolean checkOrderModified(Map<String, Integer> currentOrder, Map<String, Integer> previousOrder) {
        if (currentOrder == null || previousOrder == null) {
            return false;
        }

        for (Map.Entry<String, Integer> newOrder : currentOrder.entrySet()) {
            Integer order = previousOrder.get(newOrder.getKey());
            if (order != null && !order.equals(newOrder.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares each posted non-null label with the resolver's label for the schema object with the
     * same id, recursing into groups' items and subgroups, and stops at the first difference.
     */
    private boolean checkLabelsModified(Schema schema, SchemaLabelResolver labelResolver, List<PresentationObject> clientItems) {
        boolean isAnyLabelModified = false;

        if (clientItems == null || clientItems.isEmpty()) return isAnyLabelModified;
        PresentationObjects originalSchemaItems = schema.getPresentationObjectsHolder();
        for (PresentationObject clientItem : clientItems) {
            String clientItemLabel = clientItem.getLabel();
            PresentationObject schemaItem = originalSchemaItems.getPresentationObjectById(clientItem.getId());

            if (clientItemLabel != null) {
                String label = labelResolver.getPresentationObjectLabel(schemaItem);
                if (!clientItemLabel.equals(label)) {
                    isAnyLabelModified = true;
                    break;
                }
            }

            if (clientItem instanceof ItemGroup) {
                isAnyLabelModified = checkLabelsModified(schema, labelResolver, ((ItemGroup) clientItem).getItems());
                if (isAnyLabelModified) break;

                isAnyLabelModified = checkLabelsModified(schema, labelResolver, ((ItemGroup) clientItem).getItemGroups());
                if (isAnyLabelModified) break;
            }
        }
        return isAnyLabelModified;
    }

    /**
     * The order map lives in the session under SL_SORT_ORDER, where prepareTable,
     * updateSortOrderMap and prepareReportUnit share it.
     */
    private void setSortOrder(RequestContext context, Map<String, Integer> map) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        session.put(SL_SORT_ORDER, map);
    }

    private Map<String, Integer> getSortOrder(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        return (Map<String, Integer>) session.get(SL_SORT_ORDER);
    }

    /**
     * Changes the flat-list flag only when the checkbox parameter is sent and non-empty; any value
     * other than "true" means false.
     */
    public Event updateSortedTree(RequestContext context) throws Exception {
        context.getExternalContext().getSessionMap().asMap();
        ParameterMap requestParameters = context.getRequestParameters();
        String isSimpleListCheckbox = requestParameters.get(IS_SIMPLE_LIST_CHECKBOX);
        if (isSimpleListCheckbox != null &&
                isSimpleListCheckbox.length() > 0) {
            if (isSimpleListCheckbox.equals("true")) {
                context.getFlowScope().put("slIsTableAsList", Boolean.TRUE);
            } else {
                context.getFlowScope().put("slIsTableAsList", Boolean.FALSE);
            }
        }
        return success();
    }

    /**
     * Stores the value only when it is a non-empty string. The value is cast to String, so other
     * types fail, and scopes that are neither a Map nor a MutableAttributeMap are ignored.
     */
    private void updateAttribute(Object scope, String attrName, Object value) {
        if (value != null && ((String) value).length() > 0) {
            if (scope instanceof Map) {
                ((Map) scope).put(attrName, value);
            } else if (scope instanceof MutableAttributeMap) {
                ((MutableAttributeMap) scope).put(attrName, value);
            }
        }
    }


    /**
     * Publishes what the rules page needs: a JSON array of the five rule types, generated date and
     * time choice values, values for existing isDuring rules, locale month and weekday names, the
     * configured formats and patterns, the raw time-zone offset and the object type map.
     */
    public Event prepareRules(RequestContext context) throws Exception {

        StringBuffer rulesTypes = new StringBuffer();
        rulesTypes.append('[');
        rulesTypes.append(RuleType.toJSON("string")).append(',');
        rulesTypes.append(RuleType.toJSON("boolean")).append(',');
        rulesTypes.append(RuleType.toJSON("date")).append(',');
        rulesTypes.append(RuleType.toJSON("time")).append(',');
        rulesTypes.append(RuleType.toJSON("number"));
        rulesTypes.append(']');
        context.getFlowScope().put(SL_RULES_TYPES, rulesTypes.toString());
        Map session = context.getExternalContext().getSessionMap().asMap();

        List rules = (List) session.get(SL_RULES_PROVIDER);
        context.getFlowScope().put(SL_RULES_DATE_VALUES, JSONUtil.generateDateValue(slConfig.getDateFormat()));
        context.getFlowScope().put(SL_RULES_TIME_VALUES, JSONUtil.generateDateValue(slConfig.getTimeFormat()));
        context.getFlowScope().put(SL_RULES_SPECIFIC_DATE_VALUES,
                JSONUtil.generateSpecificDateValue(rules, slConfig.getDateFormat()));
        DateFormatSymbols symbols = new DateFormatSymbols(LocaleContextHolder.getLocale());
        context.getFlowScope().put(DATE_MONTHS, symbols.getMonths());
        context.getFlowScope().put(DATE_SHORT_MONTHS, symbols.getShortMonths());
        context.getFlowScope().put(DATE_WEEKDAYS, symbols.getWeekdays());
        context.getFlowScope().put(DATE_SHORT_WEEKDAYS, symbols.getShortWeekdays());
        context.getFlowScope().put(DATE_FORMAT, slConfig.getDateFormat());
        context.getFlowScope().put(DATETIME_FORMAT, slConfig.getDateTimeFormat());
        context.getFlowScope().put(TIME_FORMAT, slConfig.getTimeFormat());
        context.getFlowScope().put(CALENDAR_DATE_FORMAT, slConfig.getCalendarDateFormat());
        context.getFlowScope().put(CALENDAR_DATETIME_SEPARATOR, slConfig.getCalendarDateSeparator());
        context.getFlowScope().put(CALENDAR_DATETIME_FORMAT, slConfig.getCalendarDateTimeFormat());
        context.getFlowScope().put(CALENDAR_TIME_FORMAT, slConfig.getCalendarTimeFormat());
        context.getFlowScope().put(VALIDATION_DATE_PATTERN, slConfig.getValidationDatePattern());
        context.getFlowScope().put(VALIDATION_DATETIME_PATTERN, slConfig.getValidationDateTimePattern());
        // TimeZone.getRawOffset is in milliseconds and leaves out daylight saving.
        context.getFlowScope().put(TIME_OFFSET, TimeZoneContextHolder.getTimeZone().getRawOffset());
        context.getFlowScope().put(SL_OBJECT_TYPE_MAP, JSONUtil.mapToJson(objectTypeMapper.getObjectTypeMap()));
        return success();
    }

    /**
     * Builds script assignment strings for the between-first, between-second and during choices of
     * each entry in years, keyed for example calendarYearBetweenFirst. Single values take the form
     * SLQBRules.DateComponent.calendarYear['betweenFirst']['today'] = '<date>'. During values are
     * a two-element array of period start and end, all formatted with the configured date format.
     */
    private Map generateDateValue() {
        Map dateValues = new LinkedHashMap();
        // add date values from combo and input
        String[] years = { "calendarYear" };
        String[] inputs = { "betweenFirst", "betweenSecond", "during" };
        String[] betweenFirstValues =
                { "today", "yesterday", "startOfThisWeek", "startOfThisMonth", "startOfThisQuarter",
                        "startOfThisYear", "startOfPreviousWeek", "startOfPreviousMonth", "startOfPreviousQuarter",
                        "startOfPreviousYear", "otherDate" };
        String[] betweenSecondValues =
                { "today", "yesterday", "endOfPreviousWeek", "endOfPreviousMonth", "endOfPreviousQuarter",
                        "endOfPreviousYear", "otherDate"       };
        String[] duringValues =
                { "thisWeek", "thisMonth", "thisQuarter", "thisYear", "previousWeek", "previousMonth",
                        "previousQuarter", "previousYear"  };
        SimpleDateFormat formatter = new SimpleDateFormat(slConfig.getDateFormat(), LocaleContextHolder.getLocale());
        for (int i = 0; i < years.length; i++) {
            List list1 = new ArrayList();
            for (int j = 0; j < betweenFirstValues.length; j++) {
                DateValue dv = new DateValue(betweenFirstValues[j]);
                if (betweenFirstValues[i].equals("otherDate")) {
                    dv.setOtherDate(new Date());
                }
                list1.add(createDateValue(years[i], inputs[0], dv.toString(), formatter.format(dv.getDate())));
            }
            List list2 = new ArrayList();
            for (int j = 0; j < betweenSecondValues.length; j++) {
                DateValue dv = new DateValue(betweenSecondValues[j]);
                if (betweenSecondValues[i].equals("otherDate")) {
                    dv.setOtherDate(new Date());
                }
                list2.add(createDateValue(years[i], inputs[1], dv.toString(), formatter.format(dv.getDate(false))));
            }
            List list3 = new ArrayList();
            for (int j = 0; j < duringValues.length; j++) {
                DateValue dv = new DateValue(duringValues[j]);
                list3.add(createDateValue(years[i], inputs[2], dv.toString(), formatter.format(dv.getDate(true)),
                        formatter.format(dv.getDate(false))));
            }

            // StringUtils.capitalize turns betweenFirst into BetweenFirst, so the key is
            // calendarYearBetweenFirst.
            dateValues.put(years[i] + StringUtils.capitalize(inputs[0]), list1);
            dateValues.put(years[i] + StringUtils.capitalize(inputs[1]), list2);
            dateValues.put(years[i] + StringUtils.capitalize(inputs[2]), list3);
        }
        return dateValues;
    }

    /**
     * Collects isDuring rules that carry an otherDate, one per field, with later rules overwriting
     * earlier ones, and builds the during values relative to that date. Each key is a StringBuffer
     * of script text; StringBuffer does not override equals, so two keys never merge in the map.
     */
    private Map generateSpecificDateValue(List rules) {
        Map dateValues = new LinkedHashMap();
        Map specificDates = new HashMap();
        for (Iterator ii = rules.iterator(); ii.hasNext(); ) {
            PresentationRule r = (PresentationRule) ii.next();
            if (r.getComparison().equals("isDuring") && r.getExtra().containsKey("otherDate") &&
                    r.getExtra().get("otherDate") != null) {
                specificDates.put(r.getFieldId(), r.getExtra().get("otherDate"));
            }
        }
        Object[] fields = specificDates.keySet().toArray();
        String[] inputs = { "during" };
        String[] duringValues =
                { "thisWeek", "thisMonth", "thisQuarter", "thisYear", "previousWeek", "previousMonth",
                        "previousQuarter", "previousYear"  };
        SimpleDateFormat formatter = new SimpleDateFormat(slConfig.getDateFormat(), LocaleContextHolder.getLocale());
        for (int i = 0; i < fields.length; i++) {
            List list1 = new ArrayList();
            for (int j = 0; j < duringValues.length; j++) {
                Date specificDate = (Date) specificDates.get(fields[i]);
                DateValue dv = new DateValue(duringValues[j], specificDate);
                list1.add(createSpecificDateValue(((String) fields[i]), inputs[0], dv.toString(),
                        formatter.format(dv.getDate(true)), formatter.format(dv.getDate(false))));
            }
            StringBuffer key = new StringBuffer();
            key.append(fields[i]).append(" = new Array();")
                    .append(fields[i]).append("['").append(inputs[0]).append("'] = new Array();");
            dateValues.put(key, list1);
        }
        return dateValues;
    }

    /**
     * Produces prefix.year['combo']['valueId'] = 'value'.
     */
    private String createDateValue(String year, String comboId, String valueId, String value) {
        StringBuffer temp = new StringBuffer();
        temp.append(SL_DATE_PROPERTY_NAME).append('.');
        temp.append(year).append("['");
        temp.append(comboId).append("']['");
        temp.append(valueId).append("'] = '");
        temp.append(value).append("'");
        return temp.toString();
    }

    /**
     * Same form as above, with a two-element array value ['start','end'].
     */
    private String createDateValue(String year, String comboId, String valueId, String value1, String value2) {
        StringBuffer temp = new StringBuffer();
        temp.append(SL_DATE_PROPERTY_NAME).append('.');
        temp.append(year).append("['");
        temp.append(comboId).append("']['");
        temp.append(valueId).append("'] = ['");
        temp.append(value1).append("','");
        temp.append(value2).append("']");
        return temp.toString();
    }

    /**
     * Same array form, prefixed by the field id instead of the date component name.
     */
    private String createSpecificDateValue(String field, String comboId, String valueId, String value1, String value2) {
        StringBuffer temp = new StringBuffer();
        temp.append(field).append("['");
        temp.append(comboId).append("']['");
        temp.append(valueId).append("'] = ['");
        temp.append(value1).append("','");
        temp.append(value2).append("']");
        return temp.toString();
    }

    /**
     * Replaces the session rules with those converted from the posted JSON, using the configured
     * formats and looking up each field's Java type in the schema. A missing or empty parameter
     * keeps the current rules.
     */
    public Event updateRules(RequestContext context) throws Exception {
        if (isHandlingException(context)) {
            return error();
        }
        // Final so that the type resolver's anonymous class can use it.
        final Schema schema = (Schema) context.getExternalContext().getSessionMap().get(
                SL_SCHEMA_OBJECT);
        String rulesAsJSON = context.getRequestParameters().get(SL_RULES);
        if (log.isDebugEnabled()) {
            log.debug(rulesAsJSON);
        }
        if (rulesAsJSON != null && rulesAsJSON.length() > 0) {
            List rules = new ArrayList();
            JSONToRuleConverter toRuleConverter =
                    new JSONToRuleConverter(StaticExecutionContextProvider.getExecutionContext(),
                            slConfig.getDateFormat(), slConfig.getDateTimeFormat(), slConfig.getTimeFormat(),
                            new JSONToRuleConverter.FieldTypeResolver() {
                                public String getJavaType(String fieldId) {
                                    return schema.getPresentationObjectsHolder()
                                            .getPresentationObjectJavaTypeById(fieldId);
                                }
                            });
            rules = toRuleConverter.convertJsonToRule(rulesAsJSON);
            Map session = context.getExternalContext().getSessionMap().asMap();
            session.put(SL_RULES_PROVIDER, rules);
            setItemsUsedInRules(context);
        }
        return success();
    }

    /**
     * Fills the label, location and description with defaults when they are blank, keeping values
     * already set.
     */
    public Event prepareTopicInfo(RequestContext context) throws Exception {

        String label = (String) context.getFlowScope().get(SL_REPORT_UNIT_LABEL);
        String location = (String) context.getFlowScope().get(SL_REPORT_UNIT_LOCATION);
        String description = (String) context.getFlowScope().get(SL_REPORT_UNIT_DESCRIPTION);

        if (blank(label)) {
            context.getFlowScope().put(SL_REPORT_UNIT_LABEL,
                    messages.getMessage("QB_032_TOPIC_DEFAULT_NAME", null, LocaleContextHolder.getLocale()));
        }
        if (blank(location)) {
            context.getFlowScope().put(SL_REPORT_UNIT_LOCATION, slConfig.getTopicsURI());
        }
        if (blank(description)) {
            context.getFlowScope().put(SL_REPORT_UNIT_DESCRIPTION,
                    messages.getMessage("QB_033_TOPIC_DEFAULT_DESC", null, LocaleContextHolder.getLocale()));
        }
        return success();
    }

    /**
     * Copies posted topic details into flow scope, keeping the old value for any parameter not
     * sent; staging options are copied as raw strings. When editing, the save mode becomes SAVE
     * only if the target URI equals the unit's URI; label "My Topic" in /public gives
     * /public/My_Topic.
     */
    public Event updateTopicInfo(RequestContext context) throws Exception {
        if (isHandlingException(context)) {
            return error();
        }

        Map session = context.getExternalContext().getSessionMap().asMap();
        String label = context.getRequestParameters().get(SL_TOPIC_LABEL);
        String location = context.getRequestParameters().get(SL_TOPIC_LOCATION);
        String description = context.getRequestParameters().get(SL_TOPIC_DESCRIPTION);
        if (label != null) {
            context.getFlowScope().put(SL_REPORT_UNIT_LABEL, label);
        }
        if (location != null) {
            context.getFlowScope().put(SL_REPORT_UNIT_LOCATION, location);
        }
        if (description != null) {
            context.getFlowScope().put(SL_REPORT_UNIT_DESCRIPTION, description);
        }
        ParameterMap params = context.getRequestParameters();
        if (params.contains("dataStrategy_maxRows")) {
            context.getFlowScope().put("dataStrategy_maxRows", params.get("dataStrategy_maxRows"));
        }
        if (params.contains("dataStrategy_dataLifetimeMinutes")) {
            context.getFlowScope().put("dataStrategy_dataLifetimeMinutes", params.get("dataStrategy_dataLifetimeMinutes"));
        }
        if (params.contains("dataStrategy_staged")) {
            context.getFlowScope().put("dataStrategy_staged", params.get("dataStrategy_staged"));
        }

        DataDefinerUnit originalUnit = (DataDefinerUnit) session.get(DATA_DEFINER_UNIT);
        if (originalUnit != null) {
            // A missing location is concatenated as "null", so that case ends as SAVE_AS.
            if (originalUnit.getURIString().equals(location + "/" + getReportUnitName(label))) {
                context.getFlowScope().put(SAVE_MODE, SAVE);
            } else {
                context.getFlowScope().put(SAVE_MODE, SAVE_AS);
            }
        }
        return success();
    }

    /**
     * Null counts as blank; whitespace does not.
     */
    private boolean blank(String s) {
        return s == null ? true : s.length() == 0;
    }

    /**
     * Keys must be strings. A JSONException is printed, and the JSON built so far is returned.
     */
    private String convertMapToJSONString(Map map) {
        JSONObject json = new JSONObject();
        try {
            for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
                String id = (String) i.next();
                json.put(id, map.get(id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Maps every id in the tree to the resolver's label for the schema object with that id,
     * recursing into groups.
     */
    private Map getItemsLabels(List items, SchemaLabelResolver labelResolver, Schema schema) {
        Map itemsLabels = new HashMap();
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            PresentationObject obj = (PresentationObject) i.next();
            PresentationObject objFromSchema = schema.getPresentationObjectsHolder().getPresentationObjectById(obj.getId());
            String label = labelResolver.getPresentationObjectLabel(objFromSchema);
            itemsLabels.put(obj.getId(), label);
            if (obj instanceof ItemGroup) {
                ItemGroup g = (ItemGroup) obj;
                itemsLabels.putAll(getItemsLabels(g.getChildren(), labelResolver, schema));
            }
        }
        return itemsLabels;
    }

    /**
     * Sets the labels found in the map by id, recursing into groups; ids without an entry keep
     * their label.
     */
    private void updateItemsLabels(List items, Map labels) {
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            AbstractPresentationObject obj = (AbstractPresentationObject) i.next();
            String label = (String) labels.get(obj.getId());
            if (label != null) {
                obj.setLabel(label);
            }
            if (obj instanceof ItemGroup) {
                ItemGroup g = (ItemGroup) obj;
                updateItemsLabels(g.getChildren(), labels);
            }
        }
    }

    /**
     * Returns one two-element list per object, [object, ancestors], in depth-first order, with
     * ancestors running from the root group down. Siblings share one ancestors list instance, and
     * each group's children get a new list extended by that group.
     */
    private List getTreeWithParentsAsList(List groupItems, List parents) {
        List items = new ArrayList();
        if (groupItems == null || groupItems.isEmpty()) return items;
        for (Iterator i = groupItems.iterator(); i.hasNext(); ) {
            Object item = i.next();
            List itemWithParents = new ArrayList();
            itemWithParents.add(item);
            itemWithParents.add(parents);
            items.add(itemWithParents);
            if (item instanceof ItemGroup) {
                List itemParents = new ArrayList(parents);
                itemParents.add(item);
                items.addAll(getTreeWithParentsAsList(((ItemGroup) item).getChildren(), itemParents));
            }
        }
        return items;
    }

    /**
     * Maps each id to its ancestor groups from the root down; siblings share one list instance.
     * When an id repeats, the later-visited entry wins.
     */
    private Map getParentsMap(List tree, List parents) {
        Map items = new HashMap();
        if (tree == null || tree.isEmpty()) return items;
        for (Iterator i = tree.iterator(); i.hasNext(); ) {
            AbstractPresentationObject item = (AbstractPresentationObject) i.next();
            items.put(item.getId(), parents);
            if (item instanceof ItemGroup) {
                List itemParents = new ArrayList(parents);
                itemParents.add(item);
                items.putAll(getParentsMap(((ItemGroup) item).getChildren(), itemParents));
            }
        }
        return items;
    }

    /**
     * Pre-order flattening. With a sort map, each level is first sorted in place: ids without a
     * position go first in their original order, then positioned ids in ascending order. {a:1,
     * b:2} turns [c, b, a] into [c, a, b]. The caller's lists are reordered, not copies.
     */
    private List getTreeAsList(List tree, final Map<String, Integer> sortOrderMap) {
        LinkedList items = new LinkedList();
        if (tree == null || tree.isEmpty()) return items;

        if (sortOrderMap != null) {
            Collections.sort(tree, new Comparator<PresentationObject>() {
                public int compare(PresentationObject o1, PresentationObject o2) {

                    boolean isFirstSorted = sortOrderMap != null && sortOrderMap.containsKey(o1.getId());
                    boolean isSecondSorted = sortOrderMap != null && sortOrderMap.containsKey(o2.getId());
                    if (!isFirstSorted && !isSecondSorted) {
                        return 0;
                    }
                    if (isFirstSorted && !isSecondSorted) {
                        return 1;
                    }
                    if (!isFirstSorted && isSecondSorted) {
                        return -1;
                    }
                    Integer orde1 = sortOrderMap.get(o1.getId());
                    Integer orde2 = sortOrderMap.get(o2.getId());
                    return orde1.compareTo(orde2);
                }
            });
        }

        for (Iterator i = tree.iterator(); i.hasNext(); ) {
            Object item = i.next();
            items.add(item);
            if (item instanceof ItemGroup) {
                items.addAll(getTreeAsList(((ItemGroup) item).getChildren(), sortOrderMap));
            }
        }
        return items;
    }

    /**
     * Numbers objects from 1 within each level and merges all levels into one map: [g{x, y}, z]
     * gives g=1, x=1, y=2, z=2. An id repeated at another level keeps the number from its later
     * visit.
     */
    private Map createMapOfPosition(List tree) {
        Map items = new HashMap();
        if (tree == null || tree.isEmpty()) return items;
        int index = 0;
        for (Iterator i = tree.iterator(); i.hasNext(); ) {
            AbstractPresentationObject item = (AbstractPresentationObject) i.next();
            items.put(item.getId(), new Integer(++index));
            if (item instanceof ItemGroup) {
                items.putAll(createMapOfPosition(((ItemGroup) item).getChildren()));
            }
        }
        return items;
    }

    /**
     * Numbers top-level objects from 1 and merges in createMapOfPosition's numbering of each
     * group's children.
     */
    private Map debugSortedTree(List tree) {
        Map items = new HashMap();
        if (tree == null || tree.isEmpty()) return items;
        int index = 0;
        for (Iterator i = tree.iterator(); i.hasNext(); ) {
            AbstractPresentationObject item = (AbstractPresentationObject) i.next();
            items.put(item.getId(), new Integer(++index));
            if (item instanceof ItemGroup) {
                items.putAll(createMapOfPosition(((ItemGroup) item).getChildren()));
            }
        }
        return items;
    }

    /**
     * Switches to the domain chosen on the page. It stores the URI and version, loads the schema,
     * clears the selection and the tree filter, and resets the report bundles from the schema
     * unless they conflict. It answers with the schema tree JSON wrapped in brackets, or [] when
     * none was built.
     */
    public Event pickSemanticLayer(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();
        String datasourceURI = context.getRequestParameters().get(SL_URI);
        session.put(SL_URI, datasourceURI);
        session.put(SL_VERSION, context.getRequestParameters().get(SL_VERSION));
        setSchema(context, datasourceURI);
        session.remove(SL_QUERY_LIST_OBJECT);
        session.put(SL_QUERY_TREE_DATA_PROVIDER, new SLSchemaTreeDataProvider(Collections.EMPTY_LIST, null));
        updateSchemaTreeFilter(context, new ArrayList<PresentationObject>());
        setReportUnitBundlesFromSchema(context);

        StringBuffer json = new StringBuffer();
        json.append('[');
        String model = (String) session.get(SL_SCHEMA_TREE_MODEL);
        if (model != null) {
            json.append(model);
        }
        json.append(']');
        context.getRequestScope().put(AJAX_RESPONSE_MODEL, json);
        return success();
    }


    /**
     * Loads the schema behind the URI and rebuilds everything derived from it in the session:
     * version, schema bundles, a label resolver over the schema's bundles, and a tree provider
     * with its JSON model. Empty groups are pruned from the schema's holder lists first, and the
     * root list puts top-level items before top-level groups that have children.
     */
    private void setSchema(RequestContext context, String slURI) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();
        SemanticLayerDataSourceService sldss = semanticLayerFactory.getSLDSServiceByURI(slURI);
        Schema schema = sldss.getSchema();
        session.remove(SL_SCHEMA_OBJECT);
        session.put(SL_SCHEMA_OBJECT, schema);
        session.put(SL_VERSION, String.valueOf(sldss.getSemanticLayerDataSource().getVersion()));

        setSchemaBundles(context, sldss);
        MessageSource ms = sldss.getBundles();
        SchemaLabelResolver labelResolver = new SchemaLabelResolver(ms, repository);
        session.put(SL_SCHEMA_LABEL_RESOLVER, labelResolver);
        // prune empty groups
        pruneEmptyGroups(schema.getPresentationObjectsHolder().getItemGroups());
        // create and save SL tree data provider
        List rootList = new ArrayList();
        List<ItemGroup> itemGroups = schema.getPresentationObjectsHolder().getItemGroups();
        List items = schema.getPresentationObjectsHolder().getItems();
        if (items != null) {
            rootList.addAll(items);
        }
        if (itemGroups != null) { // add only ItemGroup with non-empty children
            for (ItemGroup itemGroup : itemGroups) {
                if (itemGroup.getChildren() != null && !itemGroup.getChildren().isEmpty()) {
                    rootList.add(itemGroup);
                }
            }
        }

        SLSchemaTreeDataProvider slTreeDataProvider =
                new SLSchemaTreeDataProvider(rootList, labelResolver, SemanticDataService.getConstantResourceIds(schema));
        slTreeDataProvider.setUseListPositionForOrder(true);
        session.put(SL_TREE_DATA_PROVIDER, slTreeDataProvider);
        // This depth makes the JSON cover the whole tree.
        session.put(SL_SCHEMA_TREE_MODEL,
                slTreeDataProvider.getNode(null, "/", Integer.MAX_VALUE - 1).toJSONString());
    }

    /**
     * Maps resource ids, not presentation ids, to the field type of each presentation object whose
     * resource is a SemanticLayerField.
     */
    private Map<String, String> getJavaTypes(Schema schema) {
        Map<String, String> javaTypes = new HashMap<String, String>();
        for (Object object : schema.getPresentationObjectsHolder().getPresentationObjects().values()) {
            PresentationObject po = (PresentationObject) object;
            ResourceObject ro = schema.getResourceObjectsHolder().getResourceObjectById(po.getResourceId());
            if (ro instanceof SemanticLayerField) {
                javaTypes.put(ro.getId(), ((SemanticLayerField) ro).getType());
            }
        }
        return javaTypes;
    }

    /**
     * Dereferences each bundle of the data source; a referenced bundle keeps its repository
     * reference URI on the loaded file. A source without bundles gives an empty list.
     */
    private void setSchemaBundles(RequestContext context, SemanticLayerDataSourceService sldsService) {
        SemanticLayerDataSource slds = sldsService.getSemanticLayerDataSource();
        List schemaBundles = new ArrayList();
        if (slds.getBundles() != null && slds.getBundles().size() > 0) {

            for (Iterator iter = slds.getBundles().iterator(); iter.hasNext(); ) {
                SemanticLayerDataSourceBundle bundle = (SemanticLayerDataSourceBundle) iter.next();
                ResourceReference rr = bundle.getBundle();
                FileResource fr = (FileResource) sldsService.dereference(
                        ExecutionContextImpl.getRuntimeExecutionContext(), rr);
                if (!rr.isLocal()) {
                    fr.setReferenceURI(rr.getReferenceURI());
                }
                schemaBundles.add(fr);
            }
        }
        getSession(context).put(SL_SCHEMA_BUNDLES, schemaBundles);
    }

    private List getSchemaBundles(RequestContext context) {
        return (ArrayList) getSession(context).get(SL_SCHEMA_BUNDLES);
    }

    /**
     * Keeps the unit's resources whose base name, as given by LocaleHelper, equals the report's
     * resource bundle name; referenced resources are loaded from the repository. With no bundle
     * name or no resources the list is empty.
     */
    private void setReportUnitBundles(RequestContext context, DataDefinerUnit slReportUnit) {
        String baseName = (String) context.getFlowScope().get(REPORT_RESOURCE_BUNDLE);
        List reportBundles = new ArrayList();
        if (baseName != null && baseName.length() > 0 && slReportUnit.getResources() != null
                && slReportUnit.getResources().size() > 0) {
            for (Iterator iter = slReportUnit.getResources().iterator(); iter.hasNext(); ) {
                ResourceReference rr = (ResourceReference) iter.next();
                FileResource fr;
                if (rr.isLocal()) {
                    fr = (FileResource) rr.getLocalResource();
                } else {
                    fr = (FileResource) repository.getResource(null, rr.getReferenceURI());
                }
                String fileName = fr.getName();
                if (LocaleHelper.getBaseName(fileName).equals(baseName)) {
                    reportBundles.add(fr);
                }
            }
        }
        getSession(context).put(SL_REPORT_UNIT_BUNDLES, reportBundles);
    }

    /**
     * Stores a fresh list (empty for null), so later changes to it do not alter the caller's list.
     */
    private void setReportUnitBundles(RequestContext context, List bundles) {
        List reportBundles = new ArrayList();
        if (bundles != null && !bundles.isEmpty()) {
            reportBundles.addAll(bundles);
        }
        getSession(context).put(SL_REPORT_UNIT_BUNDLES, reportBundles);
    }

    private List getReportUtitBundles(RequestContext context) {
        return (ArrayList) getSession(context).get(SL_REPORT_UNIT_BUNDLES);
    }


    private Map getSession(RequestContext context) {
        return context.getExternalContext().getSessionMap().asMap();
    }

    /**
     * Removes groups with no children through the list's iterator, and recurses into the subgroups
     * of groups that keep children. The list must support removal.
     */
    private void pruneEmptyGroups(List rootList) {
        if (rootList != null) {
            for (Iterator iter = rootList.iterator(); iter.hasNext(); ) {
                Object o = iter.next();
                if (o instanceof ItemGroup) {
                    ItemGroup g = (ItemGroup) o;
                    if (g.getChildren() != null && !g.getChildren().isEmpty()) {
                        if (g.getItemGroups() != null && !g.getItemGroups().isEmpty()) {
                            pruneEmptyGroups(g.getItemGroups());
                        }
                    } else {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Answers the filter page's value lookup. Values are fetched only when prefetching is
     * configured or a search word is given; otherwise an empty JSON array is returned. A
     * too-many-rows failure becomes the quoted info string instead of an error.
     */
    public Event getAvailableValues(RequestContext context) throws Exception {
        String itemId = context.getRequestParameters().get("itemId");
        String limitType = context.getRequestParameters().get("limitType");
        String searchWord = context.getRequestParameters().get("searchWord");
        Map session = context.getExternalContext().getSessionMap().asMap();
        final SchemaImpl schema = (SchemaImpl) session.get(SL_SCHEMA_OBJECT);
        final List qList = (List) session.get(SL_QUERY_LIST_OBJECT);
        String response;
        try {
            final List<String> values =
                    (slConfig.isPrefetchFilterValues() || StringUtils.isNotEmpty(searchWord))
                            ? inputControlBuilder.find(itemId, limitType, searchWord, schema, qList)
                            : Collections.<String>emptyList();

            response = JSONUtil.listToJson(values);
        } catch (QueryExecutionTooManyRowsException e) {
            response = '"' + SL_INFO_TOO_MANY_ROWS + '"';
        }
        context.getRequestScope().put(AJAX_RESPONSE_MODEL, response);
        return success();
    }

    /**
     * Builds an unsaved data definer unit from session state. It creates the semantic query, the
     * field list with layout and rule properties, the domain query data set, parameters and input
     * controls from the rules, the query filter, a JasperReports design serialized as JRXML, and
     * the attached bundles. An existing unit from the session is reused with its controls and
     * resources cleared; otherwise a new one is created. isTemp skips the staging filter.
     */
    private DataDefinerUnit prepareReportUnit(RequestContext context, boolean isTemp) throws Exception {
        // The HttpSession holds the same attributes as the session map used elsewhere in the flow.
        HttpSession session = ((HttpServletRequest) context.getExternalContext().getNativeRequest()).getSession();
        context.getRequestParameters();

        ExecutionContext exContext = StaticExecutionContextProvider.getExecutionContext();
        String dataSourceUri = (String) session.getAttribute(SL_URI);
        SchemaImpl schema = (SchemaImpl) session.getAttribute(SL_SCHEMA_OBJECT);
        List queryList = getQueryList(context);
        List querySortedTree = getSortedQueryTree(context);
        List querySortedList = getSortedQueryList(context);

        List rulesList = (List) session.getAttribute(SL_RULES_PROVIDER);
        SchemaLabelResolver labelResolver = (SchemaLabelResolver) session.getAttribute(SL_SCHEMA_LABEL_RESOLVER);
        String editMode = (String) context.getFlowScope().get(MODE);
        boolean isEditMode = editMode != null && editMode.equals(EDIT_MODE);
        String originalUri = null;
        DataDefinerUnit slReportUnit = (DataDefinerUnit) session.getAttribute(DATA_DEFINER_UNIT);

        // set SL query
        QueryImpl query = new QueryImpl();
        // The query takes the flat list or the tree depending on slIsTableAsList, which must be
        // set in flow scope.
        query.setFromPresentationObjects(queryList);
        Boolean isFlatList = (Boolean) context.getFlowScope().get("slIsTableAsList");
        isFlatList = (isFlatList != null) ? isFlatList : Boolean.FALSE;
        // In flat mode the fields follow the list; otherwise they follow the tree.
        List fieldsList = createFieldList(schema, labelResolver, querySortedTree, querySortedList, "", isFlatList, rulesList);
        Map<String, Integer> sortOrders = getSortOrder(context);
        if (sortOrders == null) {
            sortOrders = new HashMap<String, Integer>();
        }
        // The sort map goes on the first field only, which is where initAction's setSortOrder
        // looks for it.
        if (fieldsList != null && !fieldsList.isEmpty()) {
            ((BaseField) fieldsList.get(0)).setProperty("semantic.tree.sort.order", convertMapToJSONString(sortOrders));
        }
        // Mirrors the sorted tree: groups become field groups and items become typed fields.
        final AbstractSemanticLayerDataSet domainQuery = createDomainQueryDataSet(querySortedTree, schema);
        DataStrategyControlImpl dsc = getDataStrategyControlFromContext(context);
        domainQuery.setDataStrategyControl(dsc);

        if (log.isDebugEnabled()) {
            log.debug("domain query: \n" + semanticLayerFactory.getXMLFromDataSet(domainQuery));
        }


        // save prepared map of controls and parameters
        Map[] parametersAndControlsWithRule2Param =
                inputControlBuilder.createParametersWithControls(exContext, schema, querySortedTree, rulesList,
                        fieldsList, dataSourceUri);

        // The builder returns parameters, controls and a map from rule to parameter names, at
        // indices 0, 1 and 2.
        Map parameters = parametersAndControlsWithRule2Param[0];
        Map controlsMap = parametersAndControlsWithRule2Param[1];
        Map rule2paramMap = parametersAndControlsWithRule2Param[2];


        // All rules go into the query filter, and rules listed in rule2paramMap refer to parameter
        // variables. Without rules the filter is null and no filter string is set.
        Expression filter = prepareQueryFilter(schema, rulesList, rule2paramMap);
        if (filter != null) {
            query.setQueryFilterString(filter.toString());
        }

        JRReport report = getReport(query, fieldsList);
        // A missing version is written as the string "null".
        report.setProperty("base.datasource.version", String.valueOf(session.getAttribute(SL_VERSION)));

        Boolean hasModifiedLabels = (Boolean) context.getFlowScope().get("has.modified.presentation");
        hasModifiedLabels = (hasModifiedLabels != null) ? hasModifiedLabels : Boolean.FALSE;

        // The presentation counts as modified when labels or order changed or the flat layout is
        // used; use.datasource.presentation holds the negation.
        Boolean hasModifiedPresentation = hasModifiedLabels || isFlatList;
        report.setProperty("has.modified.presentation", String.valueOf(hasModifiedPresentation));
        report.setProperty("use.datasource.presentation", String.valueOf(!hasModifiedPresentation));

        addParametersToReport(report, parameters);

        // An existing unit from the session is updated in place rather than replaced.
        boolean isNew = (slReportUnit == null);
        if (isNew) {
            // we creating a new data definer unit
            slReportUnit =
                    (DataDefinerUnit) getRepository().newResource(StaticExecutionContextProvider.getExecutionContext(),
                            DataDefinerUnit.class);
        }
        // we editing a data definer unit
        if (!isNew) {
            // Old controls and resources are cleared so that only the ones built now remain.
            slReportUnit.getInputControls().clear();
        }
        addControlsToReportUnit(slReportUnit, controlsMap);
        if (!isNew) {
            slReportUnit.getResources().clear();
        }

        // The first bundle's base name becomes the report's resource bundle, which initAction
        // reads back as reportResourceBundle.
        String baseName = addBundlesToReport(context, slReportUnit);
        if (baseName != null) {
            ((JasperDesign) report).setResourceBundle(baseName);
        }

        // For staged saves, the rules that did not become parameters are also built into a filter
        // and set on the domain query.
        if (!isTemp && domainQuery.getDataStrategyControl().isStaged()) {
            List lockedRuleList = new ArrayList();
            Iterator ri = rulesList.iterator();
            while (ri.hasNext()) {
                PresentationRule r = (PresentationRule) ri.next();
                if (!rule2paramMap.containsKey(r)) {
                    lockedRuleList.add(r);
                }
            }
            Expression stagingFilter = prepareQueryFilter(schema, lockedRuleList, rule2paramMap);
            if (stagingFilter != null) {
                domainQuery.setFilter(stagingFilter);
            }
        }

        addDomainQueryToDomainTopic(slReportUnit, domainQuery);


        // JRXmlWriter serializes the design as UTF-8 JRXML, which is stored as the unit's main
        // report.
        final String initialJrxml = JRXmlWriter.writeReport(report, "UTF-8");

        if (log.isDebugEnabled()) {
            log.debug(initialJrxml);
        }

        // When a debug path is configured, the JRXML is also written there; write failures are
        // logged and ignored.
        if (slConfig.getJrxmlDebugPath() != null) {
            try {
                OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(slConfig.getJrxmlDebugPath()), "UTF-8");
                out.write(initialJrxml);
                out.close();
            } catch (IOException e) {
                log.info("Incorrect debug path");
            }
        }

        FileResource jrxmlFile = (FileResource) getRepository().newResource(
                StaticExecutionContextProvider.getExecutionContext(), FileResource.class);
        jrxmlFile.setName("slJRXML");
        jrxmlFile.setLabel("slJRXML");
        jrxmlFile.setFileType("jrxml");
        jrxmlFile.setData(initialJrxml.getBytes("UTF-8"));
        slReportUnit.setMainReport(jrxmlFile);
        slReportUnit.setDataSourceReference(dataSourceUri);
        return slReportUnit;
    }


    /**
     * Saves the unit to the temp folder under a session-wide generated name, replacing the same
     * temp unit on each call, and records its URI. When initAction received a parent folder, it
     * performs a full save instead.
     */
    public Event tempSave(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();

        if (context.getFlowScope().get(PARENT_FOLDER_URI) != null) {
            return save(context);
        }

        ExecutionContext exContext = StaticExecutionContextProvider.getExecutionContext();

        DataDefinerUnit slReportUnit = prepareReportUnit(context, true);

        slReportUnit.setParentFolder(configuration.getTempFolderUri());
        slReportUnit.setName(getReportUnitTempName(session));
        slReportUnit.setLabel(slReportUnit.getName());
        slReportUnit.setDescription("");
        // alwaysPromptInputControls defaults to true, and each temporary unit takes its value.
        slReportUnit.setAlwaysPromptControls(isAlwaysPromptInputControls());
        repositoryTempSave(exContext, slReportUnit);

        String reportType = context.getRequestParameters().get(REPORT_TYPE);
        if (reportType != null) {
            context.getFlowScope().put(REPORT_TYPE, reportType);
        }

        session.put(SL_REPORT_URI, slReportUnit.getURIString());

        return success();
    }

    private boolean alwaysPromptInputControls = true;

    public void setAlwaysPromptInputControls(boolean alwaysPromptInputControls) {
        this.alwaysPromptInputControls = alwaysPromptInputControls;
    }

    public boolean isAlwaysPromptInputControls() {
        return alwaysPromptInputControls;
    }

    /**
     * Serializes the domain query and stores it as the local domainQuery.xml resource, replacing
     * the data of an existing one or adding a new one.
     */
    private void addDomainQueryToDomainTopic(DataDefinerUnit dataDefinerUnit,
                                             AbstractSemanticLayerDataSet domainQuery) throws Exception {
        byte[] dscData = semanticLayerFactory.getEasyXML().toBytes(domainQuery);
        FileResource dscFile = dataDefinerUnit.getResourceLocal("domainQuery.xml");
        if (dscFile == null) {
            dscFile = (FileResource) repository.newResource(this.exContext, FileResource.class);
            dscFile.setFileType("xml");
            dscFile.setName("domainQuery.xml");
            dscFile.setLabel("domainQuery.xml");
            dscFile.setData(dscData);
            dataDefinerUnit.addResource(dscFile);
        } else {
            dscFile.setData(dscData);
        }
    }

    /**
     * Adds a copy of each report bundle to the unit as a prop file. Referenced bundles become new
     * objects pointing at the same reference URI; local ones copy their bytes, loading them from
     * the repository when they are not in memory. Returns the base name of the first bundle, or
     * null when there are no bundles.
     */
    private String addBundlesToReport(RequestContext context, DataDefinerUnit dataDefinerUnit) throws Exception {
        List<FileResource> reportBundles = getReportUtitBundles(context);
        String baseName = null;
        if (reportBundles != null && reportBundles.size() > 0) {
            for (FileResource fr : reportBundles) {
                FileResource bundleFile;
                if (fr.isReference()) {
                    bundleFile = new FileResourceImpl();
                    bundleFile.setReferenceURI(fr.getReferenceURI());
                } else {
                    byte data[] = fr.getData();
                    if (data == null) {
                        FileResourceData bundleFileData = repository.getResourceData(null, fr.getURIString());
                        data = (bundleFileData).getData();
                    }
                    bundleFile = (FileResource) repository.newResource(exContext, FileResource.class);
                    bundleFile.setData(data);
                }
                bundleFile.setFileType("prop");
                bundleFile.setName(fr.getName());
                bundleFile.setLabel("bundle");
                bundleFile.setDescription("bundle");
                bundleFile.setCreationDate(fr.getCreationDate());
                dataDefinerUnit.addResource(bundleFile);
                if (baseName == null) {
                    baseName = LocaleHelper.getBaseName(fr.getName());
                }
            }
        }
        return baseName;
    }

    /**
     * Removes references to every file resource that is not new, whatever its kind, leaving only
     * the file resources created in this request. Referenced resources are loaded to find their
     * type.
     */
    private void deleteOldBundlesFromReport(ExecutionContext exContext, DataDefinerUnit dataDefinerUnit) throws Exception {
        if ((dataDefinerUnit.getResources() != null) && (dataDefinerUnit.getResources().size() > 0)) {
            List removedResources = new ArrayList();
            for (Iterator iter = dataDefinerUnit.getResources().iterator(); iter.hasNext(); ) {
                ResourceReference ref = (ResourceReference) iter.next();
                Resource resource;
                if (ref.isLocal()) {
                    resource = ref.getLocalResource();
                } else {
                    resource = repository.getResource(null, ref.getReferenceURI());
                }
                if (resource instanceof FileResource) {
                    FileResource file = (FileResource) resource;
                    if (!file.isNew()) {
                        removedResources.add(ref);
                    }
                }
            }
            dataDefinerUnit.getResources().removeAll(removedResources);
        }
    }

    /**
     * Saves the unit to the chosen location. A new, relabelled or moved unit goes through
     * repositorySave. An unchanged URI is overwritten in place after the staged-field check and
     * version alignment, and a staging job is then run. Any other case replaces the original URI.
     * On failure the error message goes to flash scope and the retrySave result is returned.
     */
    public Event save(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();

        ExecutionContext exContext = StaticExecutionContextProvider.getExecutionContext();

        context.getRequestParameters().get(PAGE);

        DataDefinerUnit originalReportUnit = (DataDefinerUnit) session.get(DATA_DEFINER_UNIT);
        String originalReportLabel = (String) context.getFlowScope().get(ORIGINAL_LABEL_DATA_DEFINER_UNIT);
        String originalReportLocation = (String) context.getFlowScope().get(ORIGINAL_LOCATION_DATA_DEFINER_UNIT);

        String label = (String) context.getFlowScope().get(SL_REPORT_UNIT_LABEL);
        String location = (String) context.getFlowScope().get(SL_REPORT_UNIT_LOCATION);
        String description = (String) context.getFlowScope().get(SL_REPORT_UNIT_DESCRIPTION);

        DataDefinerUnit slReportUnit = prepareReportUnit(context, false);
        slReportUnit.setParentFolder(location);

        // Edits keep the original name, so relabelling changes the label but not the URI.
        if (originalReportUnit == null) {
            slReportUnit.setName(getReportUnitName(label));
        } else {
            slReportUnit.setName(originalReportUnit.getName());
        }
        slReportUnit.setLabel(label);
        slReportUnit.setDescription(description);

        // True when creating, or when the label or folder differs from the originals that
        // initAction loaded.
        boolean isNew = (originalReportUnit == null) ||
                !slReportUnit.getLabel().equals(originalReportLabel) ||
                !slReportUnit.getParentFolder().equals(originalReportLocation);

        boolean saved = true;
        String ajaxResponse;
        try {
            if (isNew) {
                repositorySave(exContext, slReportUnit);
            } else if (slReportUnit.getURIString().equals(originalReportUnit.getURIString())) {
                // Throws when the staged unit is used by views and would lose fields, which stops
                // the save.
                if (getDataStrategyControlFromContext(context).isStaged()) {
                    checkDeletedFields(slReportUnit); //exception here if need to
                }

                fixVersions(slReportUnit);
                List attr = new ArrayList();
                // The isOverwriting attribute is set on the context passed to
                // saveResourceWithOverwrite.
                attr.add("isOverwriting");
                exContext.setAttributes(attr);
                // legacy
                legacyMetadataService.saveResourceWithOverwrite(exContext, slReportUnit);

                // The current user (when the principal is a User) and the unit URI go into the
                // job's data map. addJob with replace set to true stores the job again before it
                // is triggered.
                Authentication auth = SecurityContextHolder.getContext().getAuthentication();
                if (auth != null && auth.getPrincipal() instanceof User) {
                    breakoutStagingJob.getJobDataMap().put("userinfo", auth.getPrincipal());
                }
                breakoutStagingJob.getJobDataMap().put("uri", slReportUnit.getURI());
                scheduler.addJob(breakoutStagingJob, true);
                scheduler.triggerJob(breakoutStagingJob.getKey());
            } else {
                // Not new, yet at a different URI: the original URI is deleted and the unit is
                // saved.
                repositoryUpdate(exContext, slReportUnit, originalReportUnit.getURIString());
            }
            ajaxResponse = AJAX_RESPONSE_SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            context.getFlashScope().put("errorMessage", e.getMessage());
            return result("retrySave");
        }

        if (saved) {
            // Storing the saved unit makes any later save in this session an edit of it.
            session.put(SL_REPORT_URI, slReportUnit.getURIString());
            session.put(DATA_DEFINER_UNIT, slReportUnit);
        }

        String reportType = context.getRequestParameters().get(REPORT_TYPE);
        if (reportType != null) {
            context.getFlowScope().put(REPORT_TYPE, reportType);
        }
        context.getRequestScope().put(AJAX_RESPONSE_MODEL, ajaxResponse);
        return success();
    }

    /**
     * One element per top-level object, in tree order.
     */
    private AbstractSemanticLayerDataSet createDomainQueryDataSet(List<PresentationObject> sortedQueryTree,
                                                                  SchemaImpl schema) {
        AbstractSemanticLayerDataSet domainQuery = semanticLayerFactory.createDataSet("domainQuery");
        for (PresentationObject po : sortedQueryTree) {
            domainQuery.addElement(createDomainQueryElement(po, schema));
        }
        return domainQuery;
    }

    /**
     * Items become SemanticLayerField copies carrying the item id and the type of their resource
     * field. Groups become FieldGroupImpl objects with subgroups added before items, recursively.
     * Any other type throws IllegalArgumentException.
     */
    private TableElement createDomainQueryElement(PresentationObject po, SchemaImpl schema) {
        if (po instanceof Item) {
            SemanticLayerField f = (SemanticLayerField) schema.getResourceObjectById(po.getResourceId());
            return new SemanticLayerField(po.getId(), f.getType());
        } else if (po instanceof ItemGroup) {
            FieldGroupImpl group = new FieldGroupImpl();
            group.setId(po.getId());
            ItemGroup itemGroup = (ItemGroup) po;
            if (itemGroup.getItemGroups() != null) {
                for (ItemGroup ig : (List<ItemGroup>) itemGroup.getItemGroups()) {
                    group.addElement(createDomainQueryElement(ig, schema));
                }
            }
            if (itemGroup.getItems() != null) {
                for (Item i : (List<Item>) itemGroup.getItems()) {
                    group.addElement(createDomainQueryElement(i, schema));
                }
            }
            return group;
        } else {
            throw new IllegalArgumentException("unexpected class " + po.getClass().getName());
        }
    }

    /**
     * Aligns versions with the stored unit. The unit itself, and each local file resource with the
     * same name, take the stored versions, and a stored dataStrategyControl.xml is carried over
     * when the new unit lacks one. Nothing happens if the unit is not stored.
     */
    private void fixVersions(ResourceContainer newDDU) {
        ResourceContainer originalDDU = (ResourceContainer) repository.getResource(engineService.getRuntimeExecutionContext(), newDDU.getURIString());
        if (originalDDU == null) {
            return;
        }
        newDDU.setVersion(originalDDU.getVersion());
        Map<String, FileResource> origResources = getResourceMap(originalDDU);
        Map<String, FileResource> newResources = getResourceMap(newDDU);
        for (String resName : newResources.keySet()) {
            if (origResources.containsKey(resName)) {
                newResources.get(resName).setVersion(origResources.get(resName).getVersion());
            }
        }
        if (origResources.containsKey("dataStrategyControl.xml") &&
                !newResources.containsKey("dataStrategyControl.xml")) {
            newDDU.addResource(origResources.get("dataStrategyControl.xml"));
        }
    }

    /**
     * Rejects a save that would remove fields from a stored unit used by views. Fields are
     * compared by fully specified id from each unit's domainQuery.xml, the missing ones are
     * logged, and a localized exception is thrown. Units that are not stored, or that no view
     * uses, pass.
     */
    private void checkDeletedFields(DataDefinerUnit newDDU) throws Exception {
        DataDefinerUnit origDDU = (DataDefinerUnit) repository.getResource(engineService.getRuntimeExecutionContext(), newDDU.getURIString());
        if (origDDU == null) {
            //doesn't exist in repo, saving new
            return;
        }
        List<ResourceLookup> viewList = semanticLayerFactory.getViewsForStagedTopic(newDDU.getURIString());

        for (Object rl : viewList) {
            log.debug("view " + ((ResourceLookup) rl).getURI() + " uses staged topic " + newDDU.getURIString());
        }
        if (viewList.isEmpty()) {
            return;
        }
        Set<String> origFields = getDomainQueryFieldSet(origDDU);
        Set<String> newFields = getDomainQueryFieldSet(newDDU);
        if (!newFields.containsAll(origFields)) {
            log.error("Attempting to delete fields from domain topic in use by these views:");
            for (Object rl : viewList) {
                log.error("  " + ((ResourceLookup) rl).getURI());
            }
            origFields.removeAll(newFields);
            log.error("Fields that would be deleted: " + origFields);
            throw new Exception(messages.getMessage("ADH_1001_SAVE_DOMAIN_TOPIC_FIELDS_DELETED",
                    new Object[]{}, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * Fully specified ids of the columns in the unit's domainQuery.xml, in column order; empty
     * when the resource is absent.
     */
    private Set<String> getDomainQueryFieldSet(DataDefinerUnit ddu) throws Exception {
        Set<String> fieldSet = new LinkedHashSet<String>();
        AbstractSemanticLayerDataSet ds = semanticLayerFactory.getObjectFromXMLResource(ddu, "domainQuery.xml", AbstractSemanticLayerDataSet.class);
        if (ds != null) { //report unit or view is constructed from custom data source which has no columns info
            for (ColumnInfo c : ds.getColumnListFromElements()) {
                fieldSet.add(c.getFullySpecifiedId());
            }
        }
        return fieldSet;
    }

    /**
     * Name-to-file map of local resources only; referenced ones are skipped, and for duplicate
     * names the last one wins.
     */
    private Map<String, FileResource> getResourceMap(ResourceContainer container) {
        Map<String, FileResource> resources = new HashMap<String, FileResource>();
        for (ResourceReference ref : container.getResources()) {
            if (ref.isLocal()) {
                resources.put(ref.getLocalResource().getName(), (FileResource) ref.getLocalResource());
            }
        }
        return resources;
    }


    /**
     * Answers whether the chosen name and folder are free. In edit mode with the original URI, it
     * reports that no resource exists. Otherwise it returns JSON with topicExists set to "no", to
     * "yes" when a data definer unit is there, or to "nameBusy" for another resource type, plus
     * validation.topicLocation holding a message when the folder is missing and an empty string
     * otherwise.
     */
    public Event checkIfExists(RequestContext context) throws Exception {
        context.getExternalContext().getSessionMap().asMap();
        // getReportUnitName never returns null, so the flow-scope fallback is taken only when no
        // location was posted; the fallback then uses the stored label, not a sanitized name.
        String slName = getReportUnitName(context.getRequestParameters().get(SL_TOPIC_LABEL));
        String slLocation = context.getRequestParameters().get(SL_TOPIC_LOCATION);
        if (slName == null || slLocation == null) {
            slName = (String) context.getFlowScope().get(SL_REPORT_UNIT_LABEL);
            slLocation = (String) context.getFlowScope().get(SL_REPORT_UNIT_LOCATION);
        }

        String originalReportName = (String) context.getFlowScope().get(ORIGINAL_NAME_DATA_DEFINER_UNIT);
        String originalReportLabel = (String) context.getFlowScope().get(ORIGINAL_LABEL_DATA_DEFINER_UNIT);
        String originalReportLocation = (String) context.getFlowScope().get(ORIGINAL_LOCATION_DATA_DEFINER_UNIT);
        // Built as location/name; absent originals give "null/null".
        String originalUri = originalReportLocation + "/" + originalReportName;


        String wizardMode = (String) context.getFlowScope().get(MODE);
        if ((wizardMode != null && wizardMode.equals(EDIT_MODE)) &&
                originalUri.equals(slLocation + "/" + slName)) {
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, "\"resource doesnt exist\"");
            return success();
        }

        ObjectNode resp = jsonMapper.createObjectNode();
        ObjectNode valids = jsonMapper.createObjectNode();
        resp.put("validation", valids);

        Resource res = repository.getResource(exContext, slLocation + "/" + slName);

        Resource topic = repository.getResource(exContext, slLocation + "/" + slName, DataDefinerUnit.class);
        if (res == null) {
            resp.put("topicExists", "no");
        } else if (topic != null) {

            resp.put("topicExists", "yes");
        } else {
            resp.put("topicExists", "nameBusy");
        }

        Folder folder = repository.getFolder(exContext, slLocation);
        ExecutionContext exCtx = StaticExecutionContextProvider.getExecutionContext();

        valids.put("topicLocation", folder == null ?
                messages.getMessage("page.saveAsTopic.folder.doesnt.exist", new Object[]{}, exCtx.getLocale()) : "");

        context.getRequestScope().put(AJAX_RESPONSE_MODEL, com.brirenex.jasperserver.core.util.JSONUtil.toJSON(resp));
        return success();
    }

    /**
     * Saves a new temp unit or replaces an existing one at the same URI. Every failure is rethrown
     * as the localized access-denied message naming the parent folder.
     */
    private void repositoryTempSave(ExecutionContext exContext, DataDefinerUnit reportUnit) throws Exception {
        try {
            DataDefinerUnit existingUnit = (DataDefinerUnit) getRepository().getResource(exContext,
                    reportUnit.getURIString());
            if (existingUnit == null) {
                getRepository().saveResource(exContext, reportUnit);
            } else {
                repositoryUpdate(exContext, reportUnit, reportUnit.getURIString());
            }
        } catch (Exception e) {
            throw new Exception(messages.getMessage("ADH_1001_SERVER_REPOSITORY_ACCESS_DENIED",
                    new Object[]{reportUnit.getParentFolder()}, LocaleContextHolder.getLocale()), e);
        }
    }

    /**
     * Same as repositoryTempSave, except that the lookup matches only data definer units at the
     * URI.
     */
    private void repositorySave(ExecutionContext exContext, DataDefinerUnit reportUnit) throws Exception {
        try {
            DataDefinerUnit existReportUnit = (DataDefinerUnit) getRepository().getResource(exContext,
                    reportUnit.getURIString(), DataDefinerUnit.class);
            if (existReportUnit == null) {
                getRepository().saveResource(exContext, reportUnit);
            } else {
                repositoryUpdate(exContext, reportUnit, null);
            }
        } catch (Exception e) {
            throw new Exception(messages.getMessage("ADH_1001_SERVER_REPOSITORY_ACCESS_DENIED",
                    new Object[]{reportUnit.getParentFolder()}, LocaleContextHolder.getLocale()), e);
        }
    }

    /**
     * Replaces a unit inside a new transaction. It deletes the old URI (the unit's own when
     * originalUri is null), strips already-stored file resources from the unit, saves it and
     * commits. If anything fails before commit, the finally block rolls back the transaction
     * holding the delete; rollback errors are ignored.
     */
    private void repositoryUpdate(ExecutionContext exContext, DataDefinerUnit reportUnit, String originalUri) throws Exception {
        TransactionStatus transaction = null;
        try {
            transaction = transactionManager.getTransaction(new DefaultTransactionDefinition(
                    DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW));
            String deleteUri = (originalUri == null) ? reportUnit.getURIString() : originalUri;
            getRepository().deleteResource(exContext, deleteUri);
            deleteOldBundlesFromReport(exContext, reportUnit);
            try {
                getRepository().saveResource(exContext, reportUnit);
            } catch (Exception e) {
                throw new Exception(messages.getMessage("ADH_1001_SERVER_REPOSITORY_ACCESS_DENIED",
                        new Object[]{reportUnit.getParentFolder()}, LocaleContextHolder.getLocale()), e);
            }
            transactionManager.commit(transaction);
        } finally {
            if (transaction != null && !transaction.isCompleted()) {
                try {
                    transactionManager.rollback(transaction);
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Replaces each character outside ASCII letters and digits with an underscore, so "Sales
     * Q1/Top" becomes Sales_Q1_Top. A blank label is first replaced by the localized default topic
     * name.
     */
    private String getReportUnitName(String label) {
        if (blank(label)) {
            label = messages.getMessage("QB_032_TOPIC_DEFAULT_NAME", null, LocaleContextHolder.getLocale());
        }
        return label.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Generated once per session as sl_topic_ followed by a random UUID, then cached. The absolute
     * name is the tenant folder, the temp folder, a slash and the name; a root tenant folder "/"
     * contributes nothing. Without a tenant id the "organizations" tenant is used.
     */
    private String getReportUnitTempName(Map session) {
        String name = (String) session.get(TEMP_DOMAIN_TOPIC_UNIT_NAME);
        if (name == null) {
            name = "sl_topic_" + UUID.randomUUID().toString();
            String tenantId = getTenantId();
            Tenant tenant;
            if (tenantId != null) {
                tenant = tenantService.getTenant(null, tenantId);
            } else {
                tenant = tenantService.getTenant(null, "organizations");
            }
            StringBuilder tempDomainTopicAbsoluteName = new StringBuilder();
            tempDomainTopicAbsoluteName.append("/".equals(tenant.getTenantFolderUri()) ? "" : tenant.getTenantFolderUri());
            tempDomainTopicAbsoluteName.append(configuration.getTempFolderUri());
            tempDomainTopicAbsoluteName.append("/");
            tempDomainTopicAbsoluteName.append(name);
            session.put(TEMP_DOMAIN_TOPIC_UNIT_NAME, name);
            session.put(TEMP_DOMAIN_TOPIC_UNIT_ABSOLUTE_NAME, tempDomainTopicAbsoluteName.toString());
        }
        return name;
    }

    /**
     * Location from flow scope, falling back to the configured default folder when blank.
     */
    private String getReportUnitLocation(RequestContext context) {
        String location = (String) context.getFlowScope().get(SL_REPORT_UNIT_LOCATION);
        if (blank(location)) {
            location = slConfig.getDefaultFolderUri();
        }
        return location;
    }

    /**
     * Builds a JasperDesign named slReport whose query uses the language "domain" with the query's
     * XML as its text, and adds one field per BaseField. A duplicate field name raises
     * JRException, which is rethrown as IllegalStateException.
     */
    public JRReport getReport(Query slQuery, List fieldList) throws Exception {
        JasperDesign report = new JasperDesign();
        report.setName("slReport");
        String queryText = semanticLayerFactory.getXMLFromQuery(slQuery);
        JRDesignQuery query = new JRDesignQuery();
        query.setText(queryText);
        query.setLanguage("domain");
        report.setQuery(query);
        for (Iterator fi = fieldList.iterator(); fi.hasNext(); ) {
            BaseField f = (BaseField) fi.next();
            JRField jrf = f.toJRField();
            try {
                report.addField(jrf);
            } catch (JRException e) {
                throw new IllegalStateException("unexpected exception adding field to report", e);
            }
        }
        return report;
    }

    /**
     * Reads staging options from flow-scope strings, and only "true" (in any case) enables
     * staging. In that case all data is loaded, both the idle and the live time are the lifetime
     * in minutes times 60 ("30" gives 1800 seconds), and the current principal, which must be
     * MetadataUserDetails, is recorded as the staging user and tenant.
     */
    protected DataStrategyControlImpl getDataStrategyControlFromContext(RequestContext context) {
        DataStrategyControlImpl ctrl = new DataStrategyControlImpl();
        if (Boolean.parseBoolean((String) context.getFlowScope().get("dataStrategy_staged"))) {
            ctrl.setStaged(true);
            ctrl.setLoadAllData(true);
            ctrl.setTimeToIdleSeconds(ctrl.tryParseInt((String) context.getFlowScope().get("dataStrategy_dataLifetimeMinutes")) * 60);
            ctrl.setTimeToLiveSeconds(ctrl.tryParseInt((String) context.getFlowScope().get("dataStrategy_dataLifetimeMinutes")) * 60);
            ctrl.setMaxRows(ctrl.tryParseInt((String) context.getFlowScope().get("dataStrategy_maxRows")));
            MetadataUserDetails u = (MetadataUserDetails) SecurityContextHolder
                    .getContext().getAuthentication().getPrincipal();
            ctrl.setStagingTenant(u.getTenantId());
            ctrl.setStagingUser(u.getUsername());
        }
        return ctrl;
    }

    /**
     * Takes the data strategy from the unit's domainQuery.xml, otherwise from
     * dataStrategyControl.xml, otherwise from the report properties, and writes it back into flow
     * scope as strings. Lifetime seconds are divided by 60 with integer division, so 90 gives "1";
     * a zero or negative lifetime or row limit is not written.
     */
    protected void setContextFromDataStrategyControl(RequestContext context,
                                                     DataDefinerUnit dd, JRPropertiesMap jrPropertiesMap) throws Exception {
        DataStrategyControl ctrl = null;

        final AbstractSemanticLayerDataSet domainQuery =
                semanticLayerFactory.getObjectFromXMLResource(dd, "domainQuery.xml", AbstractSemanticLayerDataSet.class);

        if (domainQuery != null) {
            ctrl = domainQuery.getDataStrategyControl();
        } else { //for legacy topics where domain query still in report
            ctrl = semanticLayerFactory.getObjectFromXMLResource(dd, "dataStrategyControl.xml", DataStrategyControl.class);
        }

        if (ctrl == null) {
            ctrl = new DataStrategyControlImpl(jrPropertiesMap);
        }
        MutableAttributeMap flowScope = context.getFlowScope();
        flowScope.put("dataStrategy_staged", String.valueOf(ctrl.isStaged()));
        int ttl = ctrl.getTimeToLiveSeconds();
        if (ttl > 0) {
            flowScope.put("dataStrategy_dataLifetimeMinutes", String.valueOf(ttl / 60));
        }
        int maxRows = ctrl.getMaxRows();
        if (maxRows > 0) {
            flowScope.put("dataStrategy_maxRows", String.valueOf(maxRows));
        }
    }

    /**
     * Adds parameters in the map's iteration order; JasperDesign rejects duplicate names with
     * JRException.
     */
    public void addParametersToReport(JRReport report, Map parameters) throws Exception {
        JasperDesign r = (JasperDesign) report;
        List sortedParams = new ArrayList(parameters.values());
        Iterator pi = sortedParams.iterator();
        while (pi.hasNext()) {
            r.addParameter((JRParameter) pi.next());
        }
    }

    /**
     * Replaces the unit's control list with references to the given controls.
     */
    public void addControlsToReportUnit(DataDefinerUnit reportUnit, Map inputControls) throws Exception {
        List controlResourceReferences = new ArrayList();
        for (Iterator ici = inputControls.values().iterator(); ici.hasNext(); ) {
            InputControl control = (InputControl) ici.next();
            controlResourceReferences.add(new ResourceReference(control));
        }
        reportUnit.setInputControls(controlResourceReferences);
    }

    /**
     * Flat list or tree, chosen by slIsTableAsList, which must be set.
     */
    private List getQueryList(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        List qList;
        boolean isList = ((Boolean) context.getFlowScope().get("slIsTableAsList")).booleanValue();
        if (isList) {
            qList = (List) session.get(SL_SORTED_QUERY_LIST_OBJECTS);
        } else {
            qList = (List) session.get(SL_SORTED_QUERY_TREE_OBJECTS);
        }
        return qList;
    }

    private List getSortedQueryTree(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        return (List) session.get(SL_SORTED_QUERY_TREE_OBJECTS);
    }

    private List getSortedQueryList(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        return (List) session.get(SL_SORTED_QUERY_LIST_OBJECTS);
    }

    /**
     * Builds field sets for groups and fields for items, giving each a tree URI made of the parent
     * URI plus its id, such as /orders/amount.
     */
    private List createAdhocFieldList(Schema schema, SchemaLabelResolver labelResolver, List list, String parentUri) {
        List result = new ArrayList();
        for (Iterator ii = list.iterator(); ii.hasNext(); ) {
            Object i = ii.next();
            if (i instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) i;
                AdhocTreeFieldSet fs = new AdhocTreeFieldSet();
                fs.setId(group.getId());
                fs.setLabel(labelResolver.getPresentationObjectLabel(group));
                fs.setTreeUri(parentUri + '/' + group.getId());
                fs.setFields(createAdhocFieldList(schema, labelResolver, group.getChildren(), fs.getTreeUri()));
                result.add(fs);
            } else {
                Item item = (Item) i;
                AdhocField af = new AdhocField(item.getFullId(),schema.getPresentationObjectsHolder().getPresentationObjectTypeById(item.getId()));
                af.setDisplay(labelResolver.getPresentationObjectLabel(item));
                af.setProperty("adhoc.tree.uri", parentUri + '/' + item.getId());
                result.add(af);
            }
        }
        return result;
    }

    /**
     * Creates fields from the list or from the tree. The first field also gets the group labels as
     * JSON, taken from the tree even in flat mode, and the flat-list flag.
     */
    private List createFieldList(Schema schema,
                                 SchemaLabelResolver labelResolver, List qTree, List qlist, String parentUri,
                                 Boolean isFlatList, List rules) throws Exception {
        List result;
        if (isFlatList) {
            result = createFieldListImpl(schema, labelResolver, qlist, parentUri, rules);
        } else {
            result = createFieldListImpl(schema, labelResolver, qTree, parentUri, rules);
        }
        if (result.size() > 0) {
            String jsonGroupLabels = SemanticDataService.convertToJsonPresentationGroups(qTree, "", schema);
            ((BaseField) result.get(0)).setProperty("adhoc.tree.labels", jsonGroupLabels);
            ((BaseField) result.get(0)).setProperty("slIsTableAsList", isFlatList.toString());
        }
        return result;
    }

    /**
     * Flattens groups into fields, recursing with each group's URI. sortOrder counts every object
     * on the level, groups included, so in [group, item] the item gets "1". Each item is resolved
     * against the schema for its full id, type and properties, and the rules on it are stored as
     * qb.filters.
     */
    private List createFieldListImpl(Schema schema, SchemaLabelResolver labelResolver, List list, String parentUri,
                                     List rules) throws Exception {
        ResourceObject resources = schema.getResourceObjectsHolder();
        PresentationObjects pos = schema.getPresentationObjectsHolder();
        List result = new ArrayList();
        int sortOrder = 0;
        for (Iterator ii = list.iterator(); ii.hasNext(); ) {
            Object i = ii.next();
            if (i instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) i;
                ItemGroup groupFromSchema = (ItemGroup) pos.getPresentationObjectById(group.getId());
                String uri = parentUri + "/" + groupFromSchema.getId();
                result.addAll(createFieldListImpl(schema, labelResolver, group.getChildren(), uri, rules));
            } else {
                Item item = (Item) i;
                Item itemFromSchema = (Item) pos.getPresentationObjectById(item.getId());
                // The direct lookup is trusted only when parentUri is exactly /parentId of the
                // schema item. Otherwise, as with /sales/orders for an item whose schema parent is
                // orders, the item is found by walking the schema's groups along the posted item's
                // ancestor ids, here sales, orders, amount.
                if (parentUri != null && !parentUri.isEmpty()) {
                    // check tree position. It was not possible to find item in tree. Search item in items hierarchy.
                    if (itemFromSchema.getParentGroup() == null ||
                            !parentUri.equals("/" + itemFromSchema.getParentGroup().getId())) {
                        List<String> hierarchicalIds = new LinkedList<String>();
                        hierarchicalIds.add(item.getId());
                        ItemGroup parentGroup = item.getParentGroup();
                        while (parentGroup != null) {
                            hierarchicalIds.add(0, parentGroup.getId());
                            parentGroup = parentGroup.getParentGroup();
                        }

                        // The walk starts at the schema's top-level groups. At each id it descends
                        // into a matching group and accepts a matching non-group only for the last
                        // id; an id found nowhere on the current level leaves that level
                        // unchanged.
                        List<PresentationObject> currentGroup = ((SchemaImpl) schema).getItemGroups();
                        for (int index = 0; index < hierarchicalIds.size(); ++index) {
                            String currentId = hierarchicalIds.get(index);
                            for (PresentationObject presentationObject : currentGroup) {
                                if (currentId.equals(presentationObject.getId())) {
                                    if (presentationObject instanceof ItemGroup) {
                                        ItemGroup itemGroup = (ItemGroup) presentationObject;
                                        currentGroup = new ArrayList<PresentationObject>();
                                        if (itemGroup.getItems() != null) {
                                            currentGroup.addAll(itemGroup.getItems());
                                        }
                                        if (itemGroup.getItemGroups() != null) {
                                            currentGroup.addAll(itemGroup.getItemGroups());
                                        }
                                    } else if (index == hierarchicalIds.size() - 1) {
                                        itemFromSchema = (Item) presentationObject;
                                    } else {
                                        throw new IllegalStateException("Invalid item hierarchy: " +
                                                StringUtils.join(hierarchicalIds, "."));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // Every selected item needs a SemanticLayerField resource, or building the fields
                // fails with this exception.
                SemanticLayerField f = (SemanticLayerField) resources.getResourceObjectById(itemFromSchema.getResourceId());
                if (f == null) {
                    throw new Exception("No resource id " + itemFromSchema.getResourceId() + " for item: " + itemFromSchema.getFullId());
                }
                BaseField field = new BaseField();
                field.setName(itemFromSchema.getFullId());
                field.setType(f.getType());
                // A label id becomes a JasperReports resource expression $R{id}, resolved from the
                // report's bundles; otherwise the typed label is used.
                if (item.getLabelId() == null) {
                    field.setDisplay(item.getLabel());
                } else {
                    field.setDisplay("$R{" + item.getLabelId() + "}");
                }
                field.getProperty("adhoc.display");
                field.setProperty("semantic.item.label", itemFromSchema.getLabel());
                field.setProperty("adhoc.tree.uri", parentUri + '/' + item.getId());
                field.setProperty("resourceId", itemFromSchema.getResourceId());
                field.setProperty("defaultMask", itemFromSchema.getDefaultMask());
                field.setProperty("defaultAgg", itemFromSchema.getDefaultAgg());
                // The full id with dots turned into slashes, so orders.amount gives
                // /orders/amount.
                field.setProperty("semantic.tree.uri", '/' + itemFromSchema.getFullId().replace('.', '/'));
                field.setProperty("dimensionOrMeasure", itemFromSchema.getDimensionOrMeasure());
                if (itemFromSchema.getDescription() != null) {
                    field.setProperty("semantic.item.desc", itemFromSchema.getDescription());
                }
                if (itemFromSchema.getDescriptionId() != null) {
                    field.setProperty("semantic.item.desc.id", itemFromSchema.getDescriptionId());
                }
                // Position among siblings. On the first field, prepareReportUnit then overwrites
                // it with the JSON sort map that initAction reads.
                field.setProperty("semantic.tree.sort.order", String.valueOf(sortOrder));
                // Comparison and parameter flag of each rule on this item, in rule order; getRules
                // reads them back by position.
                JSONArray ruleProps = createRulesPropertyForItem(itemFromSchema, rules);
                if (ruleProps.length() > 0) {
                    field.setProperty("qb.filters", ruleProps.toString());
                }
                result.add(field);
            }
            ++sortOrder;
        }
        return result;
    }

    /**
     * Yields, for example, [{"comparison":"isOneOf","isParameter":false}], one object per rule on
     * this item in list order.
     */
    private JSONArray createRulesPropertyForItem(Item item, List allRules) throws Exception {
        JSONArray rules = new JSONArray();
        Iterator iter = allRules.iterator();
        while (iter.hasNext()) {
            PresentationRule rule = (PresentationRule) iter.next();
            if (item.getId().equals(rule.getFieldId())) {
                JSONObject obj = new JSONObject();
                obj.put("comparison", rule.getComparison());
                obj.put("isParameter", rule.isParameter());
                rules.put(obj);
            }
        }
        return rules;
    }

    /**
     * Builds an and-filter of all the given rules. Parameter names from rule2paramMap are
     * installed in the evaluator as ResourceVariables. Each rule then becomes an operator on the
     * item's field variable, with a Range for range comparisons, a list or a parameter for in, or
     * a single value otherwise, and is negated for negative comparisons. With no rules the result
     * is null. Even a single rule is wrapped in and, which is why getRules expects a logical
     * operator.
     */
    private Expression prepareQueryFilter(final Schema schema, List rules, Map rule2paramMap) {
        ExpressionEvaluator evaluator = schema.getEvaluator();
        Operator filter = null;
        Iterator ri = rules.iterator();
        log.debug("prepareQueryFilter");

        Map variablesMap = new HashMap();
        Iterator r2p = rule2paramMap.values().iterator();
        while (r2p.hasNext()) {
            final String[] names = (String[]) r2p.next();
            for (int i = 0; i < names.length; i++) {
                Variable v = new ResourceVariable(null, names[i]);
                variablesMap.put(names[i], v);
                log.debug("name: " + names[i] + " - " + v.getClass().getName() + ", expression: " + v.toString());
            }
        }
        evaluator.setVariables(variablesMap);
        if (log.isDebugEnabled()) {
            log.debug("evaluator.variables");
            for (Iterator it = evaluator.getVariables().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                log.debug(entry.getKey() + " - " + entry.getValue().getClass().getName() +
                        " - " + entry.getValue() + ", value.toString: " + entry.getValue().toString());
            }
        }

        while (ri.hasNext()) {
            PresentationRule r = (PresentationRule) ri.next();
            String opName;
            // Range comparisons use the in operator with a Range operand.
            if (Comparison.isRange(r.getComparison())) {
                opName = "in";
            } else {
                opName = Comparison.toExpressionOperatorName(r.getComparison());
            }
            if (opName == null) {
                throw new IllegalArgumentException("can't map PresentationRule operator " + opName);
            }
            // The field expression must be the first operand, because getRules and
            // convertOperandsToMap read it from position 0.
            Operator op = evaluator.getOperator(opName, new Expression[0]);
            String itemId = r.getFieldId();
            Expression fieldExpr = getFieldExpressionByItemId(itemId, evaluator, schema);
            op.addOperand(fieldExpr);
            boolean isParameter = rule2paramMap.containsKey(r);
            String paramNames[] = (String[]) rule2paramMap.get(r);
            List literalsOrVariables = new ArrayList();

            if (isParameter) {
                // Date and time parameters use the first name, or the first two for a range; other
                // types use every name.
                if (r.getRuleType().equals("date") || r.getRuleType().equals("time")) {
                    if (Comparison.isRange(r.getComparison())) {
                        literalsOrVariables.add(evaluator.getVariable(paramNames[0]));
                        literalsOrVariables.add(evaluator.getVariable(paramNames[1]));
                    } else {
                        literalsOrVariables.add(evaluator.getVariable(paramNames[0]));
                    }
                } else {
                    for (int i = 0; i < paramNames.length; i++) {
                        literalsOrVariables.add(evaluator.getVariable(paramNames[i]));
                    }
                }
            } else {
                if (r.getRuleType().equals("date") || r.getRuleType().equals("time")) {
                    // range
                    if (Comparison.isRange(r.getComparison())) {
                        Date startValue;
                        Date endValue;
                        // isDuring holds one period value that gives both the start and the end;
                        // other ranges hold two values.
                        if (r.getComparison().equals("isDuring")) {
                            DateValue value = (DateValue) r.getValues().get(0);
                            startValue = getValue(r.getDataType(), value, true);
                            endValue = getValue(r.getDataType(), value, false);
                        } else {
                            DateValue value1 = (DateValue) r.getValues().get(0);
                            DateValue value2 = (DateValue) r.getValues().get(1);
                            startValue = getValue(r.getDataType(), value1, true);
                            endValue = getValue(r.getDataType(), value2, false);
                        }
                        literalsOrVariables.add(evaluator.getLiteral(startValue));
                        literalsOrVariables.add(evaluator.getLiteral(endValue));
                    } else {
                        DateValue dvalue = (DateValue) r.getValues().get(0);
                        Date value = getValue(r.getDataType(), dvalue, true);

                        literalsOrVariables.add(evaluator.getLiteral(value));
                    }
                } else if (r.getRuleType().equals("field")) {
                    // A field rule compares against the variable of the other item named in its
                    // first value.
                    if (!r.getValues().isEmpty()) {
                        String valueFieldItemId = r.getValues().get(0).toString();
                        Expression valueFieldExpr = getFieldExpressionByItemId(valueFieldItemId, evaluator, schema);
                        literalsOrVariables.add(valueFieldExpr);
                    }
                } else {
                    for (Iterator vi = r.getValues().iterator(); vi.hasNext(); ) {
                        Object v = vi.next();
                        literalsOrVariables.add(evaluator.getLiteral(v));
                    }
                }
            }
            // A range takes the first two values. A non-parameter in collects all values into a
            // list, while a parameterized in, or any other operator, takes only the first value.
            if (Comparison.isRange(r.getComparison())) {
                Range range = new Range();
                range.setStart((Expression) literalsOrVariables.get(0));
                range.setEnd((Expression) literalsOrVariables.get(1));
                op.addOperand(range);
            } else if (opName.equals("in")) {
                // In
                if (!isParameter) {
                    ExpressionList set = evaluator.getList();
                    Iterator li = literalsOrVariables.iterator();
                    while (li.hasNext()) {
                        Expression l = (Expression) li.next();
                        set.addMember(l);
                    }
                    op.addOperand(set);
                } else {
                    op.addOperand((Expression) literalsOrVariables.get(0));
                }
            } else {
                op.addOperand((Expression) literalsOrVariables.get(0));
            }
            if (log.isDebugEnabled()) {
                log.debug("literalsOrVariables for rule: " + r.getFieldId());
                for (int i = 0; i < literalsOrVariables.size(); i++) {
                    log.debug(literalsOrVariables.get(i).toString());
                }
            }

            if (Comparison.isNegative(r.getComparison())) {
                op.setNot(true);
            }
            // The and-operator is created lazily, so an empty rule list leaves filter null.
            if (filter == null) {
                filter = evaluator.getOperator("and", new Expression[0]);
            }
            filter.addOperand(op);
        }
        log.debug("filter: " + filter);
        return filter;
    }

    /**
     * Timestamp and Time values prefer an explicit date over the computed period bound and are
     * converted to the matching java.sql type; other types use the computed bound.
     */
    private Date getValue(String dataType, DateValue value, boolean start) {
        if ("Timestamp".equals(dataType)) {
            Date date = value.getOtherDate() != null ? value.getOtherDate() : value.getDate(start);
            return new Timestamp(date.getTime());
        } else if ("Time".equals(dataType)) {
            Date date = value.getOtherDate() != null ? value.getOtherDate() : value.getDate(start);
            return new Time(date.getTime());
        }
        return value.getDate(start);
    }

    /**
     * Reuses the evaluator's variable for the item's full id, creating and registering a
     * substitution variable bound to its resource id on first use. The id must name an Item in the
     * schema.
     */
    private Expression getFieldExpressionByItemId(String itemId, ExpressionEvaluator evaluator, Schema schema) {
        Item item = (Item) schema.getPresentationObjectsHolder().getPresentationObjectById(itemId);

        Expression fieldExpr = evaluator.getVariable(item.getFullId());

        if (fieldExpr == null) {
            fieldExpr = new SubstitutionVariable(item.getFullId(), item.getResourceId());
            evaluator.setVariable(item.getFullId(), fieldExpr);
        }

        return fieldExpr;
    }

    /**
     * A literal of the value for parameters; otherwise the evaluator's variable named by the
     * value, which must then be a String.
     */
    private Expression getExpression(boolean isParameter, DomainDataSetExpressionEvaluator evaluator, Object value) {
        if (isParameter) {
            return evaluator.getLiteral(value);
        } else {
            return evaluator.getVariable((String) value);
        }
    }

    private void setItemsUsedInRules(RequestContext context) {
        context.getFlowScope().put(ITEMS_USED_IN_RULES, getItemsUsedInRules(context));
    }

    /**
     * Field ids of all rules, each in double quotes and comma-separated, as in "amount","region".
     * Duplicates repeat, and no rules give an empty string.
     */
    private String getItemsUsedInRules(RequestContext context) {
        Map session = getSession(context);
        StringBuffer result = new StringBuffer();
        List rules = (List) session.get(SL_RULES_PROVIDER);
        if (rules != null) {
            for (Iterator ii = rules.iterator(); ii.hasNext(); ) {
                PresentationRule rule = (PresentationRule) ii.next();
                result.append('"').append(rule.getFieldId()).append('"');
                if (ii.hasNext()) {
                    result.append(",");
                }
            }
        }
        return result.toString();
    }

    /**
     * Drops rules whose field id is not in the selection tree, changing the stored list in place.
     * The rule list must exist in the session, which initAction ensures.
     */
    private void removeRulesIfNoItems(RequestContext context) {
        Map session = getSession(context);
        List removed = new ArrayList();
        List qryTree = (List) session.get(SL_QUERY_LIST_OBJECT);
        List rules = (List) session.get(SL_RULES_PROVIDER);
        Map itemsMap = SemanticDataService.getTreeAsMap(qryTree);
        if (rules != null) {
            for (Iterator ii = rules.iterator(); ii.hasNext(); ) {
                PresentationRule rule = (PresentationRule) ii.next();

                if (!itemsMap.containsKey(rule.getFieldId())) {
                    removed.add(rule);
                }
            }
        }
        rules.removeAll(removed);
        session.put(SL_RULES_PROVIDER, rules);
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    public SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    public ConfigurationObject getSlConfig() {
        return slConfig;
    }

    public void setSlConfig(ConfigurationObject slConfig) {
        this.slConfig = slConfig;
    }

    public String getQueryLanguageFlowAttribute() {
        return queryLanguageFlowAttribute;
    }

    public void setQueryLanguageFlowAttribute(String queryLanguageFlowAttribute) {
        this.queryLanguageFlowAttribute = queryLanguageFlowAttribute;
    }

    /**
     * Reads the flow attribute whose name is the configured queryLanguageFlowAttribute.
     */
    protected String getQueryLanguage(RequestContext context) {
        return context.getFlowScope().getString(getQueryLanguageFlowAttribute());
    }

    public TreeDataProvider getRepositoryTreeFoldersProvider() {
        return repositoryTreeFoldersProvider;
    }

    public void setRepositoryTreeFoldersProvider(TreeDataProvider repositoryTreeFoldersProvider) {
        this.repositoryTreeFoldersProvider = repositoryTreeFoldersProvider;
    }

    private void log(String text) {
        log.debug(text);
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public void setTransactionManager(AbstractPlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public EngineService getEngineService() {
        return engineService;
    }

    public void setEngineService(EngineService engineService) {
        this.engineService = engineService;
    }

    private InputControlBuilder inputControlBuilder;

    public void setInputControlBuilder(InputControlBuilder inputControlBuilder) {
        this.inputControlBuilder = inputControlBuilder;
    }

    public InputControlBuilder getInputControlBuilder() {
        return inputControlBuilder;
    }

    public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
        this.objectTypeMapper = objectTypeMapper;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    private SLSchemaTreeDataProvider getSchemaTreeDataProvider(RequestContext context) {
        return (SLSchemaTreeDataProvider) getSession(context).get(SL_TREE_DATA_PROVIDER);
    }

    /**
     * Java class names mapped to expression text. The map is wrapped as unmodifiable, so calling
     * put on it throws UnsupportedOperationException.
     */
    public static Map textValuesMap;
    /**
     * static initializer for the Java type to text value map
     */
    static {
        Map map = new HashMap();
        map.put("java.lang.String", "\"\"");
        map.put("java.lang.Object", "new java.lang.Object");
        map.put("java.lang.Boolean", "new java.lang.Boolean");
        map.put("java.lang.Byte", "new java.lang.Byte");
        map.put("java.util.Date", "new java.util.Date");
        map.put("java.sql.Timestamp", "new java.sql.Timestamp");
        map.put("java.sql.Time", "new java.sql.Time");
        map.put("java.lang.Double", "new java.lang.Double");
        map.put("java.lang.Float", "new java.lang.Float");
        map.put("java.lang.Integer", "new java.lang.Integer");
        map.put("java.lang.Long", "new java.lang.Long");
        map.put("java.lang.Short", "new java.lang.Short");
        map.put("java.math.BigDecimal", "new java.math.BigDecimal");
        textValuesMap = Collections.unmodifiableMap(map);
    }

    /**
     * Filters the schema tree by the ids of every object in the selection tree;
     * SL_TREE_DATA_PROVIDER must already be in the session.
     */
    private void updateSchemaTreeFilter(RequestContext context, List<PresentationObject> qryData) {
        Map session = getSession(context);
        SLSchemaTreeDataProvider schemaDataProvider = (SLSchemaTreeDataProvider) session.get(SL_TREE_DATA_PROVIDER);
        Set usedItems = SemanticDataService.getTreeAsMap(qryData).keySet();
        schemaDataProvider.setFilter(new ItemFilter(new ArrayList(usedItems)));
    }

    /**
     * Orders tree nodes the same way as getTreeAsList's comparator: nodes without a position
     * first, then by ascending position. A null map makes all nodes equal.
     */
    private class NodeReorder implements Comparator<TreeNode> {

        private Map<String, Integer> sortOrder;

        private NodeReorder(Map<String, Integer> sortOrderMap) {
            this.sortOrder = sortOrderMap;
        }

        public int compare(TreeNode o1, TreeNode o2) {
            boolean isFirstNodeSorted = sortOrder != null && sortOrder.containsKey(o1.getId());
            boolean isSecondNodeSorted = sortOrder != null && sortOrder.containsKey(o2.getId());
            if (!isFirstNodeSorted && !isSecondNodeSorted) {
                return 0;
            }
            if (isFirstNodeSorted && !isSecondNodeSorted) {
                return 1;
            }
            if (!isFirstNodeSorted && isSecondNodeSorted) {
                return -1;
            }

            Integer orde1 = sortOrder.get(o1.getId());
            Integer orde2 = sortOrder.get(o2.getId());

            return orde1.compareTo(orde2);
        }
    }

    /**
     * Tenant of the authenticated principal. Returns null when no one is authenticated or when the
     * principal is not a UserDetails; UserDetails principals are cast to MetadataUserDetails.
     */
    public String getTenantId() {
        Authentication authenticationToken =
                SecurityContextHolder.getContext().getAuthentication();
        if (authenticationToken == null) {
            return null;
        }

        if (authenticationToken.getPrincipal() instanceof UserDetails) {
            MetadataUserDetails contextUserDetails =
                    (MetadataUserDetails) authenticationToken.getPrincipal();
            return contextUserDetails.getTenantId();
        }

        return null;
    }

    public LegacyMetadataService getLegacyMetadataService() {
        return legacyMetadataService;
    }

    public void setLegacyMetadataService(LegacyMetadataService legacyMetadataService) {
        this.legacyMetadataService = legacyMetadataService;
    }
}
