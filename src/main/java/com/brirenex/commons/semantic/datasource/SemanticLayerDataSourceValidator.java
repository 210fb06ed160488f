/*
 * Checks a semantic layer data source during Spring binding. It records an error when the schema
 * is absent, then loads the schema through the injected factory by the data source's URI. It adds
 * one field error for each message that the schema's own validation returns. A load failure
 * becomes a field error carrying the exception message and is also logged. The factory has to be
 * set before validate runs.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.semantic.impl.SchemaImpl;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class SemanticLayerDataSourceValidator implements Validator {
  private static Logger log = LogManager.getLogger(SemanticLayerDataSourceValidator.class);

  private SemanticLayerFactory semanticLayerFactory;

  public void validate(Object o, Errors errors) {
    SemanticLayerDataSource ds = (SemanticLayerDataSource)o;
    // A missing schema is recorded without returning, so the URI lookup below still runs and can
    // add its own errors.
    if (ds.getSchema() == null) {
      errors.rejectValue(getPropPath("schema"), "semanticLayerDataSource.schema.required",
                         "semantic layer xml exception");
    }
    SchemaImpl schema = null;
    // Catching Throwable turns any failure in the lookup, errors included, into a field error
    // instead of letting it escape validation.
    try {
      schema = (SchemaImpl)semanticLayerFactory.getSchemaByURI(ds.getURIString());
    } catch (Throwable t) {
      errors.rejectValue(getPropPath("schema"), "semanticLayerDataSource.schema.exception",
                         new Object[] { t.getMessage() },
                         "semantic layer xml exception");
      log.error("Exception on semanticLayerFactory.getSchemaByURI", t);
    }
    if (schema != null) {
      List errList = schema.validate();
      // Each message becomes a separate rejection with the message as its argument; an empty list
      // adds nothing.
      for (Iterator ei = errList.iterator(); ei.hasNext(); ) {
        String e = (String)ei.next();
        errors.rejectValue(getPropPath("schema"), "semanticLayerDataSource.schema.validationError", new Object[] { e },
                           "semantic layer validation error: " + e);
      }
    }
  }

  public boolean supports(Class classz) {
    // Compares classes exactly, so subclasses of the data source are not reported as supported.
    return classz.equals(SemanticLayerDataSource.class);
  }

  /**
   * Builds error paths under the data source's prefix, for example "schema" gives
   * "semanticLayerDataSource.schema".
   */
  private String getPropPath(String propName) {
    return "semanticLayerDataSource." + propName;
  }

  public SemanticLayerFactory getSemanticLayerFactory() {
    return semanticLayerFactory;
  }

  public void setSemanticLayerFactory(SemanticLayerFactory slFactory) {
    this.semanticLayerFactory = slFactory;
  }
}
