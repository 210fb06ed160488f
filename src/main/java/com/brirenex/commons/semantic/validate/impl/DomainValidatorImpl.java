/*
 * Validates a Domain, a semantic-layer data source made of a schema XML and an optional security
 * XML, and reports the problems it finds as one DomainValidateException whose series holds the
 * individual errors. The top-level validate loads both XML texts from the repository, checks them
 * against the XML validator and parses the schema. It then runs structural checks on the
 * presentation and resource layers and checks the security grants against them. Unless switched
 * off, it also compares tables, fields, queries, schema names and join types with metadata read
 * from the JDBC data sources. Each check appends to a shared error list rather than stopping at
 * the first failure, and the parsed schema version is kept in a field that later decides which
 * join rules apply.
 */
package com.brirenex.commons.semantic.validate.impl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataSetExpressionEvaluator;
import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.DataSourceElement;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemAccessGrant;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.ItemGroupAccessGrant;
import com.brirenex.commons.semantic.ItemGroupAccessGrantList;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.PresentationObjects;
import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.JoinedDataSetReference;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataDataSourceNotSupportedException;
import com.brirenex.commons.semantic.metaapi.MetaDataException;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLazyLevel;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.BaseJdbcMetaDataFactoryImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaDataImpl;
import com.brirenex.commons.semantic.util.ExpressionUtils;
import com.brirenex.commons.semantic.validate.DomainDependents;
import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.commons.semantic.validate.DomainXMLValidator;
import com.brirenex.commons.semantic.validate.ExpressionLocation;
import com.brirenex.commons.semantic.validate.ExpressionParsingException;
import com.brirenex.commons.semantic.validate.ImproperJoinOrder;
import com.brirenex.commons.semantic.validate.JdbcQueryException;
import com.brirenex.commons.semantic.validate.MissingDBSchema;
import com.brirenex.commons.semantic.validate.MissingDatabaseEntity;
import com.brirenex.commons.semantic.validate.MissingFieldException;
import com.brirenex.commons.semantic.validate.MissingResourceException;
import com.brirenex.commons.semantic.validate.MissingSecuredObject;
import com.brirenex.commons.semantic.validate.MultiDataIslandGroupException;
import com.brirenex.commons.semantic.validate.MultipleDataIslandsForSameResourceException;
import com.brirenex.commons.semantic.validate.SchemaNameMismatchException;
import com.brirenex.commons.semantic.validate.UniqueIdContraintViolationException;
import com.brirenex.commons.semantic.validate.UnsupportedDataSourceTypeException;
import com.brirenex.commons.semantic.validate.UnsupportedJoinType;
import com.brirenex.jasperserver.api.JSProfileAttributeException;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.ClientReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.input.JDOMParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The schemaVersion field is written by the top-level validate and by the three-argument
 * validateComplexJoins, and read by the join checks, so it always holds the version set most
 * recently on this instance.
 */
public class DomainValidatorImpl implements DomainValidator {

    /**
     * Error code used when a join tree in a schema below version 1.2 has more valid joins than its
     * table references allow.
     */
    public static final String DOMAIN_SCHEMA_RESOURCES_INVALID_NUMBER_JOINS = "domain.schema.resources.invalid.number.joins";

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Property names used in ErrorDescriptor client properties; validateName also compares its
     * elementOrGroup argument against these exact constants to choose an error code.
     */
    public static final String ELEMENT = "elementName";
    public static final String SCHEMAGROUP = "schemaGroupName";
    public static final String PRESENTATIONGROUP = "presentationGroupName";

    /**
     * Number of allow N+ joins with introducing of circular join support.
     * Domain schema version equal or greater than this value supports such joins.
     */
    public static final BigDecimal allowNplusJoinsSchemaVersionThreshold = new BigDecimal("1.2");

    /** The version of the schema XML file that is being validated. */
    protected BigDecimal schemaVersion;


    /**
     * Resolves the localized text for every error key used in this class; the English locale is
     * also used once, to fill the descriptor of a security file load error.
     */
    @Autowired @Qualifier("messageSource")
    protected MessageSource messages;

    /**
     * Checks the raw schema and security XML texts before they are parsed; its errors are
     * collected rather than thrown on.
     */
    protected DomainXMLValidator domainXMLValidator;

    /**
     * Supplies the repository and the configuration flags that can skip database checks, and
     * parses schema and security XML into objects.
     */
    protected SemanticLayerFactory semanticLayerFactory;

    /**
     * Finds a MetaDataFactory for a data source class and builds MetaData, the tables, fields and
     * database properties used by the database checks.
     */
    protected MetaDataFactoryFactory metaDataFactoryFactory;

    /**
     * Computes field changes between a new and a stored schema and checks them against dependents
     * of a Domain URI; its isBlocking flag picks the message used by validateDependencies.
     */
    protected DomainDependents domainDependents;

    /**
     * Resolves profile-attribute placeholders that may appear in the database schema names of the
     * dataSources mapping.
     */
    @Resource
    private ProfileAttributesResolver profileAttributesResolver;

    /**
     * Regular expression matching characters not allowed in element names; it is compiled in init
     * or in its setter.
     */
    @Resource
    private String schemaElementNameNotSupportedSymbolsRegexp;

    /**
     * Readable list of the same characters, shown in error messages after backslashes are removed
     * and slashes escaped.
     */
    @Resource
    private String schemaElementNameNotSupportedSymbols;

    /**
     * Compiled form of the regexp; it stays null until init or the regexp setter runs, so
     * validateName needs one of them to have run first.
     */
    private Pattern nameNotSupportedSymbolsPattern;

    /**
     * Maps the join type keywords of the schema XML to SQL phrases; in this class only the
     * fullOuter entry is read, to name the unsupported join type in an error.
     */
    public static Map<String, String> joinTypeMap = new HashMap<String, String>();

    static {
        joinTypeMap.put("inner", "INNER");
        joinTypeMap.put("leftOuter", "LEFT OUTER");
        joinTypeMap.put("rightOuter", "RIGHT OUTER");
        joinTypeMap.put("fullOuter", "FULL OUTER");
    }

    @PostConstruct
    public void init() {
        nameNotSupportedSymbolsPattern = Pattern.compile(schemaElementNameNotSupportedSymbolsRegexp);
    }

    /**
     * Full validation, including the database metadata checks unless the configuration disables
     * them.
     */
    @Override
    public void validate(SemanticLayerDataSource semanticLayerDataSource) throws DomainValidateException {
        validate(semanticLayerDataSource, false);
    }

    @Override
    public void validate(SemanticLayerDataSource semanticLayerDataSource, final boolean skipDatabaseMetadataCheck) throws DomainValidateException {
        // Locale of the current request context, so that every message built below matches the
        // caller's language.
        Locale locale = LocaleContextHolder.getLocale();

        ResourceReference rSchema = semanticLayerDataSource.getSchema();
        ResourceReference rSecFile = semanticLayerDataSource.getSecurityFile();

        RepositoryService repositoryService = semanticLayerFactory.getRepository();

        String schemaXML;
        try {
            // A local schema resource either carries its bytes in memory or, when its data is
            // null, is read from the repository by its own URI; a referenced schema is read by the
            // reference URI. The bytes are decoded as UTF-8.
            if (rSchema.isLocal()) {
                FileResource schemaFileResource = (FileResource) rSchema.getLocalResource();
                if (schemaFileResource.getData() != null) {
                    schemaXML = new String(schemaFileResource.getData(), "UTF-8");
                } else {
                    FileResourceData frdSchema = repositoryService.getResourceData(ExecutionContextImpl.getRuntimeExecutionContext(), schemaFileResource.getURIString());
                    schemaXML = new String(frdSchema.getData(), "UTF-8");
                }
            } else {
                FileResourceData frdSchema = 
                        repositoryService.getResourceData(ExecutionContextImpl.getRuntimeExecutionContext(), rSchema.getReferenceURI());
                schemaXML = new String(frdSchema.getData(), "UTF-8");
            }
        } catch (Exception e) {
            // Any failure while loading or decoding the schema ends validation at once with a
            // generic invalid-schema message, since no later check can run without the schema
            // text.
            throw new DomainValidateException(messages.getMessage("INVALID_SCHEMA", null, locale));
        }

        String secFileXML = null;
        // The security file is optional; when there is none, secFileXML stays null and the
        // security checks further down are skipped.
        if (rSecFile != null) {
            try {
                if (rSecFile.isLocal()) {
                    FileResource secFileResource = (FileResource) rSecFile.getLocalResource();
                    if (secFileResource.getData() != null) {
                        secFileXML = new String(secFileResource.getData(), "UTF-8");
                    } else {
                        FileResourceData frdSecFile = repositoryService.getResourceData(null, secFileResource.getURIString());
                        secFileXML = new String(frdSecFile.getData(), "UTF-8");
                    }
                } else {
                    FileResourceData frdSecFile = repositoryService.getResourceData(null, rSecFile.getReferenceURI());
                    secFileXML = new String(frdSecFile.getData(), "UTF-8");
                }
            } catch (Exception e) {
                // A failure loading the security file also ends validation at once; the exception
                // carries the localized message and a descriptor with an English message and a
                // fixed error code.
                DomainValidateException domainValidateException = new DomainValidateException(messages.getMessage("INVALID_SECURITY_FILE", null, locale));
                String messageEng = messages.getMessage("INVALID_SECURITY_FILE", null, Locale.ENGLISH);
                domainValidateException.setErrorDescriptor(
                        new ErrorDescriptor().setErrorCode("domain.security.schema.invalid").setMessage(messageEng));

                throw domainValidateException;
            }
        }

        // From here on errors are collected and validation goes on, so one call can report
        // problems from the XML check, the structural check, the security check and the database
        // check together.
        List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();
        try {
            // XML-level check of the schema text; a profile-attribute error is wrapped using its
            // own descriptor so its code and properties are kept.
            domainXMLValidator.validateSchema(schemaXML);
        } catch (DomainValidateException dve) {
            errorList.add(dve);
        } catch (JSProfileAttributeException pae) {
            errorList.add(new DomainValidateException(pae.getErrorDescriptor()));
        }

        // Every later step needs the parsed schema, so a parse failure throws straight away; a
        // JDOM parse error reports its line and column number as descriptor properties.
        Schema schema;
        try {
            schema = semanticLayerFactory.getSchemaFromXML(schemaXML);
            // Stored in the field so that the join checks later in this call choose the rules for
            // this schema version.
            schemaVersion = schema.getVersionAsBigDecimal();
        } catch (JDOMParseException ex) {
            ErrorDescriptor errorDescriptor = new ErrorDescriptor().setErrorCode("domain.schema.xml.parse.error")
                    .setMessage("Domain schema can't be parsed.").addProperties(new ClientProperty[] {
                            new ClientProperty("lineNumber", String.valueOf(ex.getLineNumber())),
                            new ClientProperty("columnNumber", String.valueOf(ex.getColumnNumber()))});
            throw new DomainValidateException().setErrorDescriptor(errorDescriptor);
        } catch(Exception ex) {
            log.error("Error getting Domain Schema : " + rSchema.getReferenceURI(), ex);
            throw new DomainValidateException(ex.getMessage(),ex);
        }

        try {
            // Structural check of the presentation and resource layers, called with no Domain URI.
            validate(schema, (String)null);
        } catch (DomainValidateException dve) {
            errorList.add(dve);
        } catch (Exception ex) {
            errorList.add(new DomainValidateException(ex.getMessage()));
        }

        // The security XML is first checked as text, then parsed and compared with the
        // presentation and resource objects of the schema.
        if (secFileXML!=null) {
            try{
                domainXMLValidator.validateSecurityFile(secFileXML);
                validate(schema, semanticLayerFactory.getSecurityDefinitionFromXML(secFileXML));
            }  catch (DomainValidateException dve) {
                errorList.add(dve);
            } catch(Exception ex){
                log.error("Error getting Security File : " + rSecFile.getReferenceURI(), ex);
                errorList.add(new DomainValidateException(ex.getMessage()));
            }
        }

        // Database checks run only when neither the global configuration nor the caller asks to
        // skip them.
        ConfigurationObject config = getSemanticLayerFactory().getConfig();
        if (!config.isSkipDomainDatabaseValidation() && !skipDatabaseMetadataCheck) {
            // Stays true unless some top-level resource is a JdbcTableDataSet; it later decides
            // how buildMetaData treats data sources without schema aliases and whether schema
            // names are compared with the database.
            boolean noJdbcTables = true;
            Map<String, Set<String>> allSchemas = findSchemas(schema);
            Map datasources = semanticLayerDataSource.getDataSources();
            if (allSchemas != null) {
                List<ResourceObject> resources = schema.getResourceObjectsHolder().getResources();
                List<JdbcBaseDataSet> jdbcBaseDataSetList = new ArrayList<>();
                for (ResourceObject res: resources) {
                    if (res instanceof JdbcTableDataSet) {
                        noJdbcTables = false;
                    }

                    // Every top-level JdbcBaseDataSet is collected for the join checks, whether or
                    // not it is also a JdbcTableDataSet.
                    if (res instanceof JdbcBaseDataSet) {
                        jdbcBaseDataSetList.add((JdbcBaseDataSet) res);
                    }
                }

                // The first data source reference in the map's iteration order is used for the
                // schema-name check and for the unsupported-type error; with several data sources,
                // which one comes first depends on the map.
                ResourceReference dsrr = (ResourceReference) datasources.values().iterator().next();
                try {
                    // buildMetaData throws MetaDataDataSourceNotSupportedException for data
                    // sources without a JDBC metadata factory, which is reported below as an
                    // unsupported data source type rather than as a connection failure.
                    Map<String, MetaData> dsMap = buildMetaData(allSchemas, datasources, noJdbcTables);

                    final DataSource ds = getDataSource(dsrr);
                    // Schema names are compared with the database only when jdbcTable resources
                    // exist and the configuration allows it.
                    if (!noJdbcTables && !config.isSkipDatabaseSchemaValidation()) {
                        validateDbSchemas(schema, ds, errorList);
                    }
                    validate(schema, dsMap);
                } catch (DomainValidateException dve) {
                    errorList.add(dve);
                } catch (JSProfileAttributeException pae) {
                    errorList.add(new DomainValidateException(pae.getErrorDescriptor()));
                } catch (MetaDataDataSourceNotSupportedException e) {
                    errorList.add(new UnsupportedDataSourceTypeException(new ClientReference().setUri(dsrr.getTargetURI())));
                } catch (Exception ex) {
                    // Any other failure is logged and reported under the data source error code,
                    // with the message of its cause appended when there is one.
                    log.error("Domain database validation failed : ", ex);
                    String msg = "Datasource connection failed. ";
                    if (ex.getCause() != null && ex.getCause().getMessage() != null) msg += ex.getCause().getMessage();
                    errorList.add(new DomainValidateException(new ErrorDescriptor()
                            .setMessage(msg)
                            .setErrorCode("domain.data.source.invalid")));
                }

                // Join structure checks run even when loading metadata failed, because they use
                // only the parsed schema objects and schemaVersion.
                try {
                    validateComplexJoins(errorList, jdbcBaseDataSetList);
                } catch (DomainValidateException dve) {
                    errorList.add(new DomainValidateException(dve.getMessage()));
                } catch (Exception ex) {
                    log.error("Domain database validation failed : ", ex);
                    errorList.add(new DomainValidateException(ex.getMessage()));
                }
            }
        }

        // All collected errors go into one exception; the Domain is named by its label when it has
        // no name yet, otherwise by its URI.
        if (!errorList.isEmpty()) {
            throw new DomainValidateException(messages.getMessage("INVALID_DOMAIN_DATASOURCE",
                    new Object[] {semanticLayerDataSource.getName() == null ? semanticLayerDataSource.getLabel() : semanticLayerDataSource.getURIString()}, locale), errorList);
        }
    }

    /**
     * Builds a map from schema alias to database schema name. When the schema has a dataSources
     * element, the first element's mapping is used as it is; otherwise each top-level jdbcTable
     * alias maps to itself, e.g. aliases S1 and S2 give {S1=S1, S2=S2}. Tables without an alias
     * are skipped, so the map can be empty.
     */
    private Map<String, String> getSchemaMap(Schema schema) {
        Map<String, String> result = new HashMap<String, String>();
        List<DataSourceElement> dataSourcesTag = schema.getDataSourcesTag();
        if (dataSourcesTag != null && !dataSourcesTag.isEmpty()) {
            result.putAll(dataSourcesTag.iterator().next().getSchemaMap());
        } else {
            List<ResourceObject> resources = schema.getResourceObjectsHolder().getResources();
            for (ResourceObject resource : resources) {
                if (resource instanceof JdbcTableDataSet) {
                    String schemaName = ((JdbcTableDataSet) resource).getSchemaAlias();
                    if (schemaName != null) {
                        result.put(schemaName, schemaName);
                    }
                }
            }
        }
        return   result;
    }

    // Check whether the string schemaName and dbSchema matchings from <dataSources> correspond to actual schemaNames from the database
    // In case of mismatch return a meaningful error
    protected void validateDbSchemas(Schema schema, DataSource ds, List<DomainValidateException> errorList){

        // An empty map means there is nothing to compare, and the database is then not asked for
        // its schema list.
        final Map<String, String> schemaMap = getSchemaMap(schema);

        if (schemaMap != null && !schemaMap.isEmpty()) {
            Set<String> dbSchemas = getDBSchemas(ds);

            validateDbSchemas(schemaMap, dbSchemas, errorList);
        }
    }

    /**
     * Compares each mapped database schema name with the schemas found in the database and adds a
     * SchemaNameMismatchException for each one that is absent. A map holding only defaultSchema
     * mapped to an empty string, while the database has schemas, is itself a mismatch that lists
     * the available schemas.
     */
    protected void validateDbSchemas(Map<String, String> schemaMap, Set<String> dbSchemas, List<DomainValidateException> errorList) {
        if (schemaMap.size() == 1 && "".equals(schemaMap.get("defaultSchema")) && dbSchemas.size() > 0) {
            errorList.add(new SchemaNameMismatchException(null, null, dbSchemas.toArray(new String[dbSchemas.size()])));
        } else {
            for (String currentName : schemaMap.keySet()) {
                String currentSourceName = schemaMap.get(currentName);

                // A name containing a profile attribute is resolved first; if that yields an empty
                // name while the database has schemas, the mapped defaultSchema takes its place,
                // or a mismatch is reported when there is no default.
                if (getProfileAttributesResolver().containsAttribute(currentSourceName)) {
                    try {
                        currentSourceName = getProfileAttributesResolver().merge(currentSourceName, null);
                        if (dbSchemas.size() > 0 && currentSourceName.equals("")) {
                            String defaultSchema = schemaMap.get("defaultSchema");
                            if (defaultSchema != null && !defaultSchema.isEmpty()) {
                                currentSourceName = defaultSchema;
                            } else {
                                errorList.add(new SchemaNameMismatchException(currentName, currentSourceName, dbSchemas.toArray(new String[dbSchemas.size()])));
                            }
                        }
                    } catch (JSProfileAttributeException pae) {
                        errorList.add(new DomainValidateException(pae.getErrorDescriptor()));
                    }
                }
                // An empty name counts as no schema and is not reported here. E.g. with database
                // schemas {PUBLIC, SALES}, a mapping to SALES passes and a mapping to SLS adds a
                // mismatch listing both.
                if (!"".equals(currentSourceName) && !dbSchemas.contains(currentSourceName)) {
                    errorList.add(new SchemaNameMismatchException(currentName, currentSourceName, dbSchemas.toArray(new String[dbSchemas.size()])));
                }
            }
        }
    }

    protected ProfileAttributesResolver getProfileAttributesResolver() {
        return profileAttributesResolver;
    }

    protected void setProfileAttributesResolver(ProfileAttributesResolver profileAttributesResolver) {
        this.profileAttributesResolver = profileAttributesResolver;
    }

    /**
     * Asks the metadata factory for every schema of the data source, using a one-entry property
     * map built by a double-brace initializer, and collects the id of each sub-level of the root,
     * one per database schema.
     */
    protected Set<String> getDBSchemas(DataSource ds) {
        // Build meta data to get the entire database information.
        final MetaData md = getMetaDataFactoryFactory().getMetaData(ds, new HashMap() {{
            put("ALL_SCHEMAS", true);
        }});

        final Set<String> dbSchemas = new HashSet<String>();

        for (MetaLevel level : md.getRootLevel().getSubLevels()) {
            dbSchemas.add(level.getId());
        }

        return dbSchemas;
    }

    /**
     * Resolves a data source reference either from the resource it carries or, when it is not
     * local, from the repository by URI in the runtime execution context.
     */
    private DataSource getDataSource(ResourceReference dsrr) {
        DataSource ds;
        if (dsrr.isLocal()) {
            ds = (DataSource) (dsrr.getLocalResource());
        } else {
            ds = (DataSource) getSemanticLayerFactory().getRepository().getResource(ExecutionContextImpl.getRuntimeExecutionContext(),
                    dsrr.getReferenceURI());
        }
        return ds;
    }

    /**
     * Runs the checks that need only the parsed schema. Errors fall into two groups, presentation
     * layer and resource layer, each wrapped in its own exception inside a top-level
     * invalid-schema exception, which is thrown only when at least one group has errors.
     */
    @Override
    public void validate(Schema schema, String domainUri) throws DomainValidateException {

        Locale locale = LocaleContextHolder.getLocale();
        DomainValidateException ex = new DomainValidateException(messages.getMessage("INVALID_SCHEMA", null, locale), new ArrayList<DomainValidateException>());

        List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();

        validatePOIdUniqueness(schema.getPresentationObjectsHolder(), errorList);
        List rootGroups = schema.getPresentationObjectsHolder().getItemGroups();
        List rootItems = schema.getPresentationObjectsHolder().getItems();
        ResourceObject resourceObject = schema.getResourceObjectsHolder(); // TODO - consider whether this should be root
        Set<String> allDataIslands = new HashSet<String>();
        validateGroups(rootGroups, resourceObject, errorList, allDataIslands);
        validateItems(rootItems, resourceObject, errorList, allDataIslands);
        if (!errorList.isEmpty()) {
            ex.getExceptionSeries().add(
                    new DomainValidateException(messages.getMessage("INVALID_PRESENTATION_LAYER", null, locale), errorList)
                    );
        }
        errorList.clear();
        ResourceObject root = schema.getResourceObjectsHolder();
        // Resource-layer checks start here; they all add to the same list, so their errors end up
        // under one resource-layer exception.
        validateDataIslandNameAndPathUniqueness(schema.getDataIslands(), errorList);
        validateResIdUniquness(root, new LinkedHashSet<String>(), errorList);
        validatePresentationNames(schema.getPresentationObjectsHolder(), errorList);
        validateResourceNames(schema.getResourceObjectsHolder(), errorList);

        // The alias map is only used to check each schema alias for unsupported characters.
        Map<String, String> schemaMap = getSchemaMap(schema);

        validateSchemaNames(schemaMap, errorList); 
        
        validateResourceIntegrity(root, errorList);

        validateExpressions(root, schema, errorList);

        if (!errorList.isEmpty()) {
            ex.getExceptionSeries().add(
                    new DomainValidateException(messages.getMessage("INVALID_RESOURCE_LAYER", null, locale), errorList)
                    );
        }

        if (!ex.getExceptionSeries().isEmpty()) {
            throw ex;
        }
    }
    
    /**
     * Each data island must name a resource path, and no two data islands may use the same one;
     * the first island with a path is accepted and each later one with that path is reported.
     * Island ids are also checked for unsupported characters as presentation group names.
     */
    protected void validateDataIslandNameAndPathUniqueness(List<ItemGroup> dataIslands, List<DomainValidateException> errorList) {
        if (dataIslands != null) {
            final Set<String> dataIslandPathSet = new HashSet<String>();
            for (ItemGroup dataIsland : dataIslands) {
                validateName(dataIsland.getId(), errorList, PRESENTATIONGROUP);
                String resourceId = dataIsland.getResourceId();
                if (resourceId == null || resourceId.isEmpty()) {
                    errorList.add(new DomainValidateException()
                            .setErrorDescriptor(new ErrorDescriptor().setErrorCode(
                                    "domain.schema.presentation.data.island.resource.path.empty")
                                    .setMessage("Resource path of data island is empty")
                                    .addProperties(new ClientProperty[]{
                                            new ClientProperty(ELEMENT, dataIsland.getId())})));
                } else if (dataIslandPathSet.contains(resourceId)) {
                    errorList.add(new MultipleDataIslandsForSameResourceException(resourceId));
                } else {
                    dataIslandPathSet.add(resourceId);
                }
            }
        }
    }

    /**
     * Checks whether changes in the new schema break dependents of the Domain stored at domainUri.
     * When no stored Domain can be loaded it is treated as a new Domain and nothing is checked.
     * The wrapper's message depends on whether the dependents checker blocks the action or only
     * warns.
     */
    @Override
    public void validateDependencies(Schema schema, String domainUri) throws DomainValidateException {

        Locale locale = LocaleContextHolder.getLocale();
        List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();
        DomainValidateException ex = new DomainValidateException(
                messages.getMessage(domainDependents.isBlocking() ?
                        "DOMAIN_DEPENDENCY_PREVENTS_ACTION" : "DOMAIN_DEPENDENCY_DISASTER_WARNING", null, locale)
                , errorList);

        Schema existingSchema = null;
        try {
            // Any exception while loading the stored schema, including not found, is logged as a
            // warning and leaves existingSchema null, so the Domain is treated as new.
            try {
                existingSchema = semanticLayerFactory.getSchemaByURI(domainUri);
            } catch (Exception e) {
                // the uri is not found - it means we must be creating a new Domain
                log.warn("Existing "+domainUri+" not found, assume it is being created now.");
            }
        } catch (JSResourceNotFoundException e) {
            // not found: treated as a new Domain
        } catch (Exception e) {
            log.error("DomainValidator "+domainUri+" ", e);
            ex.getExceptionSeries().add(new DomainValidateException(e.getMessage()));
        }

        // Dependency checks run only when a stored schema was found and nothing has failed so far.
        if (ex.getExceptionSeries().isEmpty() && existingSchema != null) {
            try {
                Map<String, List<Field>> changes;
                changes = domainDependents.domainDiff(schema, existingSchema);
                domainDependents.checkDependencies(changes, domainUri);
            } catch (DomainValidateException dve) {
                // With no earlier errors in the wrapper, the dependency exception is thrown in its
                // place, keeping its own message and series.
                List<DomainValidateException> dependencyErrorList = dve.getExceptionSeries();
                if (ex.getExceptionSeries().isEmpty()) {
                    ex = dve;
                } else {
                    if (dependencyErrorList.isEmpty()) {
                        ex.getExceptionSeries().add(dve);
                    } else {
                        ex.getExceptionSeries().add(dve);
                        for (DomainValidateException de : dependencyErrorList) {
                            ex.getExceptionSeries().add(de);
                        }
                    }
                }
            } catch (Exception e) {
                // An unexpected failure is added with its exception class name and message, so the
                // cause is visible to the caller and in the log.
                String errorMessage = "Unexpected exception during domain validation: " + e.getClass().getSimpleName() + ": " +e.getMessage();
                ex.getExceptionSeries().add(new DomainValidateException(errorMessage,e));
                log.error(errorMessage, e);
            }
        }
        if (!ex.getExceptionSeries().isEmpty()) {
            throw ex;
        }
    }

    /**
     * Walks the top-level resources and, for each semantic-layer data set, checks its filter, its
     * calculated fields and, when it has a join list, its join expressions. Parse failures and
     * references to unknown fields are added to errorList, which is also returned.
     */
    protected List<DomainValidateException> validateExpressions(ResourceObject resourceRoot, Schema schema, List<DomainValidateException> errorList) {
        List resources = resourceRoot.getResources();
        if (resources != null) {
            for (final Object resource: resources) {
                if (resource instanceof AbstractSemanticLayerDataSet) {
                    final AbstractSemanticLayerDataSet aDataSet = ((AbstractSemanticLayerDataSet)resource);
                    //Check filterExpression
                    validateFilterExpression(aDataSet, schema, errorList);

                    //Check fields with the expression
                    validateCalculatedFields(aDataSet, schema, errorList);

                    //Check joins with complex expressions
                    List<Join> joinList = aDataSet.getJoinList();
                    if (aDataSet.getJoinList() != null
                            && !joinList.isEmpty()) {
                        validateComplexJoinExpressions(aDataSet,schema, errorList);
                    }
                }
            }
        }
        return errorList;
    }

    /**
     * Parses each join's expression with the data set's evaluator and checks that each field it
     * names exists among the data set's fields or the constant fields. Parse failures become
     * ExpressionParsingException carrying the join text and a JOIN location.
     */
    protected void validateComplexJoinExpressions(AbstractSemanticLayerDataSet aDataSet, Schema schema, List<DomainValidateException> errorList) {
        List<ColumnInfo> fieldList = aDataSet.getFieldList();
        List<Join> joinList = aDataSet.getJoinList();
        for (Join join : joinList) {
            String joinString = join.getExpr();
            ExpressionLocation expressionLocation = new ExpressionLocation(getResourcePath(aDataSet),
                    ExpressionLocation.ExpressionType.JOIN);
            if (joinString!=null) {// the join expression may be absent
                try {
                    Expression joinExpression = aDataSet.getExpressionEvaluator().parseExpression(joinString);
                    if(joinExpression!=null){
                        validateExpressionFields(joinExpression,fieldList,expressionLocation,schema,errorList);
                    }
                } catch (Exception e) {
                    errorList.add(new ExpressionParsingException(e.getMessage(), joinString, expressionLocation,e));
                }
            }
        }
    }

    /**
     * Checks each field that has an expression. Getting its expression object may fail; when the
     * cause is already a DomainValidateException it is reported as it is, otherwise it becomes a
     * parsing error, using the exception class name when the message is null.
     */
    protected void validateCalculatedFields(AbstractSemanticLayerDataSet aDataSet,
                                            Schema schema, List<DomainValidateException> errorList) {
        List<ColumnInfo> fieldList = aDataSet.getFieldList();
        for(ColumnInfo columnInfo : fieldList) {
            Expression expression;
            if (columnInfo.getExpression()!=null){
                String currentExpressionString = columnInfo.getExpression();
                ExpressionLocation currentExpressionLocation = new ExpressionLocation(getResourcePath(aDataSet),
                        ExpressionLocation.ExpressionType.CALCULATED_FIELD);
                try {
                    expression = columnInfo.getExpressionObject();
                    validateExpressionFields(expression, fieldList,currentExpressionLocation,schema,errorList);
                } catch (Exception e) {
                    Throwable t = e.getCause();
                    if(t instanceof DomainValidateException){
                        errorList.add((DomainValidateException)t);
                    } else {
                        errorList.add(new ExpressionParsingException(
                                e.getMessage() != null ? e.getMessage() : "Invalid expression. Cause: " + e.getClass().getName()
                                ,currentExpressionString,currentExpressionLocation,t));
                    }
                }
            }
        }
    }

    /**
     * Builds the path shown in expression errors: a data set without joinInfo but with a data
     * source id is shown as dsId.path, e.g. ds1 and orders give ds1.orders; a joined data set, or
     * one with no data source id, shows only its path.
     */
    protected String getResourcePath(AbstractSemanticLayerDataSet aDataSet) {
        return (aDataSet.getJoinInfo() == null && aDataSet.getDatasourceId() != null)
                ? aDataSet.getDatasourceId() + "." + aDataSet.getPath()
                : aDataSet.getPath();
    }

    /**
     * Parses the filter through getFilter(null) and checks its fields; a null filter skips the
     * check. The raw filter text is kept only for the error message.
     */
    protected void validateFilterExpression(AbstractSemanticLayerDataSet aDataSet,
                                            Schema schema, List<DomainValidateException> errorList) {
        List<ColumnInfo> fieldList = aDataSet.getFieldList();
        String filterString = aDataSet.getFilterString();
        ExpressionLocation expressionLocation = new ExpressionLocation(getResourcePath(aDataSet),
                ExpressionLocation.ExpressionType.FILTER);
        try {
            Expression filter = aDataSet.getFilter(null);
            if (filter != null){
                validateExpressionFields(filter, fieldList, expressionLocation, schema, errorList);
            }
        } catch (Exception e){
            errorList.add(new ExpressionParsingException(e.getMessage(),filterString,expressionLocation,e));
        }
    }

    /**
     * Checks that each field variable in the expression exists. The allowed fields are the given
     * columns plus the fields of every top-level NullDataSet, gathered in a new list so the
     * caller's list is left as it was. Each operand of a top-level logical operator is checked as
     * one item; any other expression is one item on its own.
     */
    protected List<DomainValidateException> validateExpressionFields(Expression expression
            ,List<ColumnInfo> columns,ExpressionLocation expressionLocation, Schema schema, List<DomainValidateException> errorList) {
        List<ColumnInfo> fieldList = new ArrayList<ColumnInfo> (columns);
        Locale locale = LocaleContextHolder.getLocale();
        List<ResourceObject> resources = schema.getResourceObjectsHolder().getResources();
        for (ResourceObject resource : resources) {
            if (resource instanceof NullDataSet) {
                fieldList.addAll(((NullDataSet)resource).getFieldList());
            }
        }

        List operatorList = new ArrayList();
        if(expression!=null){
            if (expression instanceof LogicalOperator) {
                LogicalOperator lo = (LogicalOperator) expression;
                operatorList = lo.getOperands();
            } else {
                operatorList.add(expression);
            }
        }
        for(int i = 0; i < operatorList.size(); i++) {
            Object item = operatorList.get(i);
            if (item instanceof Operator) {
                Operator operator = (Operator) item;
                List <String> missingFieldIdList= new ArrayList <String>();
                // For In, only the first operand is checked against the field list.
                if (operator instanceof In) {
                    In inOperator = (In)operator;
                    List operands = inOperator.getOperands();
                    Expression operand = (Expression) operands.get(0); //in filter the first operand is always ResourceVariable
                    boolean isFieldExist = checkResourceVariable((ResourceVariable) operand, fieldList);
                    if (!isFieldExist) {
                        missingFieldIdList.add(operand.toString());
                    }
                } else {
                    // Other operators are treated as AbstractOperator; only their direct operands
                    // that are ResourceVariables are checked, and all the missing ones of one
                    // operator are reported in a single error.
                    AbstractOperator abstractOperator = (AbstractOperator) operator;
                    List operands = abstractOperator.getOperands();
                    for(int j = 0; j < operands.size(); j++) {
                        Expression operand = (Expression) operands.get(j);
                        if (!(operand instanceof ResourceVariable)) {
                            continue;
                        } else {
                            boolean isFieldExist = checkResourceVariable((ResourceVariable) operand, fieldList);
                            if (!isFieldExist) {
                                missingFieldIdList.add(operand.toString());
                            }
                        }
                    }
                }
                if (!missingFieldIdList.isEmpty()){
                    errorList.add(missingField(locale, missingFieldIdList, operator.toString(), expressionLocation));
                }
            }
            else {
                // A bare variable is checked on its own and reported with its own text as both the
                // condition and the missing id.
                if (item instanceof ResourceVariable) {
                    boolean isFieldExist = checkResourceVariable((ResourceVariable) item, fieldList);
                    if (!isFieldExist) {
                        errorList.add(missingField(locale, Arrays.asList(item.toString()), item.toString(),expressionLocation));
                    }
                }
            }
        }
        return errorList;
    }

    /**
     * Matches by full name: for a SemanticLayerField of a NullDataSet the field's path is
     * compared, for other columns the column name. Fields of the NullDataSet with id
     * constant_fields_level also match on their plain name. Returns false when no column matches.
     */
    protected boolean checkResourceVariable(ResourceVariable rv, List<ColumnInfo> fieldList) {
        //Full name of the referenced field
        String fullName = rv.getFullName();

        //Find field with such name in the field list
        for(ColumnInfo column : fieldList) {
            String columnName = (column.getDataSet() instanceof NullDataSet && column instanceof SemanticLayerField) ?
                    ((SemanticLayerField)column).getPath() : column.getName();
            if (columnName.equals(fullName)) {
                return true;
            }
            if (column.getDataSet() instanceof NullDataSet && column.getDataSet().getId().equals("constant_fields_level")){
                // handle SrcField in SemanticLayer cases where field in context of table is required
                // while there is no table in context for some fields (currently constants)
                if (fullName.equals(column.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Helper method
    protected List<DomainValidateException> validatePOIdUniqueness(PresentationObjects pos,
            List<DomainValidateException> errorList) {
        // Ids must be unique across the whole presentation tree, items and groups alike; one set
        // is shared by every recursion level, and its insertion order follows the walk.
        if (pos != null) {
            Set<String> poids = new LinkedHashSet<String>();
            addPOIds(pos.getItems(), pos.getItemGroups(), poids, errorList);
        }
        return errorList;
    }

    // Helper method
    protected Set<String> addPOIds(List items, List itemGroups, Set<String> poids,
            List<DomainValidateException> errorList) {
        // Items of a level are checked before its groups, and each group's id is recorded before
        // its children, so the first occurrence in that order is kept and each later duplicate is
        // reported. E.g. item a at the root and item a inside group g: the one inside g is
        // reported.
        Locale locale = LocaleContextHolder.getLocale();
        if (items != null) {
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                Item i = (Item)iter.next();
                String id = i.getId();
                if (poids.contains(id)) {
                    errorList.add(new UniqueIdContraintViolationException(messages.getMessage(
                            "PO_ID_NOT_UNIQUE", new Object[] {id}, locale), id)
                        .setErrorDescriptor(new ErrorDescriptor().setMessage("The element name '" + id + "' is not unique")
                            .setErrorCode("domain.schema.presentation.element.name.not.unique")
                            .addProperties(new ClientProperty[] {new ClientProperty(ELEMENT, id)})));
                } else {
                    poids.add(id);
                }
            }
        }
        if (itemGroups != null) {
            Iterator iter = itemGroups.iterator();
            while (iter.hasNext()) {
                ItemGroup g = (ItemGroup)iter.next();
                String id = g.getId();
                if (poids.contains(id)) {
                    errorList.add(new UniqueIdContraintViolationException(messages.getMessage(
                            "PO_ID_NOT_UNIQUE", new Object[] {id}, locale), id)
                        .setErrorDescriptor(new ErrorDescriptor().setMessage("The element name '" + id + "' is not unique")
                            .setErrorCode("domain.schema.presentation.element.name.not.unique")
                            .addProperties(new ClientProperty[] {new ClientProperty(ELEMENT, id)})));
                } else {
                    poids.add(id);
                }
                addPOIds(g.getItems(), g.getItemGroups(), poids, errorList);
            }
        }
        return poids;
    }

    
    // Helper method
    protected List<DomainValidateException> validateGroups(List itemGroups, ResourceObject resourceObject
            , List<DomainValidateException> errorList, Set<String> dataIslands) {
        // Each group gets its own set of data island ids, gathered from itself, its subgroups and
        // its items; more than one id means the group spans several data islands and is reported.
        // The set is then merged into the caller's set, so a parent holding groups from two
        // islands is reported as well.
        Locale locale = LocaleContextHolder.getLocale();
        if (itemGroups != null) {
            Iterator iter = itemGroups.iterator();
            while (iter.hasNext()) {
                ItemGroup g = (ItemGroup)iter.next();
                Set<String> myDataIslands = new HashSet<String>();
                validatePO(g, resourceObject, errorList, myDataIslands);
                validateGroups(g.getItemGroups(), resourceObject, errorList, myDataIslands);
                validateItems(g.getItems(), resourceObject, errorList, myDataIslands);
                // check myDataIslands to make sure they are null or all identical
                if (myDataIslands.size() > 1) {
                    errorList.add(new MultiDataIslandGroupException(messages.getMessage((
                            "MULTIPLE_DATA_ISLANDS_FOR_GROUP"), new Object[] {g.getFullId()}, locale),
                            g.getFullId()));                    
                }
                dataIslands.addAll(myDataIslands);
            }
        }
        return errorList;
    }

    // Helper method
    protected List<DomainValidateException> validateItems(List items, ResourceObject resourceObject
            , List<DomainValidateException> errorList, Set<String> dataIslands) {
        // Items add their data island ids into the caller's set, so the mixing check for them
        // happens in the enclosing group.
        if (items != null) {
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                Item i = (Item)iter.next();
                validatePO(i, resourceObject, errorList, dataIslands);
            }
        }
        return errorList;
    }

    // Helper method
    protected List<DomainValidateException> validatePO(PresentationObject po,
            ResourceObject resourceObject, List<DomainValidateException> errorList, Set<String> dataIslands) {
        // A presentation object with a resource id must point to an existing resource, and a field
        // whose table alias is not part of its joined data set counts as missing. Otherwise the id
        // of its top-most parent goes into dataIslands, except for the constant_fields_level
        // island, so constants never count as a second island. Objects without a resource id are
        // skipped.
        Locale locale = LocaleContextHolder.getLocale();
        String resId = po.getResourceId();
        if (resId != null && !resId.isEmpty()) {
            ResourceObject ro = resourceObject.getResourceObjectById(resId);
            if (ro == null || isUnjoinedField(ro)) {
                errorList.add(new MissingResourceException(messages.getMessage((
                        "RESOURCE_MISSING_FOR_PO"), new Object[] {po.getFullId(), resId}, locale),
                        po.getFullId(), resId));
            } else if (!getDataIsland(ro).getId().equals("constant_fields_level")) {
                dataIslands.add(getDataIsland(ro).getId());
            }
        }
        return errorList;
    }

    /**
     * True only for a field named alias.column whose data set is a JDBC data set with joinInfo and
     * a table alias list that lacks alias; e.g. cust.id with aliases {orders, items} gives true.
     * Names without a dot, data sets without joinInfo and a null alias list give false.
     */
    protected boolean isUnjoinedField(ResourceObject ro) {
        boolean result = false;
        if (ro instanceof SemanticLayerField) {
            SemanticLayerField semanticLayerField = (SemanticLayerField)ro;
            String fieldName =  semanticLayerField.getName();
            DataSet dataSet = semanticLayerField.getDataSet();
            if (fieldName.contains(".") && (dataSet instanceof JdbcBaseDataSet) && ((JdbcBaseDataSet)dataSet).getJoinInfo() != null) {
                Collection<String> tableAliases = ((JdbcBaseDataSet)dataSet).getTableAliases();
                if (tableAliases != null) {
                    result = !tableAliases.contains(fieldName.substring(0, fieldName.indexOf(".")));
                }
            }
        }
        return result;
    }

    // A helper method that returns the top-most parent of a ResourceObject (its Data Island)
    protected ResourceObject getDataIsland(ResourceObject ro) {
        // Follows parent links to the object that has no parent; the loop ends only when the
        // parent chain has no cycle.
        while (ro.getParent() != null) {
            ro = ro.getParent();
        }
        return ro;
    }

    // This method checks to see if there are no duplicate "id"s among the top-level
    // resources in the "Resources" portion of a schema.
    protected List<DomainValidateException> validateResIdUniquness(ResourceObject resourceRoot, Set<String> resIds,
            List<DomainValidateException> errorList) {
        // Only direct children of the root are compared; the given set is filled as a side effect,
        // so ids already in it when passed are also reported as duplicates.
        Locale locale = LocaleContextHolder.getLocale();
        if (resourceRoot != null && resourceRoot.getResources() != null) {
            for (ResourceObject ro : resourceRoot.getResources()) {
                String id = ro.getId();
                if (resIds.contains(id)) {
                    errorList.add(new UniqueIdContraintViolationException(messages.getMessage(
                            "RES_ID_NOT_UNIQUE", new Object[] {id}, locale), id)
                        .setErrorDescriptor(new ErrorDescriptor().setMessage("The element name '" + id + "' is not unique")
                                .setErrorCode("domain.schema.resources.resource.name.not.unique")
                                .addProperties(new ClientProperty[] {new ClientProperty(ELEMENT, id)})));
                } else {
                    resIds.add(id);
                }
            }
        }
        return errorList;
    }

    /**
     * Each schema alias, the key and not the mapped database name, is checked for unsupported
     * characters.
     */
    protected void validateSchemaNames(Map<String, String> schemaMap, List<DomainValidateException> errorList) {
        for (String schemaName : schemaMap.keySet()) {
            validateName(schemaName, errorList, SCHEMAGROUP);
        }
    }

    /**
     * Recurses depth first, checking children before the resource itself, so every nested resource
     * id is checked; validateName skips a null or empty id.
     */
    private void validateResourceNames(ResourceObject resource, List<DomainValidateException> errorList){
        if (resource.getResources() != null) {
            List<ResourceObject> resources = resource.getResources();
            for (ResourceObject innerElement : resources)
                validateResourceNames(innerElement, errorList);
        }
        validateName(resource.getId(), errorList, ELEMENT);
    }

    /**
     * Checks the ids of every item in the presentation tree; group ids are not checked here.
     */
    private void validatePresentationNames(PresentationObjects presentation, List<DomainValidateException> errorList) {
        List <ItemGroup> groups  =  presentation.getItemGroups();
        List <Item> items = presentation.getItems();
        validatePresentationGroupItemNames(items, errorList, groups);
    }

    /**
     * Recurses into the subgroups before checking the items of the current level.
     */
    private void validatePresentationGroupItemNames(List<Item> items, List<DomainValidateException> errorList, List<ItemGroup> groups) {
        if (groups != null) {
            for (ItemGroup group : groups) {
                List<ItemGroup> innerGroups = group.getItemGroups();
                List<Item> innerItems = group.getItems();
                validatePresentationGroupItemNames(innerItems, errorList, innerGroups);
            }
        }
        validatePresentationItemName(errorList, items);
    }

    private void validatePresentationItemName(List<DomainValidateException> errorList, List<Item> items) {
        if (items != null) {
            for (Item item : items)
                validateName(item.getId(), errorList, ELEMENT);
        }
    }

    /**
     * Only the part after the last dot is checked, e.g. orders.cust_name checks cust_name, so dots
     * in qualified ids never match. A null or empty name is ignored. A match anywhere adds one
     * error whose code depends on which constant was passed; the comparison is by reference, so
     * callers pass ELEMENT, PRESENTATIONGROUP or SCHEMAGROUP themselves.
     */
    protected void validateName(String name, List<DomainValidateException> errorList, String elementOrGroup) {
        if(name != null && name.length() > 0) {

            if (name.contains("."))
                name = name.substring(name.lastIndexOf(".") + 1);

            if (nameNotSupportedSymbolsPattern.matcher(name).find()) {
                Locale locale = LocaleContextHolder.getLocale();
                String nameNotSupportedSymbols = schemaElementNameNotSupportedSymbols.replace("\\", "").replace("/", "\\/");
                String errorCode = null;

                if (elementOrGroup == ELEMENT)
                    errorCode = "domain.schema.element.name.unsupported.character";
                else if (elementOrGroup == PRESENTATIONGROUP)
                    errorCode = "domain.schema.presentation.name.unsupported.character";
                else if (elementOrGroup == SCHEMAGROUP)
                    errorCode = "domain.schema.name.unsupported.character";

                errorList.add(new UniqueIdContraintViolationException(messages.getMessage(errorCode, new Object[] {nameNotSupportedSymbols}, locale), name)
                        .setErrorDescriptor(new ErrorDescriptor()
                                .setMessage(messages.getMessage(errorCode, new Object[] {nameNotSupportedSymbols}, locale))
                                .setErrorCode(errorCode)
                                .addProperties(new ClientProperty[] {new ClientProperty(elementOrGroup, name), new ClientProperty("unsupportedCharacters", nameNotSupportedSymbols)})));
            }
        }
    }

    // This method checks that the joins defined in the resources (via <joinInfo>)
    // refer to resources within the current schema and are declared in a proper order.
    protected List<DomainValidateException> validateResourceIntegrity(ResourceObject resourceRoot, List<DomainValidateException> errorList)
            throws DomainValidateException {
        // For each data set using joinInfo style, its joined data sets are checked in declared
        // order against a growing set of known aliases that starts with the data set's own alias,
        // so a join may only use aliases declared before it. Data sets with a joinList instead are
        // only logged here; validateComplexJoins checks them.
        List resources = resourceRoot.getResources();
        if (resources != null) {
            Iterator iter = resources.iterator();
            while (iter.hasNext()) {
                ResourceObject dataSet = (ResourceObject)iter.next();
                if (dataSet instanceof AbstractSemanticLayerDataSet) {
                    AbstractSemanticLayerDataSet aDataSet = (AbstractSemanticLayerDataSet)dataSet;
                    List<GenericDataSet> joinedList = aDataSet.getJoinedDataSetList();

                    if (joinedList != null) {
                        Set<String> joinedDataSetAliasesKnownSoFar = new LinkedHashSet<String>();
                        joinedDataSetAliasesKnownSoFar.add(aDataSet.getAlias());
                        for (GenericDataSet gds : joinedList) {
                            // Only process if gds returned is a JoinedDataSetReference
                            if (gds instanceof JoinedDataSetReference) {
                                JoinedDataSetReference jdsr = (JoinedDataSetReference)gds;
                                validateJoin(jdsr, resourceRoot, errorList, joinedDataSetAliasesKnownSoFar);
                            }
                        }
                    } else {
                        List<Join> joinList = aDataSet.getJoinList();
                        if (joinList != null && joinList.size() > 0) {
                            log.debug("DataSet '" + aDataSet.getAlias() + "' has complex join style <joinList>");
                            log.debug("   need to call new validateJoin");
                        }
                    }
                }
            }
        }
        return errorList;
    }

    /**
     * Adds this join's alias to the known set before checking, so the expression may use it. The
     * target data set must exist; each column in the join expression is split at its first dot,
     * its alias must resolve in the joining data set, its field must exist under the referenced
     * id, and the alias must be known so far. E.g. with {o, c} known, o.id = x.id reports x.
     */
    protected List<DomainValidateException> validateJoin(JoinedDataSetReference jdsr, ResourceObject resourceRoot,
            List<DomainValidateException> errorList, Set<String> joinedDataSetAliasesKnownSoFar) {
        Locale locale = LocaleContextHolder.getLocale();
        AbstractSemanticLayerDataSet aDataSet = (AbstractSemanticLayerDataSet)jdsr.getJoiningDataSet();
        JoinInfo joinInfo = jdsr.getJoinInfo();
        String toDataSetId = joinInfo.getToDataSetId();
        String alias = joinInfo.getAlias();
        joinedDataSetAliasesKnownSoFar.add(alias);
        ResourceObject refRO = resourceRoot.getResourceObjectById(toDataSetId);
        if (refRO == null) {
            errorList.add(missingResource(locale, toDataSetId, aDataSet.getId()));
        } else if (refRO instanceof AbstractSemanticLayerDataSet) {
            AbstractSemanticLayerDataSet refADataSet = (AbstractSemanticLayerDataSet)refRO;
            Expression expr = joinInfo.getJoinExpression();
            // Find all column names named in the Expression "expr"
            Set<String> allExpressionResourceIds = getExpressionColumns(expr, new LinkedHashSet<String>());
            for (String resourceId : allExpressionResourceIds) {
                // need to parse resource ID to get everything before the first "."
                String resAlias = resourceId;
                int k = resourceId.indexOf(".");
                if (k > 0) {
                    resAlias = resAlias.substring(0, k);
                }
                ResourceObject resObj = aDataSet.getResourceObjectById(resAlias);
                // An alias may be unresolved on the first lookup, so resolveReferencesEntry is
                // called and the lookup tried once more.
                if (resObj == null) {
                    aDataSet.resolveReferencesEntry();
                    resObj = aDataSet.getResourceObjectById(resAlias);
                }
                if (resObj == null) {
                    errorList.add(missingResource(locale, resourceId, aDataSet.getId()));
                } else {
                    // For a qualified name, the field is looked up under a referenced id: a
                    // DataSetReference gives its own referenceId, a JDBC data set the referenceId
                    // of the joining data set's joinInfo. E.g. alias c referencing customers and
                    // column c.id checks customers.id in the schema.
                    if (k > 0) {
                        String dsId = null;
                        if (resObj instanceof DataSetReference) {
                            dsId = ((DataSetReference)resObj).getReferenceId();
                        } else if (resObj instanceof JdbcBaseDataSet) {
                            dsId = aDataSet.getJoinInfo().getReferenceId();
                        }
                        if (dsId != null) {
                            String refFieldId = dsId + "." + resourceId.substring(k + 1);
                            ResourceObject resField = resourceRoot.getResourceObjectById(refFieldId);
                            if (resField == null) {
                                errorList.add(missingResource(locale, refFieldId, aDataSet.getId()));
                            }
                        }
                    }
                    if (!joinedDataSetAliasesKnownSoFar.contains(resAlias)) {
                        errorList.add(improperResourceJoin(locale, aDataSet.getId(), resAlias, refADataSet.getId()));
                    }
                }
            }
        }
        return errorList;
    }

    // A helper method - seeks out all of the columns referenced within an Expression "expr" . . .
    protected Set<String> getExpressionColumns(Expression expr, Set<String> columnSet) {
        // Walks operators recursively and adds the full name of each ResourceVariable leaf to
        // columnSet, which is returned; other leaves and a null expression add nothing.
        if (expr instanceof Operator ) {
            Operator operator = (Operator)expr;
            for (Expression operExp : operator.getOperands()) {
                getExpressionColumns(operExp, columnSet);
            }
        } else if (expr instanceof ResourceVariable) {
            ResourceVariable rVar = (ResourceVariable) expr;
            columnSet.add(rVar.getFullName());
        }
        return columnSet;
    }

    /**
     * Checks the resource layer against database metadata keyed by data source id. Case
     * sensitivity comes from the metadata property supportsMixedCaseQuotedIdentifiers, and lazy
     * table levels are loaded before the checks so that field lookups see their items. All errors
     * are thrown together under the resource-layer message.
     */
    @Override
    public void validate(Schema schema, Map<String, MetaData> datasourceMap) throws DomainValidateException {
        Locale locale = LocaleContextHolder.getLocale();

        ResourceObject root = schema.getResourceObjectsHolder();
        List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();

        Boolean caseSensitive = getCaseSensitive(schema, datasourceMap);
        
        lazyLoadMetaDataItems(schema, datasourceMap, caseSensitive);

        validateResource(schema, root, datasourceMap, errorList, caseSensitive);

        if (!errorList.isEmpty()) {
            throw new DomainValidateException(messages.getMessage("INVALID_RESOURCE_LAYER", null, locale), errorList);
        }
    }
    
    /**
     * For each top-level jdbcTable, finds its entry by schema.table id, or the bare table name
     * when there is no alias, in its data source's metadata, falling back to the only entry when
     * the map has one. A lazy level with no items that is not loaded yet is loaded now; tables
     * without metadata are skipped. Lookup ignores case unless caseSensitive is TRUE.
     */
    private void lazyLoadMetaDataItems(Schema schema, Map<String, MetaData> datasourceMap, Boolean caseSensitive) {
        final List<ResourceObject> tableList = schema.getResourceObjectsHolder().getResources();
        
        for (ResourceObject res: tableList) {
            if (res instanceof JdbcTableDataSet) {
                JdbcTableDataSet tableDataSet = (JdbcTableDataSet) res;
                String tableId = concatIdentifiersWithDot(tableDataSet.getSchemaAlias(), tableDataSet.getDatasourceTableName());

                MetaData dataSourceMetaData = datasourceMap.get(tableDataSet.getDatasourceId());
                if (dataSourceMetaData == null && datasourceMap.size() == 1) {
                    dataSourceMetaData =  datasourceMap.values().iterator().next();
                }
                if (dataSourceMetaData == null) { // potentially can be if datasource is not supported
                    continue;
                }
                MetaLevel tableMetaData = (MetaLevel) (Boolean.TRUE.equals(caseSensitive) ?
                        dataSourceMetaData.getEntityById(tableId) : dataSourceMetaData.getEntityByIdIgnoreCase(tableId));
                List<MetaItem> itemsMetaData = (tableMetaData != null)? tableMetaData.getItems() : null;
                if (itemsMetaData == null && (tableMetaData instanceof MetaLazyLevel) && !((MetaLazyLevel)tableMetaData).isLoaded()) {
                    ((MetaLazyLevel)tableMetaData).load();
                }
            }
        }
    }

    /**
     * Uses the data source id of the first top-level data set that has one, falling back to the
     * single metadata entry when the map has exactly one. The result is null when the property is
     * absent, and callers treat null as not case sensitive.
     */
    private Boolean getCaseSensitive(Schema schema, Map<String, MetaData> datasourceMap) {
        String dsid = null;
        for (ResourceObject res : schema.getResourceObjectsHolder().getResources()) {
            if (res instanceof AbstractSemanticLayerDataSet
                    && ((AbstractSemanticLayerDataSet) res).getDatasourceId() != null) {
                dsid = ((AbstractSemanticLayerDataSet) res).getDatasourceId();
                break;
            }
        }
        MetaData md = datasourceMap.get(dsid);
        if (md == null && datasourceMap.size() == 1) {
            md = datasourceMap.values().iterator().next();
        }
        return (Boolean) md.getProperties().get("supportsMixedCaseQuotedIdentifiers");
    }
    
    /**
     * Runs only when ro is the schema root, a SchemaImpl. Each top-level semantic-layer data set
     * gets the join-type check; jdbcTable resources then get table and field checks, and jdbcQuery
     * resources the query check.
     */
    protected List<DomainValidateException> validateResource(Schema schema, ResourceObject ro
            , Map datasourceMap, List<DomainValidateException> errorList, Boolean caseSensitive) {
        Locale locale = LocaleContextHolder.getLocale();
        if (ro instanceof SchemaImpl && ro.getResources() != null) {
            for (ResourceObject r : ro.getResources()) {
                if (r instanceof AbstractSemanticLayerDataSet) {
                    errorList = validateJoinType(schema, r, datasourceMap, errorList, locale);
                }
                if (r instanceof JdbcTableDataSet) {
                    errorList = validateJdbcTable(schema, r, datasourceMap, errorList, caseSensitive, locale);
                } else if (r instanceof JdbcQueryDataSet) {
                    errorList = validateJdbcQuery(schema, r, datasourceMap, errorList, locale);
                }
            }
        }
        return errorList;
    }

    /**
     * Runs the data set's SQL through the JDBC metadata factory to get its result columns and, for
     * a query without joinInfo, reports each declared column missing from the result that has no
     * expression. Names are compared in lower case, and a field's fieldDBName is used when set;
     * e.g. declared AMOUNT with fieldDBName amt matches a result column AMT.
     */
    protected List<DomainValidateException> validateJdbcQuery(Schema schema, ResourceObject ro, Map datasourceMap, List<DomainValidateException> errorList, Locale locale) {
        AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet) ro;
        String dsId = ds.getDatasourceId();

        String querySql =  ((JdbcQueryDataSet)ds).getQuery();

        // Without metadata for this id, the single entry can stand in only when the map has
        // exactly one; otherwise a metadata error is reported.
        if (datasourceMap.get(dsId) == null && datasourceMap.size() != 1) {
            errorList.add(new DomainValidateException("Failed to get metadata"));
        } else {
            JdbcMetaDataImpl metadata = (JdbcMetaDataImpl) datasourceMap.get(dsId);
            if (metadata == null) {
                metadata = (JdbcMetaDataImpl) datasourceMap.values().iterator().next();
            }
            final DataSource dataSource = metadata.getDataSource();
            MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
            // Data sources whose factory is not the base JDBC one skip the query check without an
            // error.
            if (metaDataFactory != null && metaDataFactory instanceof BaseJdbcMetaDataFactoryImpl) {
                try {
                    BaseJdbcMetaDataFactoryImpl factory = (BaseJdbcMetaDataFactoryImpl) metaDataFactory;
                    final List<Map<String, String>> columnsFromJDBCQuery = factory.getColumnsFromJDBCQuery(dataSource, querySql);
                    JdbcQueryDataSet jdbcQueryDataSet = (JdbcQueryDataSet) ro;
                    if (jdbcQueryDataSet.getJoinInfo() == null) {
                        final Set<String> dbNamesSet = new HashSet<String>(columnsFromJDBCQuery.size());
                        for (Map<String, String> column : columnsFromJDBCQuery) {
                            dbNamesSet.add(column.get("fieldDbName").toLowerCase());
                        }
                        for (ColumnInfo columnInfo : jdbcQueryDataSet.getResultSetColumnList()) {
                            String columnName = columnInfo.getName();
                            String path = columnInfo.getName();
                            if (columnInfo instanceof SemanticLayerField) {
                                SemanticLayerField semanticLayerField = (SemanticLayerField) columnInfo;
                                path = semanticLayerField.getPath();
                                String fieldDBName = semanticLayerField.getFieldDBName();
                                if (fieldDBName != null) {
                                    columnName = fieldDBName;
                                }
                            }
                            if (!dbNamesSet.contains(columnName.toLowerCase())) {
                                if (columnInfo.getExpression() == null) { //fine if we have calculated field and missing in metadata
                                    errorList.add(missingField(locale,
                                            jdbcQueryDataSet.getDatasourceId(),
                                            jdbcQueryDataSet.getId(),
                                            columnInfo.getName(),
                                            path,
                                            schema));
                                }
                            }
                        }
                    }
                } catch(Exception ex) {
                    // Any failure while running or reading the query becomes a query error; a
                    // MetaDataException keeps its descriptor, which gains the resource path
                    // dsId.id.
                    JdbcQueryException queryError = jdbcQueryError(locale, ex.toString(), ro.getId());
                    if(ex instanceof MetaDataException){
                        queryError.setErrorDescriptor(((MetaDataException) ex).getErrorDescriptor().addProperties(new ClientProperty[]{
                                new ClientProperty("resourcePath",dsId+"."+ro.getId())}));
                    }
                    errorList.add(queryError);
                }
            }
        }
        return errorList;
    }

    /**
     * Calculated fields, those with a data set expression, are not checked against the database.
     * Otherwise the column name is fieldDBName when non-empty, else the field id, and it must
     * match the fieldDbName property of an item in the table metadata, with case only when
     * caseSensitive is TRUE. Fields whose parent is not a jdbcTable are not checked.
     */
    protected List<DomainValidateException> validateField(Schema schema, FieldResource fr, MetaLevel tableMetaData,
                                                          List<DomainValidateException> errorList, Boolean caseSensitive, Locale locale) {
        boolean isCalcField = false;
        if (fr instanceof SemanticLayerField) {
            SemanticLayerField sf = (SemanticLayerField) fr;
            if (sf.getDataSetExpression() != null) {
                isCalcField = true;
            }
        }
        if (isCalcField) {
            return errorList;
        }
        boolean exists = false;
        String fieldDBName = fr.getFieldDBName();
        String fid = ((fieldDBName != null) && !fieldDBName.isEmpty())? fieldDBName : fr.getId();
        ResourceObject parent = fr.getParent();
        if (parent instanceof JdbcTableDataSet) {
            JdbcTableDataSet t = (JdbcTableDataSet) parent;
            String dsid = t.getDatasourceId();
            String tid = t.getDatasourceTableName();
            // A table without a datasource table name is reported with the text null as its name.
            if (tid == null) {
                errorList.add(missingTable(locale, dsid, "null", fr.getPath(), schema));
            } else if (fid==null) {
                errorList.add(missingField(locale, dsid, tid, fid, fr.getPath(), schema));
            } else {
                MetaItem metaItem = tableMetaData.getItemByProperty("fieldDbName", fid, Boolean.TRUE.equals(caseSensitive));
                if (metaItem != null) {
                    exists = true;
                }
                if (!exists) {
                    errorList.add(missingField(locale, dsid, tid, fid, fr.getPath(), schema));
                }
            }
        }
        return errorList;
    }

    /**
     * Looks up the table by its schema.table id, ignoring case and with single quotes doubled; the
     * special crossTablesFieldsLevel table is skipped. Fields are checked only for tables that
     * have neither joined data sets nor a join list. A missing data source is left to
     * validateJoinType.
     */
    protected List<DomainValidateException> validateJdbcTable(Schema schema, ResourceObject ro, Map datasourceMap,
            List<DomainValidateException> errorList, Boolean caseSensitive, Locale locale) {
        JdbcTableDataSet tds = (JdbcTableDataSet)ro;
        String dsId = tds.getDatasourceId();
        // A blank schema alias gives just the table name, e.g. (null, orders) gives orders and
        // (sales, orders) gives sales.orders.
        String tableName = formatTableName(concatIdentifiersWithDot(tds.getSchemaAlias(), tds.getDatasourceTableName()));

        if (tableName!=null && !tableName.equals("crossTablesFieldsLevel")) {

            // The single-entry fallback lets resources with any data source id use the only
            // metadata in the map.
            MetaData md = (MetaData) datasourceMap.get(dsId);
            if (md == null && datasourceMap.size() == 1) {
                md = (MetaData) datasourceMap.values().iterator().next();
            }
            // a missing datasource is reported in validateJoinType
            if (md != null) {
                MetaEntity tableEntity = md.getEntityByIdIgnoreCase(tableName);
                if (tableEntity == null) {
                    errorList.add(missingTable(locale, dsId, tableName, ro.getPath(), schema));
                } else {
                    List<GenericDataSet> joinedDataSetList = tds.getJoinedDataSetList();
                    List<Join> joinList = tds.getJoinList();
                    if ((joinedDataSetList == null || joinedDataSetList.isEmpty())
                            && (joinList == null || joinList.isEmpty())) {
                        for (Object r : tds.getResources()) {
                            validateField(schema, (FieldResource) r, (MetaLevel)tableEntity, errorList, caseSensitive, locale);
                        }
                    }
                }
            }
        }
        return errorList;
    }

    /**
     * Reports a data set whose non-null data source id is not in the metadata map, unless the map
     * has only one entry, which then serves every id. For data sets with any joins, fullOuter is
     * looked for in both the joinInfo and the joinList style, and reported when the metadata does
     * not set supportsFullOuterJoins to TRUE; a null property counts as unsupported.
     */
    protected List<DomainValidateException> validateJoinType(Schema schema, ResourceObject ro, Map datasourceMap,
                                                             List<DomainValidateException> errorList, Locale locale) {
        AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet) ro;
        String dsId = ds.getDatasourceId();
        if (dsId != null && !datasourceMap.keySet().contains(dsId) && datasourceMap.size() != 1) {
            errorList.add(missingDatasource(locale, dsId, ro.getPath(), schema));
        }

        MetaData md = (MetaData) datasourceMap.get(dsId);
        if (md == null && datasourceMap.size() == 1) {
            md = (MetaData) datasourceMap.values().iterator().next();
        }

        if (ds.getJoinedDataSetList() != null && ds.getJoinedDataSetList().size() > 0 || ds.getJoinList()!=null && ds.getJoinList().size()>0) {
            Boolean supportsFullOuterJoins = (Boolean) md.getProperties().get("supportsFullOuterJoins");

            // Full outer joins are allowed only when the metadata explicitly reports support for them
            if (!Boolean.TRUE.equals(supportsFullOuterJoins)) {
                boolean hasFullOuterJoins = false;
                // A null joined data set list is treated as empty, so only the join list is then
                // scanned.
                for (GenericDataSet joinedDataset : ds.getJoinedDataSetList() != null ? ds.getJoinedDataSetList() : new ArrayList<GenericDataSet>()) {
                    if ("fullOuter".equals(joinedDataset.getJoinInfo().getJoinType())) {
                        hasFullOuterJoins = true;
                        break;
                    }
                }
                if (!hasFullOuterJoins && ds.getJoinList()!=null){
                    for (Join j : ds.getJoinList()) {
                        if ("fullOuter".equals(j.getType())) {
                            hasFullOuterJoins = true;
                            break;
                        }
                    }
                }

                // At most one unsupported join error is kept per data source however many data
                // sets use full outer joins; earlier entries of errorList are searched for one
                // with the same data source id.
                if (hasFullOuterJoins) {
                    boolean errorAlreadyReportedForThisDataSource = false;
                    for (DomainValidateException ex: errorList) {
                        if (ex instanceof UnsupportedJoinType && dsId.equals(((UnsupportedJoinType)ex).getDatasourceId())) {
                            errorAlreadyReportedForThisDataSource = true;
                            break;
                        }
                    }
                    if (!errorAlreadyReportedForThisDataSource) {
                        errorList.add(unsupportedJoinType(locale, dsId, joinTypeMap.get("fullOuter")));
                    }
                }
            }
        }

        return errorList;
    }

    /**
     * Doubles single quotes, e.g. o'rders becomes o''rders; null stays null.
     */
    private String formatTableName(String tableName) {
        if (tableName != null) {
            return tableName.replace("'", "''");
        }
        return null;
    }

    /**
     *  This method checks all dataIslands of type <jdbcTable> for validity
     *  <ul>
     *  <li> JoinInfo exists
     *  <li> a non-DataIsland "jdbcTable" having SAME tableName and SAME schemaAlias exists,
     *       and both its id and the JoinInfo's referenceId are non-null
     *  </ul>
     */
    private void validateDataIslandJdbcTableName(List<DomainValidateException> errorList, List<JdbcBaseDataSet> tables) throws DomainValidateException {

        StringBuilder errorSB = new StringBuilder();
        boolean hasErrors = false;

        // 1) Build a List containing all DataIsland <jdbcTable> elements
        //---------------------------------------------------------------  
        Set<JdbcTableDataSet> dataIslandJdbcTables = new HashSet<JdbcTableDataSet>();
        for (JdbcBaseDataSet t : tables) {
            if (t instanceof JdbcTableDataSet) {
                JoinInfo joinInfo = t.getJoinInfo();
                if (joinInfo != null) {
                    dataIslandJdbcTables.add((JdbcTableDataSet) t);
                }
            }
        }

        // 2) For each dataIslandRO element, find a non-DataIsland <jdbcTable>
        // whose SchemaAlias is null (or equal) and whose tableName is equal
        //------------------------------------------------------------------------------------------------------
        for (JdbcTableDataSet t : dataIslandJdbcTables) {
            String dataIslandJdbcSchemaAlias = t.getSchemaAlias();
            String dataIslandJdbcTableName = t.getDatasourceTableName();
            JoinInfo dataIslandJoinInfo = t.getJoinInfo();
            if (dataIslandJoinInfo==null) {
                // 3) Record the data island root elements having no "joinInfo" element found
                //--------------------------------------------------------------------------------
                errorSB.append("ERROR !  for dataIsland <jdbcTable>: " + t + ", we were unable to find it's <joinInfo> element for sanity checking !.\n");
                hasErrors = true;
            }

            // Search through all jdbcTable elements (searchedDataSet) to find the main root table corresponding to the dataIsland (t)
            JdbcTableDataSet nonDataIslandJdbcTableDataSet = null;
            for (JdbcBaseDataSet searchedDataSet : tables) {
                JdbcTableDataSet searchedTableDataSet = (JdbcTableDataSet) searchedDataSet;
                String searchedTableDataSetSchemaAlias = searchedTableDataSet.getSchemaAlias();
                String searchedTableDataSetTableName = searchedTableDataSet.getDatasourceTableName();
                if (searchedDataSet.getJoinInfo()==null && searchedDataSet instanceof JdbcTableDataSet ) {
                    if (StringUtils.isBlank(searchedTableDataSetTableName)) {
                        errorSB.append("JdbcTableDataSet "+searchedTableDataSetTableName+" does NOT have a tableName defined !\n");
                        hasErrors = true;
                    }
                    // if the non-Data Island JdbcBaseDataSet corresponds to the Data Island (t)
                    // remember the non-Data Island's DataSet
                    if (Objects.equals(searchedTableDataSetSchemaAlias, dataIslandJdbcSchemaAlias)
                            && searchedTableDataSetTableName.equals(dataIslandJdbcTableName))
                    {
                        nonDataIslandJdbcTableDataSet = searchedTableDataSet;
                        break;
                    }
                }
            }

            // there SHOULD exists exactly one non-DataIsland which matches
            // the tableName of the Data Island (t)
            if (nonDataIslandJdbcTableDataSet!=null) {
                String joinInfoReferenceId = dataIslandJoinInfo.getReferenceId();
                String jdbcTableId = nonDataIslandJdbcTableDataSet.getId();
                if ((joinInfoReferenceId==null) || (jdbcTableId==null)) {
                    errorSB.append("<joinInfo> ReferenceId='"+joinInfoReferenceId+"', <jdbcTable> Id='"+jdbcTableId+"', both of these must be non-null AND must be identical !");
                    hasErrors = true;
                }
            }
            else {
                errorSB.append("Could not find <jdbcTable> with tableName='"+dataIslandJdbcTableName
                                                    +"' as specified in the Data Island <jdbcTable> "+t+".\n");
                hasErrors = true;
            }
       }

        if (hasErrors) {
            throw new DomainValidateException(errorSB.toString());
        }
    }

    /**
     * Validates the <joinList> of each data island, its <join> elements and all contained <tableRef>s.
     * 
     * Checks:
     *  - defined 'left' and 'right' attributes have a valid reference to a <jdbcTable>/<jdbcQuery> 'id'
     *  - <tableRef> 'tableAlias' & <join> 'left', 'right' must be consistent
     *
     * @param errorList The List to which error data is added. 
     * @param tables The List of all <jdbcTable> and <jdbcQuery> DataSets in the schema   
     * @param schemaVersion The version of the schema being validated
     * @throws DomainValidateException
     */
    protected void validateComplexJoins(List<DomainValidateException> errorList, List<JdbcBaseDataSet> tables, BigDecimal schemaVersion)
        throws DomainValidateException {

        // The field is overwritten, so any later check on this instance also sees this version.
        this.schemaVersion = schemaVersion;

        validateComplexJoins(errorList, tables);
    }

    /**
     * For each data set with joinInfo and a non-empty joinList, checks its tableRef aliases, the
     * first join against joinInfo, joinOptions, the join aliases and, below version 1.2, the join
     * count, and that each join expression uses only the join's two aliases. Data sets without
     * joinInfo are skipped.
     */
    private void validateComplexJoins(List<DomainValidateException> errorList, List<JdbcBaseDataSet> tables) throws DomainValidateException {
        if ( (tables!=null) && (tables.size()>0) ) {
            int errorCnt = errorList.size();

            //first create map for tables to check tableRef is not reference to query
            Map<String, JdbcBaseDataSet> tableMap = new HashMap<String, JdbcBaseDataSet>();
            // Maps each JDBC data set by id so tableRef and join aliases can be resolved; with
            // duplicate ids the last data set wins.
            for (JdbcBaseDataSet t : tables) {
                tableMap.put(t.getId(), t);
            }

            for (JdbcBaseDataSet t : tables) {
                JoinInfo joinInfo = t.getJoinInfo();
                Map<String, String> tableRefCount = new HashMap<String, String> ();
                if (joinInfo == null) {
                    continue;
                } else {
                    DataSetExpressionEvaluator expressionEvaluator = t.getExpressionEvaluator();
                    List<Join> joinList = t.getJoinList();
                    boolean firstJoin = true; 
                    if ((joinList!=null) && (joinList.size()>0)) {

                        // Get all tableRef elements, ensure that all tableAliases in tableRefs map to a valid <jdbcTable>/<jdbcQuery>
                        int tableCount=0;
                        Map<String,TableRef> tableRefMap = new HashMap<String,TableRef>();
                        // Each tableRef alias must be the id of a JDBC data set in the schema;
                        // only valid aliases are counted in tableCount and kept in tableRefMap.
                        for (TableRef r : t.getTableRefList()) {
                            String alias = r.getTableAlias();
                            if (tableMap.get(alias) == null) {
                                errorList.add(new DomainValidateException("Data Island '" + t.getId() + "' has a 'tableRef' element for 'tableAlias'='" + alias + "', but there is no 'jdbcTable' or 'jdbcQuery' element with that 'id' in the schema")
                                        .setErrorDescriptor(new ErrorDescriptor()
                                                .setErrorCode("domain.schema.resources.join.reference.name.inconsistent")
                                                .setMessage("Reference name should be the same as name of referenced resource.")
                                                .addProperties(new ClientProperty[] {new ClientProperty("currentName", alias)
                                                    , new ClientProperty("resourcePath",t.getId() + "." + alias)})));
                            } else {
                                tableRefMap.put(alias,r);
                                tableCount++;
                            }
                        }

                        //added check for N+ pattern if join order is consistent
                        if (schemaVersion.compareTo(allowNplusJoinsSchemaVersionThreshold) >= 0 && firstJoin && !t.getJoinInfo().getReferenceId().equals(joinList.get(0).getLeft())) {
                            DomainValidateException domainValidateException = new DomainValidateException("Join  '" + t.getId() + "' has a <joinInfo> referenceID='" + t.getJoinInfo().getReferenceId()
                                    + "' that does not match the 'left' attribute of the first <join> left='" + joinList.get(0).getLeft()+", they are expected to match.");
                            domainValidateException.setErrorDescriptor(new ErrorDescriptor()
                                    .setErrorCode("domain.schema.resources.join.reference.name.inconsistent")
                                    .setMessage("Reference name should be the same as name of referenced resource. I.e. \"" + joinList.get(0).getLeft()+"\"")
                                    .addProperties(new ClientProperty[]{
                                            new ClientProperty("expectedName", joinList.get(0).getLeft()),
                                            new ClientProperty("currentName", t.getJoinInfo().getReferenceId()),
                                            new ClientProperty("resourcePath",t.getId() + "." + t.getJoinInfo().getReferenceId())}));
                            errorList.add(domainValidateException);
                        }

                        // From version 1.2 on, each join tree must have a joinOptions element.
                        if (schemaVersion.compareTo(allowNplusJoinsSchemaVersionThreshold) >= 0 && t.getJoinOptions() == null) {
                            //Report missing join options
                            errorList.add(new DomainValidateException("Data Island '" + t.getId() + "' <jdbcTableDataSet>  tableName='"+
                                    ((JdbcTableDataSet) t).getSchemaAlias()+"."+((JdbcTableDataSet) t).getDatasourceTableName()+
                                    "' is missing a <joinOptions> element which is expected after <joinInfo>."));
                        }

                        // From version 1.2 on, join aliases are checked only when joinOptions
                        // exists and does not suppress circular joins, and no join count limit
                        // applies.
                        if (schemaVersion.compareTo(allowNplusJoinsSchemaVersionThreshold) >= 0 && t.getJoinOptions() != null && !t.getJoinOptions().getSuppressCircularJoins()) {

                            int joinCount = 0; // total number of <join> elements

                            // now check each JoinElement
                            for (Join j:joinList) {
                                tableRefCount.put(j.getLeft(),null);
                                tableRefCount.put(j.getRight(),null);
                                boolean joinListError = false; // error flag for this <join>

                                // Validate the tableAliases referenced in the current <join> element against the valid tableAliases defined in <tableRef>'s
                                String left = j.getLeft();
                                String right;
                                joinListError = validateJoinElement(left, true, tableMap, tableRefMap, t.getId(), errorList, joinListError);

                                // Same as above with 'right' table alias
                                right = j.getRight();
                                joinListError = validateJoinElement(right, false, tableMap, tableRefMap, t.getId(), errorList, joinListError);
                                // If we got here alls good
                                if (!joinListError) {
                                    joinCount++;
                                }
                            }
                        }else if(schemaVersion.compareTo(allowNplusJoinsSchemaVersionThreshold) < 0){
                            // Below version 1.2, aliases are always checked and joins whose
                            // aliases are valid are counted for the tree-shape rule.
                            int joinCount = 0; // total number of <join> elements

                            // now check each JoinElement
                            for (Join j:joinList) {
                                tableRefCount.put(j.getLeft(),null);
                                tableRefCount.put(j.getRight(),null);
                                boolean joinListError = false; // error flag for this <join>

                                // Validate the tableAliases referenced in the current <join> element against the valid tableAliases defined in <tableRef>'s
                                String left = j.getLeft();
                                String right;
                                joinListError = validateJoinElement(left, true, tableMap, tableRefMap, t.getId(), errorList, joinListError);

                                // Same as above with 'right' table alias
                                right = j.getRight();
                                joinListError = validateJoinElement(right, false, tableMap, tableRefMap, t.getId(), errorList, joinListError);
                                // If we got here alls good
                                if (!joinListError) {
                                    joinCount++;
                                }
                            }
                            // check number of tabrefs and number of joins
                            if (joinCount > tableCount-1) {
                                // Below version 1.2 valid joins may number at most tableCount
                                // minus one; e.g. three valid tableRefs allow two joins, and a
                                // third valid join is reported. Joins with an invalid alias are
                                // not counted.
                                String message = "Join tree '" + t.getId() + "' has an invalid number of tables ["
                                        + tableCount + "] for this schema version [" + schemaVersion
                                        + "]. In this schema version the number of joins [" + joinCount
                                        + "] cannot be greater than or equal to the number of tables [" + tableCount
                                        + "].";
                                errorList.add(new DomainValidateException()
                                        .setErrorDescriptor(new ErrorDescriptor()
                                                .setErrorCode(DOMAIN_SCHEMA_RESOURCES_INVALID_NUMBER_JOINS)
                                                .setMessage(message)
                                                .addProperties(new ClientProperty[]{
                                                        new ClientProperty("domainSchemaVersion", schemaVersion.toPlainString()),
                                                        new ClientProperty("joinCount", String.valueOf(joinCount)),
                                                        new ClientProperty("tableCount", String.valueOf(tableCount)),
                                                        new ClientProperty("joinTreeId", t.getId())
                                                })));
                            }
                        }

                        // For each join, each variable of its expression must belong to the join's
                        // left or right alias; the alias is taken from the variable's parent name,
                        // or is empty when there is no parent. E.g. a join from a to b with
                        // expression a.id = c.id reports c, and all offending aliases go into one
                        // error.
                        for(Join j: joinList) {
                            String leftTableAlias = j.getLeft();
                            String rightTableAlias = j.getRight();
                            List<Variable[]> varPairList = ExpressionUtils.getAllJoinVariablesForExpression(j,expressionEvaluator);
                            
                            List<String> invalidTables = new ArrayList<String>();

                            for (Variable[] pair: varPairList) {
                                for (int i = 0; i<pair.length; i++) {
                                    Variable v = pair[i];
                                    String tableName = new String();
                                    if (v!=null && v.getParent()!=null) {
                                        tableName = v.getParent().getName();
                                    }
                                    if (!tableName.equals(leftTableAlias) && !tableName.equals(rightTableAlias)) {
                                        invalidTables.add(tableName);
                                    }
                                }
                            }
                            if (!invalidTables.isEmpty()) {
                                String message = "Encountered a join with an expression\n\n"
                                        + "expr='" + j.getExpr() + "'\n"
                                        + "with a table alias" + (invalidTables.size() > 1 ? "es=[" : "='" )
                                        + StringUtils.join(invalidTables, ", ") + (invalidTables.size() > 1 ? "]" : "'")
                                        + "\nthat is neither\n"
                                        + "the left table alias='" + leftTableAlias + "'\n"
                                        + " nor the right table alias='" + rightTableAlias + "'.\n"
                                        + "A join expression can only reference the left and right table aliases!";
                                ErrorDescriptor errorDescriptor = new ErrorDescriptor()
                                        .setErrorCode("domain.schema.resources.join.expression.invalid.group.reference")
                                        .addProperties(new ClientProperty[] {
                                                new ClientProperty("expression", j.getExpr()),
                                                new ClientProperty("resourcePath", t.getPath())
                                        })
                                        .setMessage(message);
                                for (String invalidTable: invalidTables) {
                                    errorDescriptor.addProperties(new ClientProperty[] {
                                            new ClientProperty("invalidGroup", invalidTable)
                                    });
                                }
                                errorList.add(new DomainValidateException(message).setErrorDescriptor(errorDescriptor));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Perform validation on a join element of a join
     * @param elementName -- the actual join element
     * @param isLeftElement -- flag to drive the form of the error messages, identifying left or right
     * @param tableMap -- the map of all <jdbcTable>/<jdbcQuery> data sets of the schema by id
     * @param tableRefMap -- the map of the table references provided in the <tableRefList>
     * @param dataIslandId -- the id of the joinTree, used for display in the error messages.
     * @param errorList -- a list storing the join errors found
     * @param joinListError -- error flag carried over from earlier checks of the current <join> element.
     * @return boolean joinListError
     */
    private boolean validateJoinElement(String elementName, boolean isLeftElement,
                                            Map<String, JdbcBaseDataSet> tableMap,
                                            Map<String, TableRef> tableRefMap,
                                            String dataIslandId,
                                            List<DomainValidateException> errorList, boolean joinListError) {
        // A null alias is accepted. Otherwise it must be the id of a JDBC data set and also a
        // valid tableRef alias of this join tree; each failed test adds its own error with the
        // left or right code, so one alias can yield two errors. The flag is only ever set, so
        // earlier errors of the same join carry through.
        String elementPosition = isLeftElement ? "'left'" : "'right'";
        String errorCode = isLeftElement ? "domain.schema.resources.join.left.invalid" : "domain.schema.resources.join.right.invalid";

        if (elementName!=null) {
            if (tableMap.get(elementName) == null) {
                errorList.add(new DomainValidateException("Data Island '" + dataIslandId + "' has a 'join' element"
                                + " with " + elementPosition + " tableAlias = '" + elementName + "'"
                                + " but there is no 'jdbcTable' or 'jdbcQuery' element with that 'id' in the schema")
                                .setErrorDescriptor(new ErrorDescriptor().setMessage("Join element uses " + elementPosition + " invalid resource that is not present in resources")
                                        .setErrorCode(errorCode)
                                        .addProperties(new ClientProperty[] {
                                                new ClientProperty("invalidValue", elementName),
                                                new ClientProperty("resourcePath", dataIslandId) })));
                joinListError = true;
            }
            if (tableRefMap.get(elementName) == null) {
                errorList.add(new DomainValidateException("Data Island '" + dataIslandId + "' has a 'join' element"
                                + " with " + elementPosition + " tableAlias = '" + elementName + "'"
                                + " but there is no 'tableRef' element with that 'tableAlias' in the 'tableRefList'")
                                .setErrorDescriptor(new ErrorDescriptor().setMessage("Join element uses " + elementPosition + " invalid resource that is not present in joinGroup references")
                                        .setErrorCode(errorCode)
                                        .addProperties(new ClientProperty[] {
                                                new ClientProperty("invalidValue", elementName),
                                                new ClientProperty("resourcePath", dataIslandId) })));
                joinListError = true;
            }
        }
        return joinListError;
    }

    /**
     * Groups top-level jdbcTable schema aliases by data source id, using an empty string for
     * tables without an alias, e.g. {ds1=[sales, ""]}. Aliases keep insertion order. The result is
     * never null but may be empty.
     */
    protected Map<String, Set<String>>  findSchemas(Schema schema) {

        Map<String, Set<String>>  ret = new HashMap<String, Set<String>> ();

        ResourceObject root = schema.getResourceObjectsHolder();
        if (root != null) {
            List list = root.getResources();
            if (list != null) {
                for (ResourceObject ro : ((List<ResourceObject>) list)) {
                    if (ro instanceof JdbcTableDataSet) {
                        JdbcTableDataSet tds = (JdbcTableDataSet) ro;
                        String dsid = tds.getDatasourceId();
                        String dbSchema = tds.getSchemaAlias() != null ? tds.getSchemaAlias() : "";

                        Set<String> dsSchemas = ret.get(dsid);
                        if (dsSchemas == null) {
                            dsSchemas = new LinkedHashSet<String>();
                            ret.put(dsid ,dsSchemas);
                        }
                        dsSchemas.add(dbSchema);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Builds one MetaData per data source entry. With schema aliases for it, or exactly one alias
     * set overall, metadata is read schema by schema into a fresh JDBC metadata whose table and
     * field ids get the schema as prefix, e.g. orders in sales becomes sales.orders. A data source
     * whose factory is not the base JDBC one then throws MetaDataDataSourceNotSupportedException.
     */
    protected Map<String, MetaData> buildMetaData(Map<String, Set<String>> allSchemas, Map datasources,
            boolean noJdbcTables) throws  DomainValidateException {

        Map<String, MetaData> ret = new HashMap<String, MetaData>();

        Map properties = new HashMap();
        if (datasources != null) {
            for (Iterator iter = datasources.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                String dsid = (String)entry.getKey();
                ResourceReference dsrr = (ResourceReference)entry.getValue();

                DataSource ds = getDataSource(dsrr);
                Set<String> schemas = allSchemas.get(dsid);
                if (schemas == null && allSchemas.size() == 1) {
                    schemas = allSchemas.values().iterator().next();
                }

                // One properties map is reused across data sources, so it is cleared for each of
                // them.
                properties.clear();

                // Virtual data sources are given the schemas in use before metadata is requested.
                if (schemas != null && ds instanceof VirtualReportDataSource) {
                    ((VirtualReportDataSource)ds).setSchemas(schemas);
                }

                if (schemas != null && !schemas.isEmpty()) {
                    MetaDataFactory metaDataFactory = getMetaDataFactoryFactory().getMetaDataFactory(ds.getClass());
                    if (!(metaDataFactory instanceof BaseJdbcMetaDataFactoryImpl)) {
                        throw new MetaDataDataSourceNotSupportedException("Datasource type is not supported.");
                    }
                    MetaDataImpl dsmd = new JdbcMetaDataImpl((BaseJdbcMetaDataFactoryImpl)metaDataFactory, ds);
                    MetaLevelImpl root = new MetaLevelImpl();
                    List<MetaLevel> rootTables = new ArrayList<MetaLevel>();
                    root.setSubLevels(rootTables);
                    dsmd.setRootLevel(root);

                    for (String schema : schemas) {
                        // The empty alias asks for the tables without a schema; any other alias
                        // limits the request to that schema.
                        if (schema.equals("")) {
                            properties.put("ALL_TABLES_IN_ONE_SCHEMA", true);
                        } else {
                            properties.put("SCHEMA", schema);
                        }
                        MetaData md = getMetaDataFactoryFactory().getMetaData(ds, properties);
                        // Database properties, such as those read for case sensitivity and join
                        // support, are merged from each per-schema metadata into the combined one.
                        dsmd.getProperties().putAll(md.getProperties());
                        if (md != null && md.getRootLevel() != null && md.getRootLevel().getSubLevels() != null) {
                            List tables = md.getRootLevel().getSubLevels();
                            for (Iterator t = tables.iterator(); t.hasNext(); ) {
                                MetaLevelImpl table = (MetaLevelImpl)t.next();
                                if (schema != null && !schema.isEmpty()) {
                                    table.setId(schema + "." + table.getId());
                                } else {
                                    table.setId(table.getId());
                                }
                                rootTables.add(table);
                                // Tables and fields are registered under their prefixed ids, so
                                // the schema.table lookups used by the table checks find them.
                                dsmd.addMetaEntityToMap(table);
                                if (table.getItems() != null ) {
                                    for (Iterator f = table.getItems().iterator(); f.hasNext(); ) {
                                        MetaItemImpl field = (MetaItemImpl)f.next();
                                        if (schema != null && !schema.isEmpty()) {
                                            field.setId(schema + "." + field.getId());
                                        } else {
                                            field.setId(field.getId());
                                        }
                                        dsmd.addMetaEntityToMap(field);
                                    }
                                }
                            }
                        }
                    }
                    ret.put(dsid, dsmd);
                }
                else {
                    final MetaDataFactory mdFactory = getMetaDataFactoryFactory().getMetaDataFactory(ds.getClass());
                    Properties props = mdFactory.getDatasourceProperties(ds);
                    // Without schema aliases: if the data source reports no DB_SCHEMAS property,
                    // plain metadata is read; if it does and no jdbcTable exists, only the
                    // database properties are kept over an empty table level; otherwise plain
                    // metadata is read.
                    if (props.getProperty("DB_SCHEMAS")==null) {
                        MetaData md = getMetaDataFactoryFactory().getMetaData(ds, properties);
                        ret.put(dsid, md);
                    } else if (noJdbcTables) {
                        // only the datasource properties are needed, with an empty table level
                        MetaDataImpl dsmd = new JdbcMetaDataImpl(
                                (BaseJdbcMetaDataFactoryImpl)getMetaDataFactoryFactory().getMetaDataFactory(ds.getClass()),
                                ds);
                        MetaData md = getMetaDataFactoryFactory().getMetaData(ds, properties);
                        dsmd.getProperties().putAll(md.getProperties());
                        MetaLevelImpl root = new MetaLevelImpl();
                        List<MetaLevel> rootTables = new ArrayList<MetaLevel>();
                        root.setSubLevels(rootTables);
                        dsmd.setRootLevel(root);
                        ret.put(dsid, dsmd);
                    } else {
                        MetaData md = getMetaDataFactoryFactory().getMetaData(ds, properties);
                        ret.put(dsid, md);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Builds a missing data source error whose localized message names the data source id and the
     * object referring to it.
     */
    protected MissingDatabaseEntity missingDatasource(Locale locale, String dsId, String referencingObjectId, Schema schema) {
        return new MissingDatabaseEntity(
                messages.getMessage("DATASOURCE_MISSING_FOR_RESOURCE", new Object[] {dsId, referencingObjectId}, locale),
                dsId, referencingObjectId, schema);
    }

    /**
     * Builds a missing table error carrying the data source id, table name and referring object
     * for the message and the caller.
     */
    protected MissingDatabaseEntity missingTable(Locale locale, String dsId, String tableName, String referencingObjectId, Schema schema) {
        return new MissingDatabaseEntity(
                messages.getMessage("TABLE_MISSING_FOR_RESOURCE", new Object[] {dsId, tableName, referencingObjectId}, locale),
                dsId, tableName, referencingObjectId, schema);
    }
    
    /**
     * Builds a missing column error naming the data source, table, column and the object path that
     * refers to it.
     */
    protected MissingDatabaseEntity missingField(Locale locale, String dsId, String tableName, String fieldName, String referencingObjectId, Schema schema) {
        return new MissingDatabaseEntity(
                messages.getMessage("FIELD_MISSING_FOR_RESOURCE", new Object[] {dsId, tableName, fieldName, referencingObjectId}, locale),
                dsId, tableName, fieldName, referencingObjectId, schema);
    }
    
    /**
     * Builds a missing resource error naming the missing id and the resource that refers to it.
     */
    protected MissingResourceException missingResource(Locale locale, String missingResourceId, String referencingResourceId) {
        return new MissingResourceException(
                messages.getMessage("RESOURCE_MISSING_FOR_RESOURCE", new Object[] {missingResourceId, referencingResourceId}, locale),
                missingResourceId, referencingResourceId);
    }
    
    /**
     * The localized message is filled with an empty argument, and the raw exception text follows
     * on a new line.
     */
    protected JdbcQueryException jdbcQueryError(Locale locale, String message, String dataSetId){
        return new JdbcQueryException(messages.getMessage("CANNOT_EXECUTE_DOMAIN_QUERY", new Object[] {""}, locale)
                                  + "\n" + message, dataSetId);
    }

    
    /**
     * Builds an improper join order error naming the joining data set, the alias not yet known and
     * the referenced data set.
     */
    protected ImproperJoinOrder improperResourceJoin(Locale locale, String parentResourceId, String missingResourceId, String referencingResourceId) {
        return new ImproperJoinOrder(
                messages.getMessage("IMPROPER_JOIN_ORDER", new Object[] {parentResourceId, missingResourceId, referencingResourceId}, locale),
                parentResourceId, missingResourceId, referencingResourceId);
    }

    /**
     * Builds an unsupported join type error; validateJoinType reads its data source id back to
     * avoid a second error for that data source.
     */
    protected UnsupportedJoinType unsupportedJoinType(Locale locale, String dsId, String joinType) {
        return new UnsupportedJoinType(
                messages.getMessage("JOIN_TYPE_NOT_SUPPORTED", new Object[] {dsId, joinType}, locale),
                dsId, joinType);
    }

    protected MissingDBSchema missingDBSchema(Locale locale, String dsId) {
        return new MissingDBSchema(messages.getMessage("MISSING_DB_SCHEMA", new Object[] {dsId}, locale), dsId);
    }

    /**
     * Joins the missing ids with a comma and a space, e.g. [a, b] gives a, b, for the localized
     * missing-field message.
     */
    protected MissingFieldException missingField(Locale locale, List<String> missingFieldIdList, String filterCondition, ExpressionLocation expressionLocation) {
        StringBuffer idMessage = new StringBuffer();
        int len = missingFieldIdList.size();
        for (int i =0; i < len; i++) {
            idMessage.append(missingFieldIdList.get(i)).append((i < len -1) ? ", " : "");
        }
        return new MissingFieldException(
                messages.getMessage("INVALID_FILTER_MISSING_FIELD",new Object[] {filterCondition, idMessage.toString()},
                locale),filterCondition, missingFieldIdList,expressionLocation);
    }

    /**
     * Rebuilds a missing-field error with the security-filter message, keeping the expression
     * text, ids and location of the original.
     */
    protected MissingFieldException missingFieldInSecurityFilter(MissingFieldException ex, Locale locale) {
        StringBuffer idMessage = new StringBuffer();
        int len = ex.getMissingObjectIdList().size();
        for (int i =0; i < len; i++) {
            idMessage.append(ex.getMissingObjectIdList().get(i)).append((i < len -1) ? ", " : "");
        }
        return new MissingFieldException(
                messages.getMessage("INVALID_SECURITY_FILTER_MISSING_FIELD",
                        new Object[] {ex.getExpressionString(), idMessage.toString()}, locale), 
                        ex.getExpressionString(), ex.getMissingObjectIdList(), ex.getExpressionLocation());
    }

    /**
     * Checks that each secured presentation group and item exists in the schema, and that each
     * resource grant names an existing data set whose filters parse and use only known fields.
     * Everything found is thrown together under the invalid security file message.
     */
    @Override
    public void validate(Schema schema, SecurityDefinition securityDefinition) throws DomainValidateException {
        Locale locale = LocaleContextHolder.getLocale();

        List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();

        PresentationObjects pos = schema.getPresentationObjectsHolder();
        List groupAccessGrants = securityDefinition.getItemGroupAccessGrants();
        if (groupAccessGrants != null) {
            Iterator iter = groupAccessGrants.iterator();
            while (iter.hasNext()) {
                ItemGroupAccessGrantList grantList = (ItemGroupAccessGrantList)iter.next();
                String itemGroupId = grantList.getItemGroupId();
                // An empty item group id is not reported, while the item ids of its grants are
                // still looked up.
                if ((pos.getPresentationObjectById(itemGroupId) == null)
                        && !"".equals(itemGroupId)) {
                    errorList.add(missingSecuredObject(locale, itemGroupId));
                }
                List accessGrants = grantList.getAccessGrants();
                if (accessGrants != null) {
                    Iterator accessGrantIterator = accessGrants.iterator();
                    while (accessGrantIterator.hasNext()) {
                        ItemGroupAccessGrant accessGrant = (ItemGroupAccessGrant)accessGrantIterator.next();
                        if (accessGrant.getItemAccessGrantList() != null) {
                            List itemAccessGrants = accessGrant.getItemAccessGrantList().getAccessGrants();
                            if (itemAccessGrants != null) {
                                Iterator itemAccessGrantIterator = itemAccessGrants.iterator();
                                while (itemAccessGrantIterator.hasNext()) {
                                    ItemAccessGrant itemAccessGrant = (ItemAccessGrant)itemAccessGrantIterator.next();
                                    String itemId = itemAccessGrant.getItemId();
                                    if (pos.getPresentationObjectById(itemId) == null) {
                                        errorList.add(missingSecuredObject(locale, itemId));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        ResourceObject ros = schema.getResourceObjectsHolder();
        List<ResourceAccessGrantList> resourceAccessGrants = securityDefinition.getResourceAccessGrants();
        if (resourceAccessGrants != null) {
            for (ResourceAccessGrantList grantList: resourceAccessGrants) {
                String resourceId = grantList.getResourceId();
                AbstractSemanticLayerDataSet dataSet = (AbstractSemanticLayerDataSet) ros.getResourceObjectById(resourceId);
                // A missing resource is reported and its grants are skipped.
                if (dataSet == null) {
                    errorList.add(missingSecuredResourceObject(locale, resourceId));
                } else {
                    List<ResourceAccessGrant> accessGrants = grantList.getAccessGrants();
                    if (accessGrants != null) {
                        for (ResourceAccessGrant accessGrant: accessGrants) {
                            Expression filter = null;
                            ExpressionLocation expressionLocation = new ExpressionLocation(getResourcePath(dataSet),
                                    ExpressionLocation.ExpressionType.SECURITY_FILTER);
                            try {
                                // Each grant's filter is parsed with the data set's evaluator; on
                                // a parse error, filter stays null and the field check is skipped
                                // for that grant.
                                filter = accessGrant.getParsedExpression(dataSet.getExpressionEvaluator());
                            } catch (Exception e) {
                                errorList.add(new ExpressionParsingException(e.getMessage(), accessGrant.getFilterExpression(), expressionLocation, e));
                            }
                            if (filter != null) {
                                validateExpressionFields(filter, dataSet.getFieldList(), expressionLocation, schema, errorList);
                            }
                        }
                    }
                }
            }
        }

        if (!errorList.isEmpty()) {
            throw new DomainValidateException(messages.getMessage("INVALID_SECURITY_FILE", null, locale), errorList);
        }
    }

    protected MissingSecuredObject missingSecuredObject(Locale locale, String objectId) {
        return new MissingSecuredObject(
                messages.getMessage("OBJECT_MISSING_FOR_SECURITY", new Object[] {objectId}, locale), objectId);
    }

    protected MissingSecuredObject missingSecuredResourceObject(Locale locale, String objectId) {
        return new MissingSecuredObject(
                messages.getMessage("RESOURCE_OBJECT_MISSING_FOR_SECURITY", new Object[] {objectId}, locale), objectId);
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

    public SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    public MetaDataFactoryFactory getMetaDataFactoryFactory() {
        return metaDataFactoryFactory;
    }

    public void setMetaDataFactoryFactory(MetaDataFactoryFactory metaDataFactoryFactory) {
        this.metaDataFactoryFactory = metaDataFactoryFactory;
    }

    @Override
    public DomainDependents getDomainDependents() {
        return domainDependents;
    }

    @Override
    public void setDomainDependents(DomainDependents domainDependents) {
        this.domainDependents = domainDependents;
    }

    protected void setSchemaElementNameNotSupportedSymbols(String schemaElementNameNotSupportedSymbols) {
        this.schemaElementNameNotSupportedSymbols = schemaElementNameNotSupportedSymbols;
    }

    /**
     * Recompiles the pattern at once, so validateName works after this setter even when init has
     * not run.
     */
    protected void setSchemaElementNameNotSupportedSymbolsRegexp(String schemaElementNameNotSupportedSymbolsRegexp) {
        this.schemaElementNameNotSupportedSymbolsRegexp = schemaElementNameNotSupportedSymbolsRegexp;
        nameNotSupportedSymbolsPattern = Pattern.compile(schemaElementNameNotSupportedSymbolsRegexp);
    }

    /**
     * Joins the non-blank identifiers with dots; all blank gives an empty string, and no
     * identifiers at all gives null.
     */
    private static String concatIdentifiersWithDot(final String... identifiers) {
        List<String> remainingIdentifiers = new ArrayList<String>();
        if (identifiers == null || identifiers.length == 0) {
            return null;
        }
        for (String i : identifiers) {
            if (StringUtils.isNotBlank(i)) {
                remainingIdentifiers.add(i);
            }
        }
        return String.join(".", remainingIdentifiers);
    }
}
