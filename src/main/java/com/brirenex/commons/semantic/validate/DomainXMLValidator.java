package com.brirenex.commons.semantic.validate;

/**
 * Checks domain schema and security XML against their XSDs.
 */
public interface DomainXMLValidator {
    void validateSchema(String schemaXML) throws DomainValidateException;
    void validateSecurityFile(String secFileXML) throws DomainValidateException;
}
