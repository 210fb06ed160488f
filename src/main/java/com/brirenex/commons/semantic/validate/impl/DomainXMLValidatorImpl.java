/*
 * Validates domain schema XML and security-file XML against XSDs loaded from the classpath,
 * turning every failure into a DomainValidateException. Both public entry points load their XSD
 * with loadResource and pass it, with the document, to validateXML. validateXML compiles the
 * schema, parses the document through a namespace-aware SAX reader and gathers errors through
 * VErrorHandler into a list it shares with that handler. validateSchema first blanks
 * profile-attribute placeholders; validateSecurityFile wraps any failure in a localized exception
 * carrying an English ErrorDescriptor. The XSD paths, the resolver and the message source must be
 * set before either entry point runs.
 */
package com.brirenex.commons.semantic.validate.impl;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainXMLValidator;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class DomainXMLValidatorImpl implements DomainXMLValidator
{
	private static final Log log = LogFactory.getLog(DomainXMLValidatorImpl.class);
	/**
	 * Keys looked up in the MessageSource, except DOMAIN_SCHEMA_XML_VALIDATION_FAILURE, which is
	 * the error code set on each per-error descriptor.
	 */
	public static final String CSLD_VALIDATION_FAILED = "CSLD_VALIDATION_FAILED";
    public static final String CSLD_INVALID_XSD = "CSLD_INVALID_XSD";
	public static final String CSLD_INVALID_XML = "CSLD_INVALID_XML";
    public static final String CSLD_RESOURCE_NOT_FOUND = "CSLD_RESOURCE_NOT_FOUND";
    public static final String DOMAIN_SCHEMA_XML_VALIDATION_FAILURE = "domain.schema.xml.validation.failure";
	
	private String schemaXsdPath;
	private String securityXsdPath;
	private ProfileAttributesResolver profileAttributesResolver;
	
	@Autowired
	@Qualifier("messageSource")
	private MessageSource messages;

	public void validateSchema(String schemaXML) throws DomainValidateException {
		// Only text whose first non-blank character is '<' is validated; any other input returns
		// without a check.
		if (schemaXML.trim().startsWith("<")) {
			// substitute profile attributes with empty values, so that
			//  attribute placeholders are gone before XML validation.
            String substitutedSchemaXML = profileAttributesResolver.merge(schemaXML, "", SemanticLayerDataSourceService.profileAttributeXMLEscapeStrategy);
			validateXML(substitutedSchemaXML, loadResource(schemaXsdPath));
		}
	}

	public void validateSecurityFile(String secFileXML) throws DomainValidateException {
		try {
			validateXML(secFileXML, loadResource(securityXsdPath));
		}
		catch (DomainValidateException e){
			// The original failure becomes a one-entry series under the localized
			// INVALID_SECURITY_FILE message, while the descriptor below uses the English text of
			// the same key.
			List<DomainValidateException> error = new ArrayList<DomainValidateException>(1);
			error.add(e);
			DomainValidateException domainValidateException = new DomainValidateException(messages.getMessage("INVALID_SECURITY_FILE",null, LocaleContextHolder.getLocale()), error);

			String messageEng = messages.getMessage("INVALID_SECURITY_FILE", null , Locale.ENGLISH);

			Exception firstException = null;
			// If e carries a non-empty series, as validateXML builds from collected errors, its
			// first entry supplies the details; otherwise e itself does.
			if (e.getExceptionSeries()!= null && !e.getExceptionSeries().isEmpty()) {
				firstException = (Exception) e.getExceptionSeries().get(0);
			}else{
				firstException = e;
			}
			ErrorDescriptor errorDescriptor = new ErrorDescriptor()
					.setErrorCode("domain.security.schema.invalid")
					.setMessage(messageEng)
					.addProperties(new ClientProperty("details", firstException.getMessage()));
			// Line and column are added only when the chosen exception's cause is a
			// SAXParseException; series entries are built from a message alone, and their position
			// is already in that message text.
			if (firstException.getCause()!= null && firstException.getCause() instanceof SAXParseException){
				errorDescriptor.addProperties(new ClientProperty("lineNumber", String.valueOf(((SAXParseException)firstException.getCause()).getLineNumber())));
				errorDescriptor.addProperties(new ClientProperty("columnNumber", String.valueOf(((SAXParseException)firstException.getCause()).getColumnNumber())));
			}
			domainValidateException.setErrorDescriptor(errorDescriptor);
			throw domainValidateException;
		}
	}


    /**
     * Class.getResourceAsStream resolves a path without a leading '/' relative to this class's
     * package. The stream is decoded with the platform default charset, and the caller must close
     * the returned reader, as validateXML does.
     */
    protected Reader loadResource(String path) throws DomainValidateException
    {
        Locale locale = LocaleContextHolder.getLocale();
        InputStream is = getClass().getResourceAsStream(path);
        if (is == null) {
        	throw new DomainValidateException(messages.getMessage(CSLD_RESOURCE_NOT_FOUND, new Object[] {path},
                    locale));
		}
        return new InputStreamReader(is);
    }

    protected void validateXML(String xml, Reader xsd) throws DomainValidateException
    {
        Locale locale = LocaleContextHolder.getLocale();
		// Each call builds a fresh factory, schema and validator, so nothing is carried over
		// between validations.
		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        try {
            // This feature makes the parser reject any DOCTYPE; an implementation that does not
            // recognize it throws, which is only logged, so validation still goes on.
            sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true );
        } catch (Exception e) {
            log.debug("feature is not supported : \"http://apache.org/xml/features/disallow-doctype-decl\"" );
        }



		Schema schema;
		try {
			schema = sf.newSchema(new StreamSource(xsd));
		} catch (SAXException ex) {
			String msg = messages.getMessage(CSLD_INVALID_XSD, null, locale) + " : " + ex.getMessage();
			throw new DomainValidateException(msg, ex);
		} finally {
			try {
				xsd.close();
			} catch (IOException e) {
				log.debug("could not close XSD reader", e);
			}
		}

		Validator v = schema.newValidator();
        try {
            v.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true );
        } catch (Exception e) {
            log.debug("feature is not supported : \"http://apache.org/xml/features/disallow-doctype-decl\"" );
        }


        // Errors reported to the handler are recorded rather than thrown, so one validate call can
        // collect several.
        List errors = new ArrayList();
		v.setErrorHandler(new VErrorHandler(errors));
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness lets element names be matched against the XSD's target
			// namespace.
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The reader, not the validator, parses the in-memory XML string, so the DOCTYPE
			// restriction is set on it as well.
			SAXSource saxSource = new SAXSource(xmlReader, new InputSource(new StringReader(xml)));
			v.validate(saxSource);
        } catch (Exception ex) {
            String msg = messages.getMessage(CSLD_INVALID_XML, null, locale) + " : " + ex.getMessage();
            log.error(msg, ex);
            throw new DomainValidateException(msg, ex);
        }
        // An empty list means the document passed. Otherwise each recorded message becomes its own
        // exception with a descriptor, and all are thrown together under CSLD_VALIDATION_FAILED.
        if(!errors.isEmpty()){
            List errorSeries = new ArrayList(errors.size());
            for(Iterator iter = errors.iterator(); iter.hasNext();){
                String error = (String) iter.next();
                errorSeries.add(
                        new DomainValidateException(error).setErrorDescriptor(
                                new ErrorDescriptor().setErrorCode(DOMAIN_SCHEMA_XML_VALIDATION_FAILURE)
                        .setMessage(error))
                );
            }
            throw new DomainValidateException(messages.getMessage(CSLD_VALIDATION_FAILED, null, locale), errorSeries);
        }
    }


	public String getSchemaXsdPath() {
		return schemaXsdPath;
	}

	public void setSchemaXsdPath(String xsdPath) {
		this.schemaXsdPath = xsdPath;
	}

    /**
     * Appends each error and fatal error as a string to the list given at construction, never
     * throwing, and ignores warnings.
     */
    static class VErrorHandler implements ErrorHandler
    {
        private List errors;

        public VErrorHandler(List errors)
        {
            this.errors = errors;
        }       

        private void processError(SAXParseException e)
                throws SAXException
        {
            String msg = new StringBuilder().append(e.getMessage()).append('\n')
                .append("Line:").append(e.getLineNumber()).append(", Col:").append(e.getColumnNumber()).toString();
            errors.add(msg);
            log.debug(e.getMessage());
        }

        public void fatalError(SAXParseException e) throws SAXException
        {
            processError(e);
        }

        public void error(SAXParseException e) throws SAXException
        {
            processError(e);
        }

        public void warning(SAXParseException e) throws SAXException
        {
        }
    }

	public ProfileAttributesResolver getProfileAttributesResolver() {
		return profileAttributesResolver;
	}

	public void setProfileAttributesResolver(
			ProfileAttributesResolver profileAttributesResolver) {
		this.profileAttributesResolver = profileAttributesResolver;
	}

	public MessageSource getMessages() {
		return messages;
	}

	public void setMessages(MessageSource messages) {
		this.messages = messages;
	}


	public String getSecurityXsdPath() {
		return securityXsdPath;
	}

	public void setSecurityXsdPath(String securityXsdPath) {
		this.securityXsdPath = securityXsdPath;
	}


}
