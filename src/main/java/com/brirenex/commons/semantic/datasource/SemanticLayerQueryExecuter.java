/*
 * Runs semantic layer queries for JasperReports. The dataset's query text is parsed against the
 * schema passed in the slSchema parameter and resolved to a data set with a filter, a row limit,
 * groups and sorts, and the result is wrapped as a report data source. The constructor audits the
 * run and copies supported parameter values into the schema's expression evaluator before
 * createDatasource is called. Columns that are field references are renamed to their referenced
 * field ids for grouping, sorting and reading values. close and cancelQuery close the data source
 * services opened by the latest createDatasource call.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.FieldReference;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.impl.DummyAuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.fill.JRFillParameter;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SemanticLayerQueryExecuter extends JRAbstractQueryExecuter {

  private static final Log log = LogFactory.getLog(SemanticLayerQueryExecuter.class);

  public static final String SEMANTIC_LAYER_SCHEMA = "slSchema";
  public static final String SEMANTIC_LAYER_FACTORY = "slFactory";

  private transient SemanticLayerFactory semanticLayerFactory;
  private SchemaImpl schema;
  private DataSourceResolver dsContext;
  private Map parameters;
  /**
   * Static and shared by every executer; it stays a dummy context until setAuditContext replaces
   * it.
   */
  private static AuditContext auditContext = new DummyAuditContext();

  public static void setAuditContext(AuditContext auditContext) {
    SemanticLayerQueryExecuter.auditContext = auditContext;
  }

  /**
   * Records the run under either the report or the ad hoc editing event. It adds the query text
   * and every parameter entry that has a key and is not system defined.
   */
  private void audit(final JRDataset dataset, final Map parameters) {
    auditContext.doInAuditContext(
            new String[]{AuditEventType.RUN_REPORT.toString(), AuditEventType.AD_HOC_EDITING.toString()},
            new AuditContext.AuditContextCallbackWithEvent() {
              public void execute(AuditEvent auditEvent) {
                if (parameters.containsKey("skipAudit")) {
                  Object p = ((JRValueParameter)parameters.get("skipAudit")).getValue();
                  // A null or false skipAudit value still lets the audit proceed; only true skips
                  // it.
                  if (p != null && (Boolean)p)
                    return;
                }

                auditContext.addPropertyToAuditEvent("domainQuery", dataset.getQuery().getText(), auditEvent);
                for (Object paramEntry : parameters.entrySet()) {
                  Map.Entry entry = (Map.Entry)paramEntry;
                  if (entry.getKey() != null && !((JRValueParameter)entry.getValue()).isSystemDefined()) {
                    auditContext.addPropertyToAuditEvent("reportParam", paramEntry, auditEvent);
                  }
                }
              }});
  }

  public SemanticLayerQueryExecuter(
    JasperReportsContext jasperReportsContext,
    JRDataset dataset, Map parameters) throws JRException
  {
    super(jasperReportsContext, dataset, parameters);
    // Auditing happens before the factory and schema are read, so the run is recorded even if
    // reading them fails.
    audit(dataset, parameters);
    this.parameters = parameters;
    this.semanticLayerFactory = (SemanticLayerFactory)getParameterValue(SEMANTIC_LAYER_FACTORY);
    this.schema = (SchemaImpl)getParameterValue(SEMANTIC_LAYER_SCHEMA);
    if (parameters != null) {
      // Fill parameters are unwrapped to their current values, and only values the evaluator
      // reports as supported are set; the rest are skipped silently.
      ExpressionEvaluator evaluator = schema.getEvaluator();
      for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iter.next();
        String varName = (String)entry.getKey();
        Object value = entry.getValue();
        if(value instanceof JRFillParameter){
           JRFillParameter jrFillParameter = (JRFillParameter)value;
           value = jrFillParameter.getValue();
        }
        if (evaluator.supportsParameterValue(value)) {
          evaluator.setParameter(varName, value);
        }
      }
    }
  }

  public boolean cancelQuery() throws JRException {
    if (dsContext != null) {
      dsContext.closeDataSourceServices();
    }
    // Returns false after closing any open data source services.
    return false;
  }

  public void close() {
    if (dsContext != null) {
      dsContext.closeDataSourceServices();
    }
  }

  public JRDataSource createDatasource() throws JRException {
    JRQuery q = dataset.getQuery();
    try {
      Query query = semanticLayerFactory.getQueryFromXML(q.getText(), schema);
      List<Item> queryFieldList = query.getPresentationObjects();
      AbstractSemanticLayerDataSet ds = schema.resolveDataSet(queryFieldList);
      if (query.getQueryFilterString() != null) {
        ds.setFilterString(schema.translateFilter(query.getQueryFilterString()));
      }
      // The configured limit replaces the data set's own only when it is positive and smaller. For
      // example, a limit of 1000 against 5000 gives 1000, while a limit of 0 leaves 5000 in place.
      int maxRows = semanticLayerFactory.getConfig().getMaxResultSetRows();
      if (maxRows > 0 && maxRows < ds.getMaxRows()) {
        ds.setMaxRows(maxRows);
      }
      // Report fields, groups and sorts name the query's items (full ids); resolving the
      // references names the columns by the fields the items refer to.
      final Map<String, String> fieldIds = new HashMap<String, String>();
      // Maps each reference column's name to the id it refers to, for example column "A" referring
      // to "t.a" gives "A" -> "t.a"; plain columns are not entered.
      for (ColumnInfo c : ds.getColumnInfoList()) {
        if (c instanceof FieldReference) {
          fieldIds.put(c.getName(), ((FieldReference) c).getReferenceId());
        }
      }
      // Groups, sorts and parameter values go on the resolved data set, whose columns carry the
      // referenced ids, so the names in the map above are needed to address them.
      final AbstractSemanticLayerDataSet resolvedDataSet = ds.resolveReferencesEntry();
      resolvedDataSet.setParameterValues(parameters);
      for (GroupDefinition g : query.getGroupList()) {
        // A group column that is not a reference keeps its own name.
        String groupColumn = fieldIds.containsKey(g.getColumnName()) ? fieldIds.get(g.getColumnName()) : g.getColumnName();
        resolvedDataSet.addGroup(groupColumn, g.isAscending());
      }
      // The sort list is checked for null, while the group list is iterated directly.
      if (query.getSortList() != null) {
        for (SortColumn s : query.getSortList()) {
          String sortColumn = fieldIds.containsKey(s.getColumnName()) ? fieldIds.get(s.getColumnName()) : s.getColumnName();
          resolvedDataSet.addSortOrder(sortColumn, s.isAscending());
        }
      }

      // Each call creates a new resolver context that replaces the previous one. The original and
      // resolved data sets share it, so closing it releases the services of both.
      dsContext = schema.newContext();
      ds.setDataSourceResolver(dsContext);
      resolvedDataSet.setDataSourceResolver(dsContext);
      return new DataratorJRDataSource(resolvedDataSet) {
        public Object getFieldValue(JRField field) throws JRException {
          // Fields without a mapping are read under their own name; mapped fields are read through
          // a temporary field carrying the referenced id and the original value class.
          String fieldId = fieldIds.get(field.getName());
          if (fieldId == null) {
            return super.getFieldValue(field);
          }
          JRDesignField column = new JRDesignField();
          column.setName(fieldId);
          column.setValueClassName(field.getValueClassName());
          return super.getFieldValue(column);
        }
      };
    } catch (Exception e) {
      // Any failure while building the source is rethrown wrapped in a JRException.
      throw new JRException(e);
    }
  }

  protected String getParameterReplacement(String parameterName) {
    // Returns null for every parameter name.
    return null;
  }
}
