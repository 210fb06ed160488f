/*
 * Checks the domain XML validator bean against the shop schema and security files read from test
 * resources. Each valid file passes, then a copy edited by string replacement is refused. The
 * tests also fix how a refusal is reported: schemas yield a series of errors, while security files
 * yield one error with a details property.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainXMLValidator;

import org.junit.jupiter.api.Test;

/** Schema and security XML checked against their XSDs. */
class DomainXMLValidatorTest {

    static final DomainXMLValidator VALIDATOR = WebContext.CTX.getBean("domainXMLValidator", DomainXMLValidator.class);

    @Test
    void schemaXmlIsCheckedAgainstItsXsd() throws Exception {
        String schema = WebContext.text("shop-schema.xml");
        assertDoesNotThrow(() -> VALIDATOR.validateSchema(schema));

        String itemWithoutId = schema.replace("<item id=\"name\"", "<item");
        DomainValidateException e = assertThrows(DomainValidateException.class, () -> VALIDATOR.validateSchema(itemWithoutId));
        assertEquals(1, e.getExceptionSeries().size());
        assertTrue(e.getExceptionSeries().get(0).getMessage().contains("Line:6"), e.getMessage());
        assertEquals("domain.schema.xml.validation.failure", e.getExceptionSeries().get(0).getErrorDescriptor().getErrorCode());
    }

    @Test
    void securityXmlIsCheckedAgainstItsXsd() throws Exception {
        String security = WebContext.text("shop-security.xml");
        assertDoesNotThrow(() -> VALIDATOR.validateSecurityFile(security));

        // Renaming the grants wrapper to rowGrants in both tags gives an element the XSD does not
        // know; the replaced text includes the newline and indent, so it depends on the file's
        // layout.
        String unknownElement = security.replace("<resourceAccessGrants>\n    <resourceAccessGrantList", "<rowGrants>\n    <resourceAccessGrantList")
                .replace("</resourceAccessGrantList>\n  </resourceAccessGrants>", "</resourceAccessGrantList>\n  </rowGrants>");
        DomainValidateException e = assertThrows(DomainValidateException.class, () -> VALIDATOR.validateSecurityFile(unknownElement));
        // Only the message's first line is fixed, since more lines may follow it.
        assertEquals("The security file is not valid", e.getMessage().split("\n")[0]);
        assertEquals("domain.security.schema.invalid", e.getErrorDescriptor().getErrorCode());
        // the details name what the XSD refused
        String details = e.getErrorDescriptor().getProperties().get(0).toString();
        assertTrue(details.startsWith("details=") && details.contains("rowGrants"), details);
    }
}
