package com.brirenex.commons.semantic.validate;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import java.util.Arrays;

/**
 * Requested and available data base schema name mismatch exception
 *
 */
public class SchemaNameMismatchException extends DomainValidateException {
    private final String[] expectedNames;
    private final String currentName;
    private final String currentSourceName;

    /**
     * Constructor of SchemaNameMismatchException
     *
     * @param currentName       specified domain Schema name on xml file
     * @param currentSourceName specified domain source schema on xml file
     * @param expectedNames     list of available data base schemas
     */
    public SchemaNameMismatchException(String currentName, String currentSourceName, String... expectedNames) {
        // The message comes from the descriptor. A null expectedNames prints "[]" while the getter
        // still returns null. For example, "A", "B" and {"x","y"} give "...Domain schema name:A,
        // source name:B, available data base schemas:[x, y]".
        super(new ErrorDescriptor()
                .setMessage("Domain schema and data base schema names mismatch. Domain schema name:" + currentName + ", source name:" + currentSourceName + ", available data base schemas:" + (expectedNames != null ? Arrays.asList(expectedNames).toString() : "[]"))
                .setErrorCode("domain.db.schema.name.mismatch"));
        this.expectedNames = expectedNames;
        this.currentName = currentName;
        this.currentSourceName = currentSourceName;
    }

    /**
     * @return available data base schemas
     */
    public String[] getExpectedNames() {
        return expectedNames;
    }

    /**
     * @return domain source schema on xml file
     */
    public String getCurrentSourceName() {
        return currentSourceName;
    }

    /**
     * @return specified domain Schema name on xml file
     */
    public String getCurrentName() {
        return currentName;
    }

}
