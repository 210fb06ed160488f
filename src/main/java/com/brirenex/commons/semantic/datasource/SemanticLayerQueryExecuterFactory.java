/*
 * Connects the semantic layer query executer to JasperReports. Each call creates a new executer
 * for the given dataset and parameters. It declares the two built-in parameters, the layer factory
 * and the schema, that the executer reads, and it accepts every parameter class.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.datarator.jr.WrappedJRQueryExecuterFactory;
import com.brirenex.commons.semantic.Schema;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.AbstractQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

public class SemanticLayerQueryExecuterFactory extends AbstractQueryExecuterFactory implements WrappedJRQueryExecuterFactory {
  /**
   * Alternating name and class pairs: "slFactory" with SemanticLayerFactory and "slSchema" with
   * Schema.
   */
  private static Object[] paramList = new Object[] {
    SemanticLayerQueryExecuter.SEMANTIC_LAYER_FACTORY, SemanticLayerFactory.class,
    SemanticLayerQueryExecuter.SEMANTIC_LAYER_SCHEMA, Schema.class
  };

  public JRQueryExecuter createQueryExecuter (JasperReportsContext jasperReportsContext, JRDataset dataset, Map parameters) throws JRException {
    return new SemanticLayerQueryExecuter(jasperReportsContext, dataset, parameters);
  }

  public Object[] getBuiltinParameters() {
    return paramList;
  }

  public boolean supportsQueryParameterType(String className) {
    // Returns true for every class name, so no parameter type is refused.
    return true;
  }
}
