package com.brirenex.commons.semantic.validate;

import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.metaapi.MetaData;

import java.util.Map;

/**
 *  Interface for Domain validator
 *
 */
public interface DomainValidator {


    /**
     * The values of these codes equal their names.
     */
    public static final String INVALID_PRESENTATION_LAYER = "INVALID_PRESENTATION_LAYER";
    public static final String RESOURCE_MISSING_FOR_PO = "RESOURCE_MISSING_FOR_PO";

    public static final String INVALID_RESOURCE_LAYER = "INVALID_RESOURCE_LAYER";
    public static final String DATASOURCE_MISSING_FOR_RESOURCE = "DATASOURCE_MISSING_FOR_RESOURCE";
    public static final String TABLE_MISSING_FOR_RESOURCE = "TABLE_MISSING_FOR_RESOURCE";
    public static final String FIELD_MISSING_FOR_RESOURCE = "FIELD_MISSING_FOR_RESOURCE";
    public static final String MULTIPLE_DATA_ISLANDS_FOR_GROUP = "MULTIPLE_DATA_ISLANDS_FOR_GROUP";

    public static final String INVALID_SECURITY_FILE = "INVALID_SECURITY_FILE";
    public static final String INVALID_SECURITY_FILE_ERROR_CODE = "domain.security.schema.invalid"; // message properties must contain this message
    public static final String OBJECT_MISSING_FOR_SECURITY = "OBJECT_MISSING_FOR_SECURITY";
    public static final String RESOURCE_OBJECT_MISSING_FOR_SECURITY = "RESOURCE_OBJECT_MISSING_FOR_SECURITY";

    public static final String INVALID_DOMAIN_DATASOURCE = "INVALID_DOMAIN_DATASOURCE";
    public static final String RESOURCE_MISSING_FOR_RESOURCE = "RESOURCE_MISSING_FOR_RESOURCE";
    public static final String INVALID_SCHEMA = "INVALID_SCHEMA";
    public static final String IMPROPER_JOIN_ORDER = "IMPROPER_JOIN_ORDER";
    public static final String PO_ID_NOT_UNIQUE = "PO_ID_NOT_UNIQUE";
    public static final String RES_ID_NOT_UNIQUE = "RES_ID_NOT_UNIQUE";
    public static final String MISSING_DB_SCHEMA = "MISSING_DB_SCHEMA";
    public static final String CANNOT_EXECUTE_DOMAIN_QUERY = "CANNOT_EXECUTE_DOMAIN_QUERY";
    public static final String INVALID_FILTER_MISSING_FIELD = "INVALID_FILTER_MISSING_FIELD";
    public static final String INVALID_SECURITY_FILTER_MISSING_FIELD = "INVALID_SECURITY_FILTER_MISSING_FIELD";
    public static final String INVALID_FILTER = "INVALID_FILTER";
    public static final String INVALID_SECURITY_FILTER = "INVALID_SECURITY_FILTER";
    public static final String JOIN_TYPE_NOT_SUPPORTED = "JOIN_TYPE_NOT_SUPPORTED";

    /**
     * These three values are dotted message keys rather than their own names.
     */
    public static final String INVALID_NAME = "domain.schema.element.name.unsupported.character";
    public static final String INVALID_PRESENTATION_NAME = "domain.schema.presentation.name.unsupported.character";
    public static final String INVALID_SCHEMA_NAME = "domain.schema.name.unsupported.character";

    /**
     * Validate the datasource for the defined domain.
     * Checks:
     *      IDs match
     * 		Tables exist
     * 		Columns exist
     * 	    Data and field types match (checks COMPATIBILITY of the java classes for the REGISTERED datatypes)
     * @param dataSource
     */
    public void validate(SemanticLayerDataSource dataSource)
            throws DomainValidateException;

    /**
     * Validate the datasource for the defined domain.
     * @param checkTypes if true, validates data and field type
     * @param dataSource
     */
    public void validate(SemanticLayerDataSource dataSource, boolean checkTypes)
            throws DomainValidateException;

    /**
     * Simply checks the validity of the schema, does not contact a data source.
     * <br/>Specifically, makes sure:
     * <br/> id fields match
     * <br/> presentation objects match presentation layer
     * <br/> tables match table resources
     * <br/> fields match fields resources
     * @param schema
     * @param resourceURI vench resource URI for which expressions should be checked
     */
    public void validate(Schema schema, String resourceURI)
            throws DomainValidateException;

    /**
     * Simply checks the validity of the schema, does not contact a data source.
     * <br/>Specifically, makes sure:
     * <br/> id fields match
     * <br/> presentation objects match presentation layer
     * <br/> tables match table resources
     * <br/> fields match fields resources
     * @param schema
     * @param metaDataMap object IDs and their metadata
     */
    public void validate(Schema schema, Map<String, MetaData> metaDataMap)
            throws DomainValidateException;

    /**
     * Like the other overloads, a failed check is reported as DomainValidateException.
     */
    public void validate(Schema schema, SecurityDefinition securityDefinition)
            throws DomainValidateException;

    /**
     * Validate if resources reference correct fields within calculated fields and filters
     *
     * @param schema
     * @param calculatedFieldNamespaceUri    - resource uri which is used to check if references are valid
     */
    void validateDependencies(Schema schema, String calculatedFieldNamespaceUri) throws DomainValidateException;

	DomainDependents getDomainDependents();

    void setDomainDependents(DomainDependents domainDependents);

}
