package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.AbstractGenericDataSet;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataSetExpressionEvaluator;
import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.datarator.JoinOptions;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.MetaHolder;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.DataSetResource;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaResourceResolver;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.semantic.graphutil.Edge;
import com.brirenex.commons.semantic.graphutil.Graph;
import com.brirenex.commons.semantic.graphutil.GraphOperations;
import com.brirenex.commons.semantic.graphutil.Node;
import com.brirenex.commons.semantic.graphutil.Path;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.semantic.util.ExpressionUtils;
import com.brirenex.commons.semantic.util.SemanticLayerExpressionsUtility;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.engine.jasperreports.util.UserProfileBuiltInParameterProvider;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sf.jasperreports.engine.JRValueParameter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base for semantic-layer data sets: it holds the datasource id, resolver links, join
 * configuration state and parameter maps, and subclasses supply getDataSetType, which
 * resolveReferences uses to create fresh data sets of the same kind.
 */
public abstract class AbstractSemanticLayerDataSet extends AbstractGenericDataSet implements GenericDataSet, DataSetResource {

    private static final Log log = LogFactory.getLog(AbstractSemanticLayerDataSet.class);
    private String datasourceId;
    private String id;
    /**
     * Marked transient, so Java serialization skips it; getResourceResolver prefers the joining
     * data set's resolver over this field, while getSchemaVersion and resolveKeyFieldForJoin read
     * this field directly.
     */
    private transient SchemaResourceResolver resolver;
    /**
     * Filled lazily by getDataSourceResolver from the joining data set or from the resource
     * resolver's default, and then kept for later calls.
     */
    private DataSourceResolver dataSourceResolver;
    private ResourceObject parent;
    private DataSetExpressionEvaluator expressionEvaluator;
    /**
     * Join expression of the top data set chosen by resolveReferences, captured before that top is
     * turned into a root without join info; reconstructJoinReference uses it as the join
     * expression for this data set.
     */
    private Expression originalJoinInfoExpression = null;
    private GraphOperations graphOperations;
    private DataStrategyControl dataStrategyControl;
    /**
     * Insertion-ordered map of parameter name to Java type; setParameterTypes replaces the whole
     * map reference rather than merging into it.
     */
    private Map<String, Class<?>> parameterTypes = new LinkedHashMap<String, Class<?>>();
    /**
     * Cached schema version; null means either not looked up yet or no resolver was available, so
     * getSchemaVersion tries again on the next call.
     */
    private BigDecimal schemaVersion = null;
    /**
     * Lowest schema version at which useAdvancedJoins2 looks for a data island; compareTo is used,
     * so 1.2 and 1.20 count as equal.
     */
    private static BigDecimal version1dot2 = new BigDecimal("1.2");
    /**
     * Aliases of the data island (tableRef list) that contains this data set; filled at most once
     * by datasetInAdvancedJoins2dataIsland.
     */
    protected Set<String> advancedJoin2dataIslandTables = null;
    /**
     * True once the island lookup has run, whether or not an island was found, so later calls
     * answer from the cached fields without walking the schema again.
     */
    protected boolean isSetAdvancedJoin2dataIslandTables = false;    //sanity check.  we may have a null list for advanced2join dataIsland list.
    /**
     * True only when the island lookup found a tableRef list containing the alias; when false,
     * advancedJoin2dataIslandTables may still be null.
     */
    protected boolean hasAdvancedJoin2dataIslandTables = false;
    /**
     * Names of the parameters whose values become part of the cache key in
     * getCacheParameterValues; the set is static and therefore shared by every instance.
     */
    protected static Set<String> includedParams = new HashSet<String>();
    static {
        includedParams.add("datasourceURI");
        includedParams.add("REPORT_MAX_COUNT");
        // Including the logged-in user's parameter means that two users running the same query get
        // different cache keys.
        includedParams.add(UserProfileBuiltInParameterProvider.Parameter.LOGGED_IN_USER.getName());
    }

    @EasyXML.Order(2)
    @EasyXML.MapToAttribute
    public String getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(String id) {
        this.datasourceId = id;
    }

    /**
     * Walks up the joining chain, so a JoinedDataSetReference built by
     * setJoinedDataSetListFromComplexJoins gets its parent's resolver even though its own field
     * was never set.
     */
    public SchemaResourceResolver getResourceResolver() {
        if (getJoiningDataSet() != null) {
            return ((AbstractSemanticLayerDataSet) getJoiningDataSet()).getResourceResolver();
        }
        return resolver;
    }

    public void setResourceResolver(SchemaResourceResolver r) {
        resolver = r;
    }

    /**
     * The service comes from getDataSourceResolver, which may fall back to the joining data set's
     * resolver or the schema resolver's default before looking up this datasource id.
     */
    protected ReportDataSourceService getDataSourceService() {
        return getDataSourceResolver().getDataSourceService(getDatasourceId());
    }

    public void setId(String id) {
        this.id = id;
    }

    @EasyXML.Order(1)
    @EasyXML.MapToAttribute
    public String getId() {
        return id;
    }


    /**
     * Decides whether AdvancedJoins2 is used for this dataset: the schema version
     * must be at least 1.2 and this dataset must belong to a data island declared
     * by a tableRef list in the loaded Domain Schema.
     *
     * @return
     */
    public boolean useAdvancedJoins2() {

        // This local shadows the field of the same name; getSchemaVersion is the method that
        // caches the value into the field.
        BigDecimal schemaVersion = getSchemaVersion();
        boolean retVal = false;

        // A missing version means no resolver was reachable through the field, and advanced joins
        // are then never used.
        if (schemaVersion == null) {

            log.debug("!!!! Could NOT get schemaVersion from domain schema.xml, so useAdvancedJoins2 will be set to FALSE.");
            retVal = false;

        } else if (schemaVersion.compareTo(version1dot2) >= 0) {
            retVal = thisDatasetInAdvancedJoins2dataIsland();
        }

        log.debug("\n\n                   ---  useAdvancedJoins2 for '" + getAlias() + "' returns " + retVal + "\n\n");

        return retVal;
    }

    /**
     * Uses this data set's own alias as the table alias to look for in the schema's tableRef
     * lists.
     */
    protected boolean thisDatasetInAdvancedJoins2dataIsland() {
        return datasetInAdvancedJoins2dataIsland(getAlias());
    }

    /**
     * datasetInAdvancedJoins2dataIsland
     *
     * Walks the schema resources once to find the data island (tableRef list) that
     * contains the given alias and caches the result.
     *
     * @return
     */
    protected boolean datasetInAdvancedJoins2dataIsland(String dataSetAlias) {

        // The cached set is whichever island was found on the first walk, so later calls,
        // including calls with a different alias, are answered from that same set or return false.
        if (isSetAdvancedJoin2dataIslandTables) {

            if (hasAdvancedJoin2dataIslandTables) {
                return advancedJoin2dataIslandTables.contains(dataSetAlias);
            } else {
                return false;
            }
        }

        // The schema is needed to walk its resources; a resolver that has no schema raises
        // IllegalArgumentException instead of returning false.
        Schema schema = getResourceResolver().getSchema();

        if (schema == null) {
            throw new IllegalArgumentException("ERROR !  NULL Schema in dataSourceResolver !  needed to obtain Schema version.");
        }

        //Walk <schema><resources> looking for jdbcTable and jdbcQuery DS.
        List resourceList = schema.getResourceObjectsHolder().getResources();
        // Only JdbcBaseDataSet resources with a tableRef list are inspected; for example,
        // resources with tableRefs [orders, customers] and [products] and alias customers give the
        // set {orders, customers} and true.
        for (Object o : resourceList) {

            if (o instanceof JdbcBaseDataSet) {

                JdbcBaseDataSet jdbcDS = (JdbcBaseDataSet) o;
                List<TableRef> tableRefList = jdbcDS.getTableRefList();

                if (tableRefList != null) {
                    for (TableRef tableRef : tableRefList) {

                        String tableAlias = tableRef.getTableAlias();

                        // The null check keeps the first matching tableRef list: once a set
                        // exists, later lists that also contain the alias cannot replace it.
                        if (tableAlias.equals(dataSetAlias) && advancedJoin2dataIslandTables == null) {
                            advancedJoin2dataIslandTables = new HashSet();
                            for (TableRef t : tableRefList) {
                                String al = t.getTableAlias();
                                advancedJoin2dataIslandTables.add(al);
                            }
                            hasAdvancedJoin2dataIslandTables = true;
                            break;  //break out of 'for() tableRef loop
                        }

                        // Once the island is recorded, this break and the outer one below stop
                        // both loops, so the rest of the schema is not scanned.
                        if (hasAdvancedJoin2dataIslandTables) {
                            break; //break out of 'for() tableRef loop
                        }
                    }
                }
            }

            if (hasAdvancedJoin2dataIslandTables) {
                break; //break out of 'for() ds loop
            }
        }

        // The lookup is marked done even when nothing matched, so later calls return false at once
        // instead of walking the schema again.
        isSetAdvancedJoin2dataIslandTables = true;

        if (hasAdvancedJoin2dataIslandTables && advancedJoin2dataIslandTables.contains(dataSetAlias)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Simple joins are used when no <join>s have been declared for this dataset.
     *
     * @return
     */
    public boolean useSimpleJoins() {
        // Simple joins apply when the declared join list is null or empty; one <join> element is
        // enough to return false.
        boolean retVal = true;

        List<Join> joinList = this.getJoinList();

        if (joinList != null && joinList.size() > 0) {
            retVal = false;
        }

        log.debug("\n\n                   ---  useSimpleJoins for '" + getAlias() + "' returns " + retVal + "\n\n");

        return retVal;
    }

    /**
     * Lookup order is: own column with this id, this data set by alias, a joined data set by
     * alias, the parent chain, then the schema resolver; the first non-null result wins.
     */
    public ResourceObject getResourceObjectById(String id) {
        ResourceObject r = (ResourceObject) getColumnInfo(id);
        if (r == null) {
            // check to see if it is this dataSet
            if (id.equals(getAlias())) {
                r = this;
            } else // if not maybe it is a joined data set
            {
                r = (ResourceObject) getJoinedDataSet(id);
            }
        }
        if (r == null && getParent() != null) {
            r = getParent().getResourceObjectById(id);
        }
        if (r == null && getResourceResolver() != null) {
            r = getResourceResolver().getResourceObjectById(id);
        }
        return r;
    }

    /**
     * Tries the whole id first; otherwise splits at the first dot only, so "orders.amount"
     * resolves "orders" and asks it for "amount", and "a.b.c" asks "a" for "b.c".
     */
    protected ResourceObject lookupResource(String id) {
        ResourceObject res = getResourceObjectById(id);
        if (res != null) {
            return res;
        }
        // An id without a dot that the full lookup missed cannot be split, so null is returned.
        int dot = id.indexOf('.');
        if (dot == -1) {
            return null;
        }

        String firstPart = id.substring(0, dot);
        String secondPart = id.substring(dot + 1);
        res = getResourceObjectById(firstPart);
        if (res == null) {
            return null;
        }

        return res.getResourceObjectById(secondPart);
    }

    /**
     * The columns act as this data set's child resources for the semantic layer.
     */
    public List getResources() {
        return getColumnInfoList();
    }

    /**
     * The parent is the generic parent element set on the metadata holder, cast to a resource
     * object; setParent below does not store it.
     */
    public ResourceObject getParent() {
        return (ResourceObject) this.getParentElement();
    }

    /**
     * Only the resolver is taken from the parent: a SchemaResourceResolver becomes the resolver
     * itself, another semantic data set passes on its own resolver, and any other parent type
     * leaves the resolver unchanged.
     */
    public void setParent(ResourceObject parent) {
        if (parent instanceof SchemaResourceResolver) {
            this.setResourceResolver((SchemaResourceResolver) parent);
        } else if (parent instanceof AbstractSemanticLayerDataSet) {
            setResourceResolver(((AbstractSemanticLayerDataSet) parent).getResourceResolver());
        }
    }

    /**
     * Routes the generic metadata parent through setParent; a parent that is not a ResourceObject
     * makes the cast throw ClassCastException.
     */
    public void setParentElement(MetaHolder<?> parent) {
        setParent((ResourceObject) parent);
    }

    // /////////////////////// DATASET METHODS

    @EasyXML.MapTo(EasyXML.Mapping.WrappedElement)
    public GenericDataSet getSource() {
        // The source is cast to the semantic base class, so a source of another GenericDataSet
        // type makes this throw ClassCastException.
        AbstractSemanticLayerDataSet source = (AbstractSemanticLayerDataSet) super.getSource();
        if (source == null) {
            return source;
        }
        // A DataSetReference source with no fields of its own gets one field reference per field
        // of this data set, under the same name on both sides.
        if (source instanceof DataSetReference && source.getFieldList().isEmpty()) {
            DataSetReference sourceRef = (DataSetReference) source;
            // need to initialize default field references
            for (ColumnInfo c : getFieldList()) {
                sourceRef.addFieldReference(c.getName(), c.getName(), true);
            }
        }
        // Each call resolves the source again with this data set's datasource resolver and applies
        // join augmentation, so the returned object is the resolved tree and not the stored
        // source.
        source.setDataSourceResolver(this.getDataSourceResolver());
        source = source.resolveReferences();
        source.applyJoinAugmentation();
        return source;
    }

    public void setSource(GenericDataSet sourceDataSet) {
        super.setSource(sourceDataSet);
    }

    @EasyXML.Order(1)
    @EasyXML.MapToElement
    public List<ColumnInfo> getFieldList() {
        return getColumnInfoList();
    }

    public void setFieldList(List fieldList) {
        setColumnInfoList(fieldList);
    }

    /**
     * path -relative id from the top level schema.
     */
    public String getPath() {
        // A data set with no joining data set or no parent is top level and its path is just its
        // id; otherwise the parent's path is prefixed, giving for example "sales.orders".
        if (getJoiningDataSet() == null || getParent() == null) {
            return getId();
        } else {
            return getParent().getPath() + "." + getId();
        }
    }

    /**
     * Returns the filter on the dataset and the dynamic row level security
     * filter
     */
    public Expression getFilter(Map<String, ResourceAccessGrantList> resourceGrants) {
        // Combines the base filter and the row-level security filter: either one alone is returned
        // as is, both become and(security, base), and neither gives null.
        Expression filterWithSecurity = null;
        Expression baseFilter = super.getFilter();
        Expression rowLevelSecurityFilter = getRowLevelSecurityFilter(resourceGrants);
        if (baseFilter == null) {
            filterWithSecurity = rowLevelSecurityFilter;
        } else if (rowLevelSecurityFilter == null) {
            filterWithSecurity = baseFilter;
        } else {
            filterWithSecurity = getExpressionEvaluator().getOperator("and", new Expression[]{rowLevelSecurityFilter, baseFilter});
        }

        log.debug("Final Filter expression : " + filterWithSecurity);

        return filterWithSecurity;
    }

    public void setFilter(Expression filter) {
        super.setFilter(filter);
    }

    public void setFilterString(String filter) {
        super.setFilterString(filter);
    }

    public void clearFilter() {
        super.clearFilter();
    }

    /**
     * ANDs all ordinary grants and ORs the grants flagged for OR, then ANDs the OR group onto the
     * rest; for grants g1 (and), g2 (or) and g3 (or) the result is (g1 and (g2 or g3)).
     */
    protected Expression getRowLevelSecurityFilter(Map<String, ResourceAccessGrantList> resourceGrants) {
        log.debug("AbstractSemanticLayerDataSet getRowLevelSecurityFilter");
        log.debug("AbsSLDS path: " + getPath());
        // combine the access grants of this resource into one compound filter
        Expression result = null;
        Expression andResult = null;
        Expression orResult = null;
        boolean setParens = false;
        // No grants, an empty grant map or a data set without a path means no security filter
        // applies.
        if (resourceGrants == null || resourceGrants.isEmpty() || getPath() == null) {
            return null;
        } else {
            // The set only ever holds this data set's own id, so only grants keyed by that id are
            // used.
            Set<String> uniqueResourceIds = new HashSet<String>();
            uniqueResourceIds.add(getId());
            int numberOfOrs = 0;
            int numberOfAnds = 0;
            for (Iterator rIt = uniqueResourceIds.iterator(); rIt.hasNext();) {
                String resourceId = (String) rIt.next();
                log.debug("Checking grant for resource: " + resourceId);
                ResourceAccessGrantList grantList = resourceGrants.get(resourceId);
                if (grantList == null) {
                    log.debug("No grants for " + resourceId);
                } else {
                    for (Iterator it2 = grantList.getAccessGrants().iterator(); it2.hasNext();) {
                        ResourceAccessGrant grant = (ResourceAccessGrant) it2.next();
                        Expression expr = grant.getParsedExpression(getExpressionEvaluator());
                        // Grants that yield no parsed expression are skipped and are not counted
                        // toward the parenthesis decisions below.
                        if (expr == null) {
                            continue;
                        }
                        log.debug("Adding row level security: " + expr);
                        if (grant.isOrMultipleExpressions()) {
                            orResult = addExpression(orResult, "or", expr);
                            numberOfOrs++;
                        } else {
                            andResult = addExpression(andResult, "and", expr);
                            numberOfAnds++;
                        }
                    }
                }
            }
            result = andResult;
            if (numberOfOrs > 0) {
                // The OR group is parenthesized only when it has at least two members, so that it
                // binds correctly once it is ANDed with other grants.
                if (numberOfOrs > 1) {
                    ((Operator) orResult).setParen(true);
                }
                // With no AND grants, addExpression returns the OR group itself, so the result is
                // not wrapped in a one-operand AND.
                result = addExpression(result, "and", orResult);
            }
            // The whole result is parenthesized when more than one grant went into it, so a base
            // filter ANDed onto it in getFilter cannot change its grouping; a single grant stays
            // unwrapped.
            if (numberOfAnds + numberOfOrs > 1) {
                ((Operator) result).setParen(true);
            }
        }

        log.debug("getRowLevelFilterSecurity: " + result);
        return result;
    }

    /**
     * Combines two expressions with the given operator, or returns the
     * additional expression when there is no original one.
     */
    private Expression addExpression(Expression originalExpr, String newOpType, Expression additionalExpr) {
        // The first expression is returned unchanged, so a chain such as a, b, c builds ((a and b)
        // and c) without an empty operator at its start.
        if (originalExpr != null) {
            return getExpressionEvaluator().getOperator(newOpType, new Expression[]{originalExpr, additionalExpr});
        } else {
            return additionalExpr;
        }
    }

    /**
     * Expression walker that collects the full names of the parents of variables and substitution
     * variables, that is, the data set aliases an expression refers to; variables with no parent
     * add nothing.
     */
    public static class DataSetReferenceFinder extends ExpressionWalker {

        /**
         * Results accumulate across walks on the same instance, which is why
         * getUsedDataSetsForQuery creates a new finder for each expression.
         */
        Set<String> result = new HashSet<String>();

        public Set<String> getReferences(Expression expr) {
            this.walk(expr);
            return result;
        }

        @Override
        public void substitution(SubstitutionVariable var) {
            log.debug("SubstitutionVariable: " + var.getFullName());
            if (var.getParent() != null) {
                result.add(var.getParent().getFullName());
            }
        }

        public void variable(Variable var) {
            log.debug("ResourceVariable: " + var.getFullName());
            if (var.getParent() != null) {
                result.add(var.getParent().getFullName());
            }
        }
    }

    /*
     * returns the schemaVersion, cached after the first lookup; null when there is no resolver.
     */
    protected BigDecimal getSchemaVersion() {

        // Once a version is found, it is returned without asking the resolver again.
        if (schemaVersion != null) {
            return schemaVersion;
        }

        //NOTE! schemaresourceresolver could possibly be null !
        if (resolver == null) {
            schemaVersion = null;
            return schemaVersion;
        }

        Schema schema = resolver.getSchema();
        if (schema == null) {
            // A resolver without a schema is a configuration error and raises
            // IllegalArgumentException rather than being cached as null.
            throw new IllegalArgumentException("ERROR !  NULL Schema in dataSourceResolver !  needed to obtain Schema version.");
        }

        schemaVersion = schema.getVersionAsBigDecimal();
        return schemaVersion;
    }

    protected void setSchemaVersion(BigDecimal bd) {
        this.schemaVersion = bd;
    }

    /**
     * useCorrectMinimumJoinAlgorithm()
     *
     * Whether the refactored Minimum Join Algorithm is used; this follows useAdvancedJoins2().
     *
     * @return
     */
    protected boolean useCorrectMinimumJoinAlgorithm() {
        // Gives the same answer as useAdvancedJoins2 and is passed to graphOperations.minPaths to
        // choose the minimum join algorithm.
        return useAdvancedJoins2();
    }

    /**
     * copyQueryInfo
     *
     * This copies the datasource id, resource resolver, join features and join options
     * from 'this' to newds.
     * @param newds
     */
    protected void copyQueryInfo(AbstractSemanticLayerDataSet newds) {

        // Copies the raw isSet flags along with the option values, so the target's flags match the
        // source's; join options are copied only when present, so the target otherwise keeps its
        // own.
        newds.setDatasourceId(getDatasourceId());
        newds.setResourceResolver(getResourceResolver());
        newds.isSetIncludeAllDataIslandJoins = isSetIncludeAllDataIslandJoins;
        newds.setIncludeAllDataIslandJoins(isIncludeAllDataIslandJoins());
        newds.isSetSuppressCircularJoins = isSetSuppressCircularJoins;
        newds.setSuppressCircularJoins(isSuppressCircularJoins());
        newds.setMinimumQueryJoins(getMinimumQueryJoins());
        if (getJoinOptions() != null) {
            newds.setJoinOptions(this.getJoinOptions());
        }

    }

    /**
     * Resources are not set here; the columns set through setFieldList serve as this data set's
     * resources (see getResources).
     */
    public void setResources(List<ResourceObject> resources) {
    }

    /**
     * resolveReferencesEntry
     *
     * This is what is called by code to initiate work to create an edge resolved
     * multi query GenericDataSet.
     *
     * Fixup, careful walking through <join> setup (ordering and overloaded join expressions etc.)
     * then call resolveReferences().
     *
     * @return
     */
    public AbstractSemanticLayerDataSet resolveReferencesEntry() {

        // Entry point for building the edge-resolved data set tree: it prepares the <join>
        // configuration, calls resolveReferences and, in advanced-join mode, reorders the result's
        // joins and minimum joins.
        String myDebugHeader = this.getAlias() + ": ASLDS.resolveReferencesEntry() ";

        // The <join> preparation runs only for data sets loaded with complex joins or in an
        // advanced-join data island; other data sets go straight to resolveReferences.
        if (getHasComplexJoins() || useAdvancedJoins2()) {

            // When this dataset was loaded with <join> elements, order them by table alias
            // dependency so that no join expression references a table before it is joined.

            List<Join> orderedJoinList = null;

            List<Join> joinList = this.getJoinList();
            if (joinList != null && joinList.size() > 0) {

                //there may be a joinList without a JoinInfo
                JoinInfo ourJoinInfo = this.getJoinInfo();

                // Ordering needs this data set's table alias as its starting table; with no join
                // info or an empty alias, the declared order is kept.
                if (ourJoinInfo != null) {
                    String ourTableAlias = ourJoinInfo.getAlias();

                    if (ourTableAlias != null && ourTableAlias.length() > 0) {
                        orderedJoinList = orderJoins(joinList, ourTableAlias);

                        // orderJoins returns null only when given null, and an empty result is
                        // never set, so a configured list is not replaced by nothing.
                        if (orderedJoinList != null && orderedJoinList.size() > 0) {
                            setJoinList(orderedJoinList);
                        }
                    }
                }
            }

            // Check for correct domain table config correctly coded <join> and make Join expression from <join> 'expr'
            complexJoinSanity();

            // Replaces the joined data set list with one JoinedDataSetReference per distinct
            // right-hand alias, ANDing repeated joins to the same table into one expression.
            setJoinedDataSetListFromComplexJoins();

        }

        // The result may have a different top than this data set when a joined data set became the
        // root of the minimum join tree.
        AbstractSemanticLayerDataSet result = resolveReferences();

        if (useAdvancedJoins2()) {

            myDebugHeader = this.getAlias() + ":" + myDebugHeader + "  useAdvancedJoins2. ";

            List<Join> joinList = result.getJoinList();
            // The join list is reordered from the result's own alias, because the top may have
            // changed and orderJoins needs the root table as its starting point.
            List<Join> orderedJoinList = orderJoins(joinList, result.getAlias());

            result.setJoinList(orderedJoinList);
            if (log.isDebugEnabled()) {
                log.debug(myDebugHeader + " ordered <joinList> for '" + result.getAlias() + "\n" + Join.printListOfJoin(orderedJoinList) + "\n");
            }

            // resolveReferences has already edge-resolved the minimum joins, so they are only
            // reordered and augmented here, not resolved again.
            List<Join> minQueryJoins = result.getMinimumQueryJoins();  //careful!  we NEED to preserve the optional Minimum Query Join edge resolved path and NOT edge resolve more than once !

            if (minQueryJoins != null && minQueryJoins.size() > 0) {

                List<Join> orderedMinJoinList = orderJoins(minQueryJoins, result.getAlias());

                result.setMinimumQueryJoins(orderedMinJoinList);
                result.applyJoinAugmentation();

                if (log.isDebugEnabled()) {
                    log.debug("\n+++++++++++++++++++++\n" + myDebugHeader + "   orderedMinimumQueryJoins is \n" + Join.printListOfJoin(orderedMinJoinList) + "\n++++++++++++++++++++++\n");
                }

                // applyJoinAugmentation can return early, so key fields of the minimum joins are
                // registered here as hidden columns either way.
                result.setAllJoinFieldReferences();
            }
        }

        return result;
    }

    /**
     * resolveReferences
     *
     * This will run the minimum join algorithm to figure out the union of paths
     * between tables that are needed by the query, and returns a new top data set
     * joining them.
     *
     * NOTE !  getJoinInfo() could return NULL !
     *
     */
    protected AbstractSemanticLayerDataSet resolveReferences() {

        // Returns a new top data set whose joined children are the data sets the query needs, in
        // join order; children are resolved by recursive calls on each joined data set.
        String myAliasForDebug = "ASLDS.rr() " + this.getAlias() + " '" + this.getClass().getName() + "'" + "  => ";
        AbstractSemanticLayerDataSet top = null;

        // All data sets, this one first and then the joined ones, keyed by alias; usedDataSets
        // starts as a copy of it and is narrowed below.
        Map<String, GenericDataSet> allDataSets = getDataSetMap();
        Map<String, GenericDataSet> usedDataSets = new LinkedHashMap(allDataSets);

        List<GenericDataSet> datasetsAlreadyJoined = new ArrayList();

        AbstractSemanticLayerDataSet currTop = top;

        //no joined data sets: this data set is the top
        if ((!useAdvancedJoins2() && getJoinedDataSetList().size() <= 0)
                ||
                ((useAdvancedJoins2() && getJoinedDataSetList().size() <= 0))
                ) {

            //set initial master table of our minimum join Tree
            top = this;
            currTop = top;

        } else { //run MINIMUM JOINS Algorithm to find Minimum spanning path/tree ONLY when we have JOINING tables !

            //in the usedDataSets collection we have ALL tables !  edge-resolution must ONLY walk
            //over the ACTUAL table in the query.
            usedDataSets = getUsedDataSetsForQuery();

            if ( useAdvancedJoins2() ) {
                //with the include all option the usedDataSets are every table of the data island

                if ( ! isIncludeAllDataIslandJoins() ) {
                    //we are NOT including all Joins in a dataIsland.  now add in
                    //the alwaysIncludeTable Tables in the dataIsland.

                    log.debug ( myAliasForDebug + " AbstractSemanticLayerDataSet resolveReferences" );

                    // With no table referenced, the master data set is added so that the delegate
                    // has at least one table to start from.
                    if ( usedDataSets.keySet().size() <= 0 ) {
                        //put the master Table in usedDataSets
                        usedDataSets.put ( this.getAlias(), this );
                    }

                    //add the alwaysIncludeTableList tables to the usedDataSet list

                    List<TableRef> alwaysIncludeTableRefList = getAlwaysIncludeTableRefList();
                    // An always-include alias is added only when it matches this data set or one
                    // of the joined data sets; an alias that matches neither is ignored.
                    if ( alwaysIncludeTableRefList.size() > 0 ) {

                        for ( TableRef t : alwaysIncludeTableRefList ) {
                            String aliasToAdd = t.getTableAlias();

                            if ( aliasToAdd.equals ( this.getAlias() ) ) {
                                usedDataSets.put ( this.getAlias(), this );
                            }

                            List<GenericDataSet> mqtmJoinedDataSetList = getJoinedDataSetList();
                            for ( GenericDataSet gds : mqtmJoinedDataSetList ) {

                                String dsAlias = gds.getAlias();

                                if ( dsAlias.equals ( aliasToAdd ) ) {
                                    usedDataSets.put ( dsAlias, gds );
                                     log.debug ( "\n           ----> added table alias='" + aliasToAdd + "' for 'alwaysIncludeTable' option.\n" );
                                }
                            }
                        }
                    }

                } else {

                    // With the include-all option, this data set and every joined data set are
                    // used, so the whole data island is joined.
                    usedDataSets.put ( this.getAlias(), this );

                    List<GenericDataSet> mqtmJoinedDataSetList = getJoinedDataSetList();
                    for ( GenericDataSet gds : mqtmJoinedDataSetList ) {

                        String dsAlias = gds.getAlias();

                        usedDataSets.put ( dsAlias, gds );
                        log.debug ( "\n           ----> added table alias='" + dsAlias + "' for 'alwaysIncludeTable' option.\n" );
                    }
                }

                // The delegate works out the ordered list of data sets to join for the chosen
                // tables; its result replaces the graph-based search used below.
                ResolveReferencesGraph2Delegate rrDelegate = new ResolveReferencesGraph2Delegate ( this );
                datasetsAlreadyJoined = rrDelegate.findMinNodes ( usedDataSets );

            } else {

                // Builds a graph with one node per data set, identified by alias, and edges taken
                // from the equality pairs in each joined data set's join expression.
                Graph graph = new Graph();
                Node node = new Node ( this );
                String nodeApplicationName = this.getAlias();

                graph.addNode ( node );
                log.debug ( "\n" + myAliasForDebug + " BEGIN:  add nodes to graph" );

                List<GenericDataSet> mqtmJoinedDataSetList = getJoinedDataSetList();
                for ( GenericDataSet ds : mqtmJoinedDataSetList ) {
                    node = new Node ( ds );
                    nodeApplicationName = ds.getAlias();
                    graph.addNode ( node );
                    log.debug ( myAliasForDebug + " added node for graph for dataset alias='" + nodeApplicationName + "'" );

                }

                buildGraphForExistingNodesONLY ( graph, usedDataSets );

                log.debug ( myAliasForDebug + " Total number of nodes in graph = " + (graph.nodes().size() + 1) );

                ArrayList<Node> inputNodes = new ArrayList<Node>();

                // Input nodes are looked up by alias, so every used data set must have a node with
                // the same alias among those just added.
                for ( Iterator<GenericDataSet> ui = usedDataSets.values().iterator(); ui.hasNext(); ) {
                    GenericDataSet gds = ui.next();
                    nodeApplicationName = gds.getAlias();
                    log.debug ( myAliasForDebug + "  ==== adding to inputNodes from usedDataSets '" + nodeApplicationName + "'" );
                    inputNodes.add ( graph.getNodeByIdentifier ( nodeApplicationName ) );
                }

                // Input nodes are sorted by Node.ordinal() before the connection checks, so the
                // order checked below is independent of the map's iteration order.
                Collections.sort ( inputNodes, new Comparator<Node>() {

                    public int compare ( final Node node1, final Node node2 ) {
                        return node1.ordinal() - node2.ordinal();
                    }
                } );

                // Three cases: each node has an edge from an earlier one, so nodes are taken in
                // order; the inputs are connected among themselves, so isConnected orders them by
                // walking edges; otherwise findMinConnectedPath adds intermediate data sets to
                // link them.
                if ( isConnectedInOrder ( inputNodes ) ) {
                    log.debug ( "All the input datasets are connected in order!" );

                    for ( Node inputNode : inputNodes ) {
                        GenericDataSet gds = inputNode.getNodeObject();
                        datasetsAlreadyJoined.add ( gds );
                    }
                } else if ( isConnected ( inputNodes, datasetsAlreadyJoined ) ) {
                    log.debug ( "All the input datasets are connected, but NOT in order!" );
                } else {  //not connected.  Find connecting paths.

                    log.debug ( "Input datasets are not connected!  Find connecting paths." );

                    long timeFrame = System.currentTimeMillis();
                    findMinConnectedPath ( graph, inputNodes, datasetsAlreadyJoined );
                    log.debug ( "FOUND MIN CONNECTED PATH TOOK " + (System.currentTimeMillis() - timeFrame) + " ms"  );

                }
            }

            //rebuild usedDataSets from the data sets in datasetsAlreadyJoined
            log.debug ( myAliasForDebug + " --------  START recreating usedDataSets:" );
            // usedDataSets is rebuilt from the computed join order, so later lookups reflect
            // exactly the data sets chosen for the query.
            usedDataSets.clear();
            for ( GenericDataSet gds : datasetsAlreadyJoined ) {
                usedDataSets.put ( gds.getAlias(), gds );
                log.debug ( myAliasForDebug + " Output DataSet = " + gds.getAlias() );
            }
            log.debug ( myAliasForDebug + " --------  END recreating usedDataSets" );

            // The get(0) below needs at least one joined data set, so an empty result is only
            // logged here and not handled.
            if ( datasetsAlreadyJoined == null || datasetsAlreadyJoined.size() <= 0 ) {
                log.debug ( "NULL or empty datasetsAlreadyJoined." );
            }

            //the first joined data set becomes the new top
            top = (AbstractSemanticLayerDataSet) datasetsAlreadyJoined.get ( 0 );
            log.debug ( myAliasForDebug + "   ^^^^  after setting datasetsAlreadyJoined from mingraph the top alias='" + top.getAlias() + "'  from datasetsAlreadyJoined.get(0)");

            //just to be safe set top with OUR join features.
            top.isSetSuppressCircularJoins = this.isSetSuppressCircularJoins;
            top.setSuppressCircularJoins ( this.isSuppressCircularJoins() );
            top.isSetIncludeAllDataIslandJoins = this.isSetIncludeAllDataIslandJoins;
            top.setIncludeAllDataIslandJoins ( this.isIncludeAllDataIslandJoins() );

            // The top's join expression is captured before copyGenericInfo and setJoinInfo(null)
            // below make the new top a root without join info; reconstructJoinReference reads it
            // later.
            originalJoinInfoExpression = top.getJoinInfo().getJoinExpression();

            log.debug ( myAliasForDebug + " ASSIGN NEW TOP = " + top.getAlias() + " save off originalJoinInfoExpression from top = '" + originalJoinInfoExpression + "'" );
        }

        // Each branch above assigns top, so this guard only trips if that changes.
        if ( top == null ) {
            throw new RuntimeException ( "unexpected top == null condition" );
        }

        AbstractSemanticLayerDataSet newTop = top;

        log.debug ( "\n\n\n\n" + myAliasForDebug + "%%%%%%%%%%%%" );
        log.debug ( myAliasForDebug + "%%%%%%%%%%%%  AAA  top '" + top.getAlias() + "' .minimumQueryJoins is " + Join.printListOfJoin ( top.getMinimumQueryJoins() ) );

        //If top is really an edge resolved joined dataset set the properties and recursively resolve this dataset
        if ( top != this ) {

            JoinOptions joinOptions = getJoinOptions();
            if ( joinOptions != null ) {
                newTop.setJoinOptions ( joinOptions );
            }

            if ( useAdvancedJoins2() ) {
                //set our joinList, reordered from the new top, on top
                log.debug ( myAliasForDebug + "%%%%%%%%%%%%  DDDD  top != this"
                        + "   top='" + top.getAlias() + "', for advancedJoins2  set new reordered query list AND minimumQUeryJoins" );

                String newTopAlias = newTop.getAlias();
                List<Join> ourJoinList = this.getJoinList();
                // A single join needs no reordering, so top keeps its own join list in that case.
                if ( ourJoinList.size() > 1 ) {

                    List<Join> newTopReorderedJoinList = orderJoins ( ourJoinList, newTopAlias );
                    newTop.setJoinList ( newTopReorderedJoinList );
                    if ( log.isDebugEnabled() && newTopReorderedJoinList != null && newTopReorderedJoinList.size() > 0 ) {

                        StringBuilder sb = new StringBuilder ( "\n---- new reordered <joinList> for newTop DataSet='" + newTopAlias + "'\n" );
                        sb.append ( Join.printListOfJoin ( newTopReorderedJoinList ) );
                        sb.append ( "\n\n" );
                        log.debug ( sb.toString() );
                    }
                }

                //set the original minimum join list on top.
                newTop.setMinimumQueryJoins ( this.getMinimumQueryJoins() );
                log.debug ( myAliasForDebug + "%%%%%%%%%%%%  AAA  newTop '" + newTop.getAlias() + "' before newTop.resolveReferences  minimumQueryJoins is " + Join.printListOfJoin ( newTop.getMinimumQueryJoins() ) );

            }

            newTop = newTop.resolveReferences();
            log.debug ( myAliasForDebug + "%%%%%%%%%%%%  BBB  newTop '" + newTop.getAlias() + "' .minimumQueryJoins is " + Join.printListOfJoin ( newTop.getMinimumQueryJoins() ) );

        }

        // When no recursion produced a new object, a fresh data set of the same type is created,
        // so that the copies below write into a new object and not into top.
        if ( top == newTop ) {
            newTop = this.getDataSourceResolver().createDataSet ( top.getDataSetType() );
            newTop.setMinimumQueryJoins ( top.getMinimumQueryJoins() );

            newTop.isSetSuppressCircularJoins = top.isSetSuppressCircularJoins;
            newTop.setSuppressCircularJoins ( top.isSuppressCircularJoins() );
            newTop.isSetIncludeAllDataIslandJoins = top.isSetIncludeAllDataIslandJoins;
            newTop.setIncludeAllDataIslandJoins ( top.isIncludeAllDataIslandJoins() );
        }
        // copyQueryInfo takes datasource, resolver and options from top, while copyGenericInfo
        // takes columns, groups, sorts, filter and join list from this data set even when top is a
        // joined one.
        top.copyQueryInfo ( newTop );  //copy datasource id, resolver and join features
        log.debug ( myAliasForDebug + "%%%%%%%%%%%%  CCC after copyQueryInfo:  newTop '" + newTop.getAlias() + "'.minimumQueryJoins is " + Join.printListOfJoin ( newTop.getMinimumQueryJoins() ) );
        copyGenericInfo ( newTop );

        // The new root takes top's alias but loses its joining link and join info, making it a
        // stand-alone top, and it uses this data set's datasource id.
        if ( top != this ) {
            String newTopAlias = top.getAlias();
            newTop.setJoiningDataSet ( null );
            newTop.setJoinInfo ( null );
            newTop.setAlias ( newTopAlias );
            newTop.setDatasourceId ( getDatasourceId() );
        }

        List<GenericDataSet> joinedDataSetList = new ArrayList();
        if ( datasetsAlreadyJoined.size() > 0 ) {

            log.debug ( myAliasForDebug + " datasetsAlreadyJoined size=" + datasetsAlreadyJoined.size() + ", process in order." );

            for ( GenericDataSet ds : datasetsAlreadyJoined ) {

                log.debug ( myAliasForDebug + " processing ds='" + ds.getAlias() + "'" );
                // Every data set in join order except the root becomes a child, each resolved
                // recursively.
                if ( !ds.getAlias().equals ( top.getAlias() ) ) {

                    // Children are taken from this data set's joined list by alias, so the child
                    // objects are ours and not those held by top.
                    GenericDataSet joinDS = getJoinDataSet ( ds.getAlias(), getJoinedDataSetList() );
                    log.debug ( myAliasForDebug + " joinDS='" + (joinDS == null ? "NULL" : joinDS.getAlias() ) );

                    // When the join order passes through this data set itself and top is another
                    // one, a fresh copy of this data set of the same type stands in as that child.
                    if ( joinDS == null && ds.getAlias().equals ( this.getAlias() ) ) {
                        AbstractSemanticLayerDataSet newDS = this.getDataSourceResolver().createDataSet ( getDataSetType() );

                        copyQueryInfo ( newDS );
                        copyGenericInfo ( newDS );

                        newDS.isSetSuppressCircularJoins = this.isSetSuppressCircularJoins;
                        newDS.setSuppressCircularJoins ( this.isSuppressCircularJoins() );
                        newDS.isSetIncludeAllDataIslandJoins = this.isSetIncludeAllDataIslandJoins;
                        newDS.setIncludeAllDataIslandJoins ( this.isIncludeAllDataIslandJoins() );

                        joinDS = newDS;
                        log.debug ( myAliasForDebug + " joinDS was null so created new copy " + joinDS.getAlias() );
                    }

                    if ( joinDS != null ) {
                        // Each child is resolved recursively, so nested joined data sets are also
                        // reduced to what the query needs.
                        AbstractSemanticLayerDataSet aslDS = ((AbstractSemanticLayerDataSet) joinDS).resolveReferences();  //RECURSE  !!!!
                        log.debug ( myAliasForDebug + " adding to joinedDataSetList: resolvedReferences aslDS.alias='" + aslDS.getAlias() + "'" );
                        log.debug ( myAliasForDebug + " %%%%%%%%%%%   PPP  aslDS.alias='" + aslDS.getAlias() + "'  minimumQueryJoins are '" + Join.printListOfJoin ( aslDS.getMinimumQueryJoins() ) + "'" );
                        joinedDataSetList.add ( aslDS );
                    }
                }
                log.debug ( myAliasForDebug + " DONE processing ds='" + ds.getAlias() + "'" );
            }

        } else {
            log.debug ( myAliasForDebug + " datasetsAlreadyJoined size=" + datasetsAlreadyJoined.size() + ", so use OUR joinedDataSetList" );
            // Without a computed join order, only joined data sets that are in usedDataSets are
            // resolved and kept, in the joined list's own order.
            for ( GenericDataSet ds : getJoinedDataSetList() ) {
                if ( !ds.getAlias().equals ( top.getAlias() ) ) {
                    if ( usedDataSets.containsKey ( ds.getAlias() ) )
                    {
                        AbstractSemanticLayerDataSet aslDS = ((AbstractSemanticLayerDataSet) ds).resolveReferences();  //RECURSE  !!!!
                        log.debug ( myAliasForDebug + " adding to joinedDataSetList: resolvedReferences DS.alias='" + aslDS.getAlias() + "'" );
                        log.debug ( myAliasForDebug + " %%%%%%%%%%%   QQQ  aslDS.alias='" + aslDS.getAlias() + "'  minimumQueryJoins are '" + Join.printListOfJoin ( aslDS.getMinimumQueryJoins() ) + "'" );

                        joinedDataSetList.add ( aslDS );
                    }
                }
            }
        }

         log.debug ( myAliasForDebug + " do newTop.setJoinedDataSetList()  newTop.alias='" + newTop.getAlias() + " see joinedDataSetList detail below."  );
        // The children computed above replace any joined list that the copies gave the new top.
        newTop.setJoinedDataSetList ( joinedDataSetList );
        if ( log.isDebugEnabled() ) {
            log.debug ( myAliasForDebug + " tttttttttt  PREVIOUS TOP='" + (currTop == null ? "NULL" : currTop.getId())
                    + "'  NEW TOP='" + newTop.getId() + "'" );

            StringBuilder sb = new StringBuilder();
            int count = 0;
            sb.append ( myAliasForDebug + " set joinedDataSetList of size='" + joinedDataSetList.size() + "' on newTop: " + newTop.getId() );
            for ( GenericDataSet d : joinedDataSetList ) {
                if ( d instanceof JoinedDataSetReference ) {
                    JoinedDataSetReference ref = (JoinedDataSetReference) d;
                    sb.append ( "\n" + (++count) + ": " ).append ( ref.getJoinInfo().toString() );
                } else if ( d instanceof JdbcTableDataSet ) {
                    JdbcTableDataSet ref = (JdbcTableDataSet) d;
                    sb.append ( "\n" + (++count) + ": " ).append ( ref.getJoinInfo().toString() );
                }
            }


            log.debug ( sb.toString() );
        }

        // The saved expression is attached only when a join order was computed, since that is the
        // only case in which it was captured.
        if ( datasetsAlreadyJoined.size() > 0 ) {
            newTop.setOriginalJoinInfoExpression ( originalJoinInfoExpression );
        }

        if ( log.isDebugEnabled() ) {
            log.debug ( "\n +++++++++++++++++++++++\n" + myAliasForDebug + "%%%%%%%%%%%%  YYY  RETURNING: newTop '" + newTop.getAlias()
                    + "'\n minimumQueryJoins is: \n" + Join.printListOfJoin ( newTop.getMinimumQueryJoins() ) + "\n" );
        }
        //assign our minimum query join list to the returned newTop
        newTop.setMinimumQueryJoins ( this.getMinimumQueryJoins() );            //Must be last setter call to set this list
        return newTop;
    }

    /**
     * getUsedDataSetsForQuery
     *
     * Returns the data sets referenced by the fields and the filter of this data set,
     * or only the base data set when none are referenced.
     */
    protected Map<String, GenericDataSet> getUsedDataSetsForQuery() {

        // Returns the entries of getDataSetMap whose alias is referenced by a field or the base
        // filter, keeping the map's order; with no references, only this data set is kept.
        String myAliasForDebug = "ASLDS.getUsedDataSetsForQuery() " + this.getAlias() + " '" + this.getClass().getName() + "'" + "  => ";
        Map<String, GenericDataSet> usedDataSets = new LinkedHashMap(getDataSetMap());
        Set<String> usedAliases = new HashSet<String>();

        for ( ColumnInfo c : getColumnInfoList() ) {
            // Every column must be a SemanticLayerField; any other ColumnInfo makes this cast
            // throw ClassCastException.
            SemanticLayerField f = (SemanticLayerField) c;

            Expression expr = f.getFieldExpression();

            // A field with an expression adds every alias the expression refers to, for example
            // "orders.amount * items.qty" adds orders and items; a field without one adds its
            // joined data set name.
            if ( expr != null ) {
                Set<String> refs = new DataSetReferenceFinder().getReferences ( expr );
                if ( log.isDebugEnabled() ) {
                    StringBuilder sb = new StringBuilder();
                    for ( String s : refs ) {
                        sb.append ( s + ", " );
                    }

                    log.debug ( myAliasForDebug + " adding refs from expression='" + expr.toString() + "' " + sb.toString() );
                }
                usedAliases.addAll ( refs );
            } else {
                String alias = f.getJoinedDataSetName();
                usedAliases.add ( alias );
            }
        }

        log.debug ( myAliasForDebug + " used aliases:                       " + usedAliases );

        // Uses the base filter only, so tables referenced only by row-level security grants do not
        // add data sets here.
        if ( super.getFilter() != null ) {
            Set<String> refs = new DataSetReferenceFinder().getReferences ( super.getFilter() );
            usedAliases.addAll ( refs );
        }

        log.debug ( myAliasForDebug + " used aliases including filter refs: " + usedAliases );

        // When only top-level columns were selected, the result is this data set alone, which also
        // keeps the map from ending up empty.
        if ( usedAliases.isEmpty() ) {
            usedAliases.add ( getAlias() ); // only top-level columns were selected
        }
        // Entries whose alias is not referenced are removed; referenced aliases that have no entry
        // are not added, so the result never holds more than getDataSetMap.
        Iterator<String> ki = usedDataSets.keySet().iterator();
        while ( ki.hasNext() ) {
            if ( !usedAliases.contains ( ki.next() ) ) {
                ki.remove();
            }
        }

        return usedDataSets;

    }

    /**
     * orderJoins
     *
     * This method will take a set of <join> and make sure each "left:right" expression maps
     * to the previous one.  If it doesn't, then we need to reverse the expression
     *
     * @param joins
     * @param topAlias
     */
    protected List<Join> orderJoins(List<Join> joins, String topAlias) {

        // Puts joins into an order where each join touches a table already joined, reversing joins
        // that reach a known table from the right; for top A, [B-C, C-A] becomes [A-C (reversed),
        // C-B (reversed)].
        if ( joins == null || joins.size() <= 1 ) {  //fall through
            return joins;
        }

        // Works on a copy, so the caller's list, which is reused elsewhere, is not modified.
        List<Join> joinsCopy = new LinkedList<Join>(joins);  //careful ! local copy for modification.  recall list 'joins' is re-used
        Set<String> seenAliases = new HashSet<String>();
        seenAliases.add(topAlias);

        List<Join> orderedJoins = new ArrayList<Join>();

        // One pass per join is enough because a connected list places at least one more join on
        // each pass; joins still left after that are unreachable from the top.
        int iterCount = joinsCopy.size();
        for (int i = 0; i < iterCount; i++) {   //by construction joinsCopy becomes shorter each time we add an element to orderedJoins. keep chugging away

            ListIterator<Join> iter = joinsCopy.listIterator();
            while ( iter.hasNext() ) {

                Join candidateJoin = iter.next();
                log.debug ( "next join L='" + candidateJoin.getLeft() + "', R='" + candidateJoin.getRight() + "'");
                String cjLeft = candidateJoin.getLeft();
                String cjRight = candidateJoin.getRight();

                // A join whose tables are both already joined adds no new alias and is kept as an
                // overloaded join between tables that are already linked.
                if ( seenAliases.contains ( cjLeft ) && seenAliases.contains ( cjRight ) ) {
                    orderedJoins.add ( candidateJoin );
                    iter.remove();
                    log.debug("     added as overloaded.\n");

                } else if ( seenAliases.contains ( cjLeft ) ) {
                    orderedJoins.add ( candidateJoin );
                    seenAliases.add ( cjRight );
                    iter.remove();
                    log.debug("     added as normal join.\n");

                } else if ( seenAliases.contains ( cjRight ) ) {

                    //right table already seen.  Build a REVERSE 'join' object.
                    Join reversedJoin = Join.reverseBasicJoin ( candidateJoin, getExpressionEvaluator() );
                    orderedJoins.add ( reversedJoin );
                    seenAliases.add ( cjLeft );
                    iter.remove();
                    log.debug("     added as reversed join.");
                    log.debug("       normal   join='" + candidateJoin.toString() );
                    log.debug("       reversed join='" + reversedJoin.toString() );
                }
                else {
                   log.debug("     SKIP this time. no table matches LEFT or RIGHT.\n");
                }
            }
        }



        //assert that input set of joins is complete !  All joins are on a Table which has been Linked back !
        if (joinsCopy.size() > 0) {
            throw new IllegalArgumentException("when ordering original minJoins " + Join.printListOfJoin(joins)
                    + "\nwe could not account for aliases left in the <join> set (disconnected joins) : ["
                    + Join.printListOfJoin(joinsCopy) + "]");
        }

        return orderedJoins;
    }

    /**
     * Builds a multi-line debug text of a data set's circular-join and include-all options and
     * their isSet flags, tagged with alias and hash code.
     */
    protected String printJoinFeatureOptions(AbstractSemanticLayerDataSet ds) {

        StringBuilder sb = new StringBuilder();
        sb.append("---------------------\n");
        sb.append( "join feature options for " + ds.getAlias() + "@" + Integer.toString(ds.hashCode() )  + "\n" );
        sb.append( "isSetSuppressCircularJoins = " + ds.isSetSuppressCircularJoins + "\n");
        sb.append( "includeAllJoinsforQueryFieldTables = " + ds.isSuppressCircularJoins() + "\n" );
        sb.append( "isSetIncludeAllDataIslandJoins = " + ds.isSetIncludeAllDataIslandJoins + "\n" );
        sb.append( "includeAllDataIslandJoins = " + ds.isIncludeAllDataIslandJoins() + "\n" );
        sb.append("---------------------\n");

        return sb.toString();
    }

    /**
     * Augments the minimum join list: additional <join>s between already joined
     * tables are overloaded (AND-ed) into the minimum joins.
     *
     */
    public void applyJoinAugmentation() {

        // In advanced mode, ANDs declared joins between tables that are already joined into the
        // minimum joins, so that every declared condition between joined tables is applied.
        String myDebugHeader = this.getAlias() + " applyJoinAugmentation => ";

        log.debug("\n\n\n" + myDebugHeader + "\n##############################################\n" + "     Apply Join Augmentation" + "\n\n\n");
        log.debug(myDebugHeader + " ENTER.");

        // Augmentation applies only to advanced-join data islands; other data sets keep their
        // minimum joins unchanged.
        if ( ! useAdvancedJoins2() ) return;

        // Suppressing circular joins without the include-all option means extra joins between
        // joined tables must not be added, so nothing is changed.
        if ( isSuppressCircularJoins() && ( ! isIncludeAllDataIslandJoins() ) ) return;

        List<Join> minimumQueryJoinsRef = getMinimumQueryJoins();

        if (minimumQueryJoinsRef != null && minimumQueryJoinsRef.size() > 0) {

            JoinInfo joinInfo = getJoinInfo();
            Set<String> joinedTableAliases = new HashSet();

            // Without join info there is no top alias to start from, so the method returns before
            // any list is touched.
            if (joinInfo == null ) {
                log.debug(myDebugHeader + " NULL JOIN INFO FOR  " + getAlias() );
                return;
            }

            String topId = joinInfo.getAlias();
            if (topId == null) {
                throw new RuntimeException (myDebugHeader + "$$$$$7  unexpected NULL topId !  for " + getAlias() );
            }

            // joinedTableAliases gets the top alias plus both ends of every minimum join;
            // minimumJoinTablePairs gets each pair in both directions, so "A-B" and "B-A" count as
            // the same join.
            joinedTableAliases.add ( topId );
            log.debug ( myDebugHeader + "JoinOverloading:  added alias topId='" + topId + "'" );

            Set<String> minimumJoinTablePairs = new HashSet();

            if (log.isDebugEnabled()) {
                String startJoins = Join.printListOfJoin(minimumQueryJoinsRef);
                log.debug(myDebugHeader + "   on entry \n    minimum query joinList is: \n" + startJoins + "\n\n\n\n");
            }

            for (Join j : minimumQueryJoinsRef) {

                String leftAlias = j.getLeft();
                String rightAlias = j.getRight();

                joinedTableAliases.add ( leftAlias );
                joinedTableAliases.add ( rightAlias );

                String a0 = leftAlias + "-" + rightAlias;
                String a1 = rightAlias + "-" + leftAlias;

                minimumJoinTablePairs.add(a0);
                minimumJoinTablePairs.add(a1);

                log.debug ( myDebugHeader + "JoinOverloading:  loaded pair='" + a0 + "' and pair='" + a1 + "'" );

            }

            //walk the list of <join> declare in this <Dataset>
            //if <join.left> and <join.right> have both been SEEN and NOT any of their pairs, then add this <join> to the overload list
            List<Join> joinList = getJoinList();
            List<Join> missingJoinList = new ArrayList();

            // A declared join is missing when both of its tables are already joined but its pair
            // is not a minimum join; with minimum joins A-B and B-C, a declared A-C is collected,
            // while B-A is not.
            for ( Join j : joinList ) {
                String ls = j.getLeft();
                String rs = j.getRight();
                String tableAliasPair = ls + "-" + rs;

                if ( joinedTableAliases.contains ( ls ) && joinedTableAliases.contains ( rs ) ) {
                     if ( ! minimumJoinTablePairs.contains ( tableAliasPair ) ) {
                        log.debug ( myDebugHeader + "JoinOverloading:  adding missing <join> = '" + j + "' to overload list" );
                        missingJoinList.add ( j );
                     }
                }
            }

            //move joins between already seen tables from minimumQueryJoins to missingJoinList
            Set<String> minimumJoinTableAliasesSeen = new HashSet();
            // A minimum join whose two tables were both joined by earlier minimum joins closes a
            // cycle; it is removed from the live list and handled as an overload instead.
            Iterator<Join> minimumJoinIterator = getMinimumQueryJoins().iterator();

            while ( minimumJoinIterator.hasNext() ) {

                Join currentMinJoin = minimumJoinIterator.next();
                String left = currentMinJoin.getLeft();
                String right = currentMinJoin.getRight();

                // For example, minimum joins A-B, B-C, A-C: when A-C is reached, A and B are
                // already seen, so A-C is moved to the missing list.
                if ( minimumJoinTableAliasesSeen.contains ( left ) && minimumJoinTableAliasesSeen.contains ( right ) ) {
                    minimumJoinIterator.remove();
                    missingJoinList.add ( currentMinJoin );
                    log.debug ( myDebugHeader + " found <join> in minimum join list that should an overload. Removed from minimum join list and added "
                            + "to missinJoinList (to be added as an overloaded join.\n" + currentMinJoin +"\n" );
                }

                minimumJoinTableAliasesSeen.add ( left );
                minimumJoinTableAliasesSeen.add ( right );
            }

            if ( missingJoinList.size() > 0) {

                //add a safe mutable copy of the minJoin in case we need to overload expressions etc.
                List<Join> minimumJoinsSafeMutableCopy = new ArrayList<Join>();

                // Each minimum join is copied with getJoinCopy before its expression and weight
                // are changed, so Join objects shared with other lists keep their original values.
                for ( Join minJoin : getMinimumQueryJoins() ) {
                    Join safeMutableJoinCopy = minJoin.getJoinCopy();      //Make a safe mutable copy of the Minimum Join List !
                    minimumJoinsSafeMutableCopy.add ( safeMutableJoinCopy );
                }
                log.debug( "   print minimumJoinsSafeMutableCopy List=\n" + Join.printListOfJoin ( minimumJoinsSafeMutableCopy ) );

                getExpressionEvaluator();
                getJoinedDataSetList();

                for (Join missingJoin : missingJoinList) {

                    String missingLeft = missingJoin.getLeft();
                    String missingRight = missingJoin.getRight();

                    log.debug("BEGIN:  process missingJoin LEFT='" + missingLeft + "', RIGHT='" + missingRight + "'");
                    boolean seenLeft = false;
                    boolean seenRight = false;

                    //Check the masterDataSet
                    JoinInfo dsJoinInfo = getJoinInfo();
                    String dsLeft = dsJoinInfo.getAlias();

                    if (dsLeft == null ) {

                        log.debug ( myDebugHeader + "JoinOverloading:  dsLeft from DSR is null, try JoinInfo.getLeftTableAlias()" );
                        dsLeft = dsJoinInfo.getLeftTableAlias();
                        if ( dsLeft == null ) {
                            throw new RuntimeException ( myDebugHeader + "Could not get Left Table Alias from owning JoinInfo from Dataset='" + this + "'" );
                        }
                    }

                    if (dsLeft.equals(missingLeft)) {
                        seenLeft = true;
                        log.debug("  JoinInfo for LEFT='" + dsLeft + "', seenLEFT=true");
                    }

                    if (dsLeft.equals(missingRight)) {
                        seenRight = true;
                        log.debug("  JoinInfo for RIGHT='" + dsLeft + "', seenRIGHT=true");
                    }

                    //if either missing item was NOT in the masterDataSet walk the minimum joins
                    for (Join minJoinMutableCopy : minimumJoinsSafeMutableCopy) {

                        if (seenLeft && seenRight) {
                            break;
                        }

                        String minJoinDsLeft = minJoinMutableCopy.getLeft();
                        log.debug("  NEXT minimumJoin  LEFT='" + minJoinDsLeft + "', RIGHT='" + minJoinMutableCopy.getRight() + "'" );

                        if (minJoinDsLeft.equals(missingLeft)) {
                            seenLeft = true;
                            log.debug("   SEEN missingLeft='" + missingLeft + "'   seenLeft=true");
                        }

                        if (minJoinDsLeft.equals(missingRight)) {
                            seenRight = true;
                            log.debug("   SEEN missingRight='" + missingRight + "'   seenRight=true");
                        }

                        String minJoinDsRight = minJoinMutableCopy.getRight();

                        if (minJoinDsRight.equals(missingLeft)) {
                            seenLeft = true;
                            log.debug("   SEEN missingLeft='" + missingLeft + "'   seenLeft=true");
                        }

                        if (minJoinDsRight.equals(missingRight)) {
                            seenRight = true;
                            log.debug("   SEEN missingRight='" + missingRight + "'   seenRight=true");
                        }

                        if (seenLeft && seenRight) {

                            // The overloaded join carries the missing join's weight in addition to
                            // its own.
                            minJoinMutableCopy.addToOverloadedWeight( missingJoin.getWeight() );

                            Expression minJoinExpression = minJoinMutableCopy.getParsedExpr();
                            Expression missingJoinExpression = missingJoin.getParsedExpr();
                            // A missing join that was never parsed is parsed from its expression
                            // string and the result is cached on it; a parse failure becomes
                            // IllegalArgumentException.
                            if ( missingJoinExpression == null ) {
                                //make sure the parsedExpr is set for the missing <join>, parsed from its original expression

                                String missingJoinExprString = missingJoin.getExpr();

                                try {
                                    missingJoinExpression = getExpressionEvaluator().parseExpression ( missingJoinExprString );
                                } catch (DomELParsingException ex) {
                                     throw new IllegalArgumentException ( "unable to parse missingJoin expression '" + missingJoinExprString +"'" );
                                }

                                missingJoin.setParsedExpr( missingJoinExpression );
                            }

                            if (log.isDebugEnabled()) {
                                log.debug( "  current minJoin Expression='" + (minJoinExpression == null ? "NULL" : minJoinExpression.toString()) + "'" );
                                log.debug( "  currnet missingJoin Expression='" + (missingJoinExpression == null ? "NULL" : missingJoinExpression.toString()) + "'");
                            }

                            boolean registerNewColumnsTrue = true;
                            // registerColumn is true, so key fields used by the added condition
                            // that are not yet columns are added as columns outside the result
                            // set.
                            Expression combinedExpression = overloadJoinExpression( minJoinExpression, missingJoinExpression, registerNewColumnsTrue );

                            minJoinMutableCopy.setParsedExpr ( combinedExpression );
                            // The expression string is rewritten from the combined expression, so
                            // the text and the parsed form stay consistent.
                            minJoinMutableCopy.setExpr ( combinedExpression.toString() );
                        }
                    }

                    // A missing join that no minimum join could take is only logged; the query
                    // proceeds without that condition.
                    if (!(seenLeft && seenRight)) {
                        log.debug ( "ERROR  we did not see BOTH  LEFT='" + missingLeft + "' AND RIGHT='" + missingRight + "', we may be missing a required join !" );
                    }
                }

                // The modified copies replace the minimum join list, and the list's original Join
                // objects are left as they were.
                setMinimumQueryJoins ( minimumJoinsSafeMutableCopy );

            } else {
                setMinimumQueryJoins(getMinimumQueryJoins());
            }

            // Every key field used by the final minimum joins becomes a hidden column, so the join
            // columns are available to the query even when not selected.
            this.setAllJoinFieldReferences();

            if ( log.isDebugEnabled() ) {
                log.debug("\n\n\n" + myDebugHeader + "     Apply Join Augmentation   DONE");
                log.debug(myDebugHeader + "\n##############################################\n\n\n\n");
            }

        }
    }

    /**
     * overloadJoinExpression
     *
     * Combines two join expressions with 'AND'.  When registerColumn is set, the key fields
     * referenced by toAndExpr that are missing from our columns are resolved and added
     * as columns that are not in the result set.
     *
     * @param targetExpr
     * @param toAndExpr - expression to combine using '$and'
     *
     * @param registerColumn  - set 'true' when the key fields should be added to our
     *                          SemanticLayerField collection.
     *
     * @return  an 'and' operator of targetExpr and toAndExpr
     */
    protected Expression overloadJoinExpression ( Expression targetExpr, Expression toAndExpr, boolean registerColumn ) {

        // Each variable pair is the two sides of one equality in the join expression; with
        // registerColumn set, any side not yet among our columns is resolved and added outside the
        // result set.
        List<Variable[]> varPairs = ExpressionUtils.getAllJoinVariablesForExpression(toAndExpr);

        for (Variable[] vp : varPairs) {

            //For instance for Expression [accessdates.STATE_STAMP = accessdates.TIME_KEY ]
            //we will see the following variables
            //[0]  STATE_STAMP
            //[1]   TIME_KEY
            for (Variable v : vp) {

                String name = v.getName();
                String fullName = v.getFullName();

                log.debug("   NEXT varPair  fullName='" + fullName + "', name='" + name + "'");

                //check that we have this resource OUR ColumnInfo List.  If not add it in the proper form.
                if ( registerColumn ) {

                    // Columns are matched by full name such as "accessdates.TIME_KEY", so a field
                    // known only by its short name still counts as missing here.
                    ColumnInfo existingColumnInfo = getColumnInfo ( fullName );
                    if (existingColumnInfo == null) {

                        SemanticLayerField smf = resolveKeyFieldForJoin( v );
                        smf.setInResultSet ( false );
                        addColumnInfo( smf );
                    }
                }
            }
        }

        // Uses the field directly rather than getExpressionEvaluator, so there is no delegation to
        // the joining data set and the evaluator's data set is not re-pointed.
        Operator andOP = expressionEvaluator.getOperator("and", new Expression[]{});

        // The operands go into an empty AND in this order, giving (targetExpr and toAndExpr).
        andOP.addOperand(targetExpr);
        andOP.addOperand(toAndExpr);
        Expression overLoaded = andOP;

        log.debug ( "the new overloaded join expression is: " + overLoaded.toString() );
        return overLoaded;
    }

    /**
     * For each minimum join, adds a hidden column for every join-key variable whose full name is
     * not already a column, so the join keys are in the column list even when they are not
     * selected.
     */
    protected void setAllJoinFieldReferences() {

        String myDebugHeader = this.getAlias() + ".setAllJoinFieldReferences()  %%%%%%%%%%%%%%   ";

        for ( Join j : getMinimumQueryJoins() ) {

            Expression joinExpression = j.getParsedExpr();
            List<Variable[]> varPairs = ExpressionUtils.getAllJoinVariablesForExpression ( joinExpression );

            for (Variable[] vp : varPairs) {

                //For instance for Expression [accessdates.STATE_STAMP = accessdates.TIME_KEY ]
                //we will see the following variables
                //[0]  STATE_STAMP
                //[1]   TIME_KEY
                for (Variable v : vp) {

                    String name = v.getName();
                    String fullName = v.getFullName();

                    log.debug( myDebugHeader + " varPair  name='" + name + "'");

                    //check that we have this resource OUR ColumnInfo List.  If not add it in the proper form.
                    ColumnInfo existingColumnInfo = getColumnInfo ( fullName );
                    if (existingColumnInfo == null) {
                        SemanticLayerField newSMF = resolveKeyFieldForJoin ( v );
                        newSMF.setInResultSet ( false );
                        addColumnInfo ( newSMF );
                        log.debug( myDebugHeader + " added to " + this.getAlias() + " ColumnInfo, SemanticLayerField='" + newSMF + "'" );
                    } else {
                        log.debug ( " &&&&&&&&&&  found existing ColumnInfo '" + existingColumnInfo + "'" );
                    }
                }
            }
        }
    }

    /**
     * Resolves a join-key variable such as orders.CUSTOMER_ID: finds data set "orders" through the
     * resolver, field "CUSTOMER_ID" in it, and returns a clone bound to that data set with id
     * "orders.CUSTOMER_ID".
     */
    private SemanticLayerField resolveKeyFieldForJoin( Variable keyFieldVariable) {

        String fullName = keyFieldVariable.getFullName();
        String name = keyFieldVariable.getName();
        String parentDataSetName = keyFieldVariable.getParent().getName();

        // Uses the resolver field directly, so the lookup depends on this data set having its own
        // resolver set, not one inherited from the joining data set.
        ResourceObject ro = resolver.getResourceObjectById( parentDataSetName );
        if (ro == null) {
            throw new IllegalArgumentException("could not find resource for parentName='" + parentDataSetName + "', for variable with fullName='" + fullName + "'");
        }

        if (!(ro instanceof AbstractSemanticLayerDataSet)) {
            throw new IllegalArgumentException("expected resourceObject for parentDataSet with name='" + parentDataSetName + "' to be an instance of AbstractGenericDataSet, but instead it is '" + ro.getClass().getName() + "'.   for variable with fullName='" + fullName + "'");
        }

        AbstractSemanticLayerDataSet fieldBaseDataSet = (AbstractSemanticLayerDataSet) ro;
        ResourceObject res = fieldBaseDataSet.getResourceObjectById(name);

        if (res == null) {
            throw new IllegalArgumentException("could not find resource name='" + name + "' in DataSet='" + fieldBaseDataSet.getName() + "', when processing keyField fullName='" + fullName + "'");
        }

        if (!(res instanceof SemanticLayerField)) {
            throw new IllegalArgumentException("expected resource name='" + name + "', in fieldBaseDataSet name='" + fieldBaseDataSet.getName()
                    + "', to be an instance of SemanticLayerField, but instead it is '" + res.getClass().getName() + "'");
        }
        SemanticLayerField field = (SemanticLayerField) res;

        // The field is cloned before its data set, id and expression change, so the schema's own
        // field definition is left untouched.
        field = (SemanticLayerField) field.clone();
        field.setDataSet ( fieldBaseDataSet );
        field.setId(fullName);
        // The data set expression is rewritten with the table alias of the owning data set, so the
        // column is qualified correctly in a joined query.
        field.setDataSetExpression ( SemanticLayerExpressionsUtility.updateExpressionWithTableAlias ( field.getDataSetExpression(), fieldBaseDataSet ) );

        return field;
    }

    /**
     * Returns a clone of the field found under id, or null when nothing is found; a resource that
     * is not a SemanticLayerField raises IllegalArgumentException.
     */
    protected static SemanticLayerField resolveField(String id, AbstractSemanticLayerDataSet baseDataSet) {

        ResourceObject res = baseDataSet.getResourceObjectById(id);

        if (res == null) {
            return null;
        } else if (res instanceof SemanticLayerField) {
            SemanticLayerField field = (SemanticLayerField) res;

            field = (SemanticLayerField) field.clone();
            // A different id means the lookup fell through to another level, for example to the
            // top level; only constant-expression fields are then rebound to this data set under
            // the requested id.
            if (!field.getId().equals(id)) {
                field.setDataSet(baseDataSet);
                if (field.isConstantExpression()) {
                    //see SemanticLayerField.setDataSet !
                    //leave a dataset reference
                    field.setId(id);
                } else {
                    throw new IllegalArgumentException("resolved field id '" + field.getId() + "' != '" + id + "', we probably found it at top level");
                }
            }
            return field;
        } else {
            throw new IllegalArgumentException("expected to get SemanticLayerField, got " + res.getClass().getName());
        }
    }

    /**
     * Collects every field name the query touches: group and sort columns, plus references in
     * field expressions, join expressions and the base filter.
     */
    public Set<String> getFieldReferences() {

        Set<String> fieldRefs = new HashSet();

        for (GroupDefinition g : getGroupList()) {
            fieldRefs.add(g.getColumnName());
        }

        for (SortColumn s : getSortList()) {
            fieldRefs.add(s.getColumnName());
        }

        List<Expression> exprList = new ArrayList<Expression>();
        for (ColumnInfo c : getColumnInfoList()) {
            SemanticLayerField f = (SemanticLayerField) c;
            if (f.getFieldExpression() != null) {
                exprList.add(f.getFieldExpression());
            }
        }

        // In advanced mode only the edge-resolved minimum joins count; otherwise the join
        // expression of every joined data set is used.
        if ( useAdvancedJoins2() ) {
            //walk edge resolved <join>  (components) ONLY
            List<Join> minJoins = getMinimumQueryJoins();

            if ( minJoins != null && minJoins.size() > 0 ) {
                for (Join j : minJoins) {
                    Expression joinExpr = j.getParsedExpr();

                    if (joinExpr != null) {
                        exprList.add(j.getParsedExpr());
                    }
                }
            }

        } else {
            for (GenericDataSet ds : getJoinedDataSetList()) {
                Expression joinExpr = ds.getJoinInfo().getJoinExpression();
                if (joinExpr != null) {
                    exprList.add(joinExpr);
                }
            }
        }

        // The no-argument getFilter is the base filter, so references made only by row-level
        // security grants are not collected.
        if (getFilter() != null) {
            exprList.add(getFilter());
        }
        for (Expression expr : exprList) {
            fieldRefs.addAll(ExpressionEvaluator.getReferences(expr));
        }

        return fieldRefs;
    }

    /**
     * Rebuilds each joined data set's join expression from the equality pairs, attaching each pair
     * to the first data set in join order at which both of its tables have been visited.
     */
    void reconstructJoinReference() {
        // Data sets using complex <join> declarations get their joins from
        // setJoinedDataSetListFromComplexJoins, so this rebuild is refused for them.
        if (getHasComplexJoins()) {
            throw new IllegalArgumentException("DataSet id='" + getId() + "' uses complexJoins. It should NOT be calling 'AbstractSemanticLayerDataSet.reconstructJoinReference()");
        }

        if (getJoinedDataSetList().size() == 0) {
            return;
        }

        List<GenericDataSet> visitedDS = new ArrayList<GenericDataSet>();

        List<Variable[]> unusedVariableList = new ArrayList<Variable[]>();
        List<String> unusedJoinType = new ArrayList<String>();

        // This data set goes first with its saved original join expression, then each joined data
        // set in list order; the visited list and the pending pairs are shared across all calls.
        reconstructJoinReference(this, getOriginalJoinInfoExpression(),
                visitedDS, unusedVariableList, unusedJoinType);

        for (GenericDataSet ds : getJoinedDataSetList()) {
            reconstructJoinReference(ds, ds.getJoinInfo().getJoinExpression(),
                    visitedDS, unusedVariableList, unusedJoinType);
        }
    }

    /**
     * Marks curDS visited, adds its expression's pairs to the pending lists, then moves every
     * pending pair whose two tables are both visited into an AND of parenthesized equalities set
     * on curDS.
     */
    private void reconstructJoinReference(GenericDataSet curDS, Expression expr, List<GenericDataSet> visitedDS,
            List<Variable[]> unusedVariableList, List<String> unusedJoinType) {
        visitedDS.add(curDS);
        log.debug("VISITED DS --- ADD --- " + curDS.getAlias());

        collectingVariables(curDS, expr, unusedVariableList, unusedJoinType);

        Expression newExpr = null;
        int varIdx = 0;
        String joinType = null;

        // The index advances only when a pair stays pending, because removing a pair shifts the
        // next one into the same index.
        for (; varIdx < unusedVariableList.size();) {
            Variable[] variables = unusedVariableList.get(varIdx);
            String lhsTable = variables[0].getParent().getName();
            String rhsTable = variables[1].getParent().getName();

            // A pair waiting for a table that has not been visited yet stays pending and is
            // attached to a later data set's expression.
            if (containsJoinDataSet(lhsTable, visitedDS) && containsJoinDataSet(rhsTable, visitedDS)) {

                if (!lhsTable.equals(rhsTable)) {
                    joinType = unusedJoinType.get(varIdx);

                    // For a pair between different tables, an outer join is flipped when the
                    // pair's left side belongs to curDS, so a leftOuter recorded as (cur.x = A.y)
                    // becomes rightOuter.
                    if ((joinType.equals("leftOuter") || joinType.equals("rightOuter")) && lhsTable.equals(curDS.getAlias())) {
                        if (joinType.equals("leftOuter")) {
                            joinType = "rightOuter";
                        } else {
                            joinType = "leftOuter";
                        }
                    }
                }

                ExpressionEvaluator eval = getExpressionEvaluator();
                Operator joinExpr = eval.getOperator("equals", variables);
                joinExpr.setParen(true);
                // Each attached pair is ANDed onto the expression built so far for curDS.
                newExpr = eval.and(new Expression[]{newExpr, joinExpr});

                // Both lists are removed at the same index, which keeps every pair aligned with
                // its recorded join type.
                unusedVariableList.remove(varIdx);
                unusedJoinType.remove(varIdx);
            } else {
                varIdx++;
            }
        }

        // No pair could be attached, so curDS is the first table in the join order and carries no
        // join condition.
        if (newExpr == null) {
            curDS.getJoinInfo().setJoinExpression(null);
            log.debug("NEW EXPR FOR " + curDS.getAlias() + " ---- (FIRST TABLE)");
        } else {
            log.debug("NEW EXPR FOR " + curDS.getAlias() + " ---- " + newExpr.toString());
            // The join type set is the one from the last cross-table pair attached, or null when
            // only same-table pairs were attached.
            curDS.getJoinInfo().setJoinType(joinType);
            curDS.getJoinInfo().setJoinExpression(newExpr);
        }
    }

    /**
     * Adds the pairs of expr whose tables are both this data set or one of its joined data sets,
     * recording curDS's join type at the same index in the parallel list.
     */
    private void collectingVariables(GenericDataSet curDS, Expression expr, List<Variable[]> unusedVariableList, List<String> unusedJoinType) {
        if (expr != null) {

            List<Variable[]> variableList = ExpressionUtils.getAllJoinVariablesForExpression(expr);
            log.debug("Original Expression: " + expr.toString());
            for (Variable[] variables : variableList) {
                if (containsJoinDataSet(variables[0].getParent().getName()) && containsJoinDataSet(variables[1].getParent().getName())) {
                    unusedVariableList.add(variables);
                    unusedJoinType.add(curDS.getJoinInfo().getJoinType());
                }
            }
        }else {
            log.debug("EXPRESSION IS NULL!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        for (Variable[] variables : unusedVariableList) {
            log.debug("UNUSED VARIABLE: " + variables[0].getFullName() + " == " + variables[1].getFullName());
        }
    }

    private void setOriginalJoinInfoExpression(Expression originalJoinInfoExpression) {
        this.originalJoinInfoExpression = originalJoinInfoExpression;
    }

    private Expression getOriginalJoinInfoExpression() {
        return originalJoinInfoExpression;
    }

    /**
     * Adds one edge per equality pair in each joined data set's join expression, between the nodes
     * named by the two variables' parent data sets, weighted by the join info's weight or 1 when
     * there is none.
     */
    private void buildGraphForExistingNodesONLY(Graph graph, Map<String, GenericDataSet> usedDataSets) {

        for (GenericDataSet ds : getJoinedDataSetList()) {

            JoinInfo joinInfo = ds.getJoinInfo();
            int weight = 1;

            if (joinInfo != null) {
                weight = joinInfo.getWeight();
            }

            List<Variable[]> variablePairList = ExpressionUtils.getAllJoinVariablesForExpression(ds.getJoinInfo().getJoinExpression());

            for (Variable[] variablePair : variablePairList) {
                Node n1 = graph.getNodeByIdentifier(variablePair[0].getParent().getName());
                Node n2 = graph.getNodeByIdentifier(variablePair[1].getParent().getName());

                graph.addEdge(n1, n2, null, weight);
            }
        }
    }

    /**
     * Checks whether the input nodes are connected using only edges among themselves, and if so
     * fills datasetsAlreadyJoined in an edge-walk order starting from the subgraph's top node.
     */
    private boolean isConnected(List<Node> inputNodes,
            List<GenericDataSet> datasetsAlreadyJoined) {
        Graph subgraph = new Graph();

        for (Node tmpInput : inputNodes) {
            subgraph.addNode(new Node(tmpInput.getNodeObject()));
        }

        Node topNode;

        ArrayList<Edge> edgeList = new ArrayList<Edge>();

        // Only edges whose two ends are both inputs are copied into the subgraph, with weight 1,
        // since edges through other tables do not count here.
        for (Node tmpInput : inputNodes) {
            for (Edge edge : tmpInput.edges()) {
                if (inputNodes.contains(edge.from()) && inputNodes.contains(edge.to())) {
                    edgeList.add(edge);
                    subgraph.addEdge(subgraph.getNodeByIdentifier(edge.from().toString()), subgraph.getNodeByIdentifier(edge.to().toString()), null, 1);
                }
            }
        }

        // A disconnected subgraph returns false before anything is added, so the caller can still
        // try findMinConnectedPath.
        if (!subgraph.isConnected()) {
            return false;
        }

        topNode = subgraph.findTopNode(subgraph);
        datasetsAlreadyJoined.add(topNode.getNodeObject());

        // Each round takes the first remaining edge touching a data set already joined and adds
        // its other end; for edges B-C and A-B from top A, A-B goes first, then B-C, giving [A, B,
        // C].
        while (edgeList.size() > 0) {
            // process edge
            boolean nextEdgeFound = false;
            for (Edge edge : edgeList) {
                if (datasetsAlreadyJoined.contains(edge.from().getNodeObject()) || datasetsAlreadyJoined.contains(edge.to().getNodeObject())) {

                    if (!datasetsAlreadyJoined.contains(edge.from().getNodeObject())) {
                        datasetsAlreadyJoined.add(edge.from().getNodeObject());
                    }
                    if (!datasetsAlreadyJoined.contains(edge.to().getNodeObject())) {
                        datasetsAlreadyJoined.add(edge.to().getNodeObject());
                    }
                    // The loop breaks right after removing the edge, because continuing to iterate
                    // a list changed inside a for-each would throw
                    // ConcurrentModificationException.
                    edgeList.remove(edge);
                    nextEdgeFound = true;
                    break;
                }
            }
            // No remaining edge reaches the joined set, so the walk cannot continue and false is
            // returned with a partial list already in datasetsAlreadyJoined.
            if (!nextEdgeFound) {
                log.debug("Unresolved Connected Graph2");
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the graph's minimum paths to link the inputs, then merges the paths into one join order
     * in datasetsAlreadyJoined, starting with the first path.
     */
    private List<Node> findMinConnectedPath(Graph graph, ArrayList<Node> inputNodes, List<GenericDataSet> datasetsAlreadyJoined) {

        String myDebugHeader = this.getAlias() + " findMinConnectedPath => ";

        long timeFrame = System.currentTimeMillis();

        // graphOperations must have been set through setGraphOperations before this runs, since it
        // supplies the minimum-path search.
        Vector<Path> outputPathsVector = graphOperations.minPaths(graph, inputNodes, useCorrectMinimumJoinAlgorithm());
        log.debug ( myDebugHeader + "FOUND MIN SET PATH TOOK " + (System.currentTimeMillis() - timeFrame) + " ms" );

        //Harvest the "<join>"s found by the mingraph algorithm, without left:right:type duplicates.
        if ( useAdvancedJoins2() ) {

            List<Join> listOfJoins =createListOfJoinFromVectorOfPath(outputPathsVector);
            Set<String> joinLRTset = new HashSet();
            List<Join> uniqueListOfJoins = new ArrayList<Join>();

            for (Join j : listOfJoins) {

                String key = j.getLeft() + ":" + j.getRight() + ":" + j.getType();

                if (!joinLRTset.contains(key)) {
                    joinLRTset.add(key);
                    uniqueListOfJoins.add(j);
                }
            }

            if (log.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append(myDebugHeader + " graphOperations.minPaths found the following Minimum Join Set [" + listOfJoins.size() + "] : \n");
                for (Join j : uniqueListOfJoins) {
                    sb.append(j.toString() + ", \n");
                }
                sb.append("\n");
                log.debug(sb.toString());
            }

            this.setMinimumQueryJoins(uniqueListOfJoins);
        }

        List<Node> outputNodeList = new ArrayList<Node>();
        if (log.isDebugEnabled()) {
            int pathID = 0;
            for (Path minPath : outputPathsVector) {
                for (Node outputNode : minPath.nodes()) {
                    log.debug(myDebugHeader + "PATH ID = " + pathID + " Output Node2 = " + outputNode.toString());
                }
                pathID++;
            }
        }

        // The first path's nodes are taken in path order and the path is removed from the list, so
        // the loop below only deals with the remaining paths.
        if (outputPathsVector.size() > 0) {
            for (Node outputNode : outputPathsVector.get(0).nodes()) {
                outputNodeList.add(outputNode);
                GenericDataSet ds = outputNode.getNodeObject();
                datasetsAlreadyJoined.add(ds);
            }

            outputPathsVector.remove(0);
        }

        while (outputPathsVector.size() > 0) {

            boolean nextPathFound = false;
            for (Path minPath : outputPathsVector) {

                int curIdx = 0;
                // Finds the first node of the path that is already joined; paths that share no
                // node are skipped this round.
                for (Node outputNode : minPath.nodes()) {
                    GenericDataSet ds = outputNode.getNodeObject();

                    if (datasetsAlreadyJoined.contains(ds)) {
                        break;
                    }
                    curIdx++;
                }
                if (curIdx >= minPath.nodes().size()) {
                    continue;
                }

                // Nodes after the shared node are added going forward, then nodes before it going
                // backward; with joined [A, B, C] and path [D, E, B], E and then D are added.
                for (int i = curIdx + 1; i < minPath.nodes().size(); i++) {
                    Node outputNode = minPath.nodes().get(i);
                    GenericDataSet ds = outputNode.getNodeObject();

                    if (!datasetsAlreadyJoined.contains(ds)) {
                        outputNodeList.add(outputNode);
                        datasetsAlreadyJoined.add(ds);
                    }
                }

                for (int i = curIdx - 1; i >= 0; i--) {
                    Node outputNode = minPath.nodes().get(i);
                    GenericDataSet ds = outputNode.getNodeObject();

                    if (!datasetsAlreadyJoined.contains(ds)) {
                        outputNodeList.add(outputNode);
                        datasetsAlreadyJoined.add(ds);
                    }
                }

                outputPathsVector.remove(minPath);
                nextPathFound = true;
                break;
            }
            // When no remaining path touches the joined set, the merge stops and returns only what
            // it has collected.
            if (!nextPathFound) {
                log.debug ( myDebugHeader + "Cannot resolve find min path" );
                return outputNodeList;
            }
        }

        return outputNodeList;
    }

    /**
     * True when every node after the first has an edge from some earlier node; for [A, B, C] with
     * edges A-B and B-C it is true, while for [A, C, B] it is false because C has no edge from A.
     */
    private boolean isConnectedInOrder(List<Node> inputNodes) {
        //check if they are connected in order
        if (inputNodes.size() <= 1) {
            return true;
        }
        Node fromNode = inputNodes.get(0);
        for (int i = 1; i < inputNodes.size(); i++) {
            boolean isConnected = false;
            for (int j = i - 1; j >= 0; j--) {
                if (inputNodes.get(j).edgeTo(inputNodes.get(i)) != null) {
                    isConnected = true;
                    break;
                }
            }
            if (!isConnected) {
                return false;
            }
        }
        return true;
    }

    /**
     * createListOfJoinFromVectorOfPath
     *
     * Collects the joins on the edges of the given paths.
     *
     * @param vectorOfPath
     *
     * @return listOfJoin
     */
    protected List<Join> createListOfJoinFromVectorOfPath ( Vector<Path> vectorOfPath ) {

         if ( vectorOfPath == null || vectorOfPath.size() <= 0 ) {
             return new ArrayList<Join>();
         }

        List<Join> listOfJoin = new ArrayList<Join>();

        Set<Join> joinSet = new HashSet<Join>();

        for (Path p : vectorOfPath) {
            for (Edge e : p.edges()) {
                Join j = e.join();

                if (!joinSet.contains(j)) {
                    listOfJoin.add(j);
                }
            }

        }

        return listOfJoin;
    }

    /**
     * True when the alias is this data set's own alias or the alias of one of its joined data
     * sets.
     */
    private boolean containsJoinDataSet(String alias) {
        if (this.getAlias().equals(alias)) {
            return true;
        }

        return containsJoinDataSet(alias, getJoinedDataSetList());
    }

    /**
     * Linear search returning the first data set with this alias, or null when none matches.
     */
    private GenericDataSet getJoinDataSet(String alias, List<GenericDataSet> dsList) {
        for (GenericDataSet ds : dsList) {
            if (ds.getAlias().equals(alias)) {
                return ds;
            }
        }

        return null;
    }

    private boolean containsJoinDataSet(String alias, List<GenericDataSet> dsList) {
        return getJoinDataSet(alias, dsList) != null;
    }

    /**
     * This data set comes first and the joined ones follow in list order; a repeated alias keeps
     * its first position but takes the later data set as its value.
     */
    public Map<String, GenericDataSet> getDataSetMap() {
        Map<String, GenericDataSet> map = new LinkedHashMap<String, GenericDataSet>();

        map.put(this.getAlias(), this);

        for (GenericDataSet ds : getJoinedDataSetList()) {
            map.put(ds.getAlias(), ds);
        }

        return map;
    }

    /**
     * A null alias matches only when this data set's own alias is null; any other alias is looked
     * up among the joined data sets.
     */
    public AbstractSemanticLayerDataSet getDataSetByAlias(String alias) {

        if (alias == null) {
            return this.getAlias() == null ? this : null;
        }

        if (alias.equals(this.getAlias())) {
            return this;
        } else {
            return (AbstractSemanticLayerDataSet) getJoinedDataSet(alias);
        }
    }

    /**
     * Join info and columns are cloned into the target; columns are appended to whatever it
     * already holds, and groups, sorts, max rows, filter, flags and table refs are passed through
     * the target's setters.
     */
    public void copyGenericInfo(AbstractSemanticLayerDataSet newDataSet) {

        if (this.getJoinInfo() != null) {
            newDataSet.setJoinInfo((JoinInfo) (this.getJoinInfo()).clone());
        }

        for (Iterator fi = getColumnInfoList().iterator(); fi.hasNext();) {
            SemanticLayerField f = (SemanticLayerField) fi.next();
            newDataSet.addColumnInfo((ColumnInfo)f.clone());
        }

        newDataSet.setGroupList(this.getGroupList());
        newDataSet.setSortList(this.getSortList());
        newDataSet.setMaxRows(this.getMaxRows());
        // Copies the base filter only; row-level security is added later through getFilter with
        // grants.
        newDataSet.setFilter(this.getFilter());
        newDataSet.setHasComplexJoins(this.getHasComplexJoins());
        newDataSet.setTableRefList(this.getTableRefList());


        //order the declared <joinList> into 'tableAlias' dependency order
        List<Join> orderedJoinList = null;

        // The join list is reordered from this data set's table alias when possible; otherwise the
        // declared list is passed on as it is.
        List<Join> joinList = this.getJoinList();
        if (joinList != null && joinList.size() > 0) {

            //there may be a joinList without a JoinInfo
            JoinInfo ourJoinInfo = this.getJoinInfo();

            if (ourJoinInfo != null) {
                String ourTableAlias = ourJoinInfo.getAlias();

                if (ourTableAlias != null && ourTableAlias.length() > 0) {
                    orderedJoinList =  orderJoins(joinList, ourTableAlias);
                }
            }
        }

        if (orderedJoinList != null) {
            newDataSet.setJoinList(orderedJoinList);
        } else {
            newDataSet.setJoinList(joinList);
        }

        newDataSet.isSetSuppressCircularJoins = this.isSetSuppressCircularJoins;
        newDataSet.setSuppressCircularJoins ( this.isSuppressCircularJoins() );

        newDataSet.isSetIncludeAllDataIslandJoins = this.isSetIncludeAllDataIslandJoins;
        newDataSet.setIncludeAllDataIslandJoins( this.isIncludeAllDataIslandJoins() );

        if ( this.getJoinOptions() != null ) {
            newDataSet.setJoinOptions ( this.getJoinOptions() );
        }

    }

    /**
     * Builds a reference data set over this one with a group on the given field's id.
     */
    public AbstractSemanticLayerDataSet getValueDataSet(FieldReference fieldReference) {

        DataSetReference ds = getReference();
        ds.addGroup(fieldReference.getId(), true);
        return ds;
    }

    public DataSetReference getReference() {
        // The reference is created through the datasource resolver under the "dataSetRef" type and
        // gets this data set's resolver, join list and table refs.
        DataSetReference ref = (DataSetReference) getDataSourceResolver().createDataSet("dataSetRef");
        ref.setResourceResolver(getResourceResolver());
        ref.setBaseDataSet(this);
        ref.setJoinList( getJoinList() );
        ref.setTableRefList( getTableRefList() );
        log.debug(this.getAlias() + " copied over joinList size=" + getJoinList().size());
        return ref;
    }

    public void setAlias(String alias) {
        // The alias lives in the join info, so setting one creates join info when it is missing,
        // and getJoinInfo is non-null afterwards.
        if (getJoinInfo() == null) setJoinInfo(new JoinInfo());
        getJoinInfo().setAlias(alias);
    }

    /**
     * Delegates to the joining data set, so a whole tree shares the root's evaluator; at the root,
     * every call re-points the evaluator to this data set and to the resolver's evaluator.
     */
    public DataSetExpressionEvaluator getExpressionEvaluator() {
        AbstractSemanticLayerDataSet joining = (AbstractSemanticLayerDataSet) getJoiningDataSet();
        if (joining != null) {
            return joining.getExpressionEvaluator();
        }
        // The root must have had setExpressionEvaluator called first, or this call throws
        // NullPointerException.
        expressionEvaluator.setDataSet(this);
        if (getResourceResolver() != null) {
            expressionEvaluator.setBase(getResourceResolver().getEvaluator());
        }
        return expressionEvaluator;
    }

    public void setExpressionEvaluator(DataSetExpressionEvaluator ee) {
        expressionEvaluator = ee;
    }

    /**
     * Gets a unique id for this dataset type, used to create and serialize
     * data sets of this type.
     *
     * @return
     */
    public abstract String getDataSetType();

    @Override
    public void copyFrom(SemanticObject obj) {
        if (obj instanceof AbstractSemanticLayerDataSet) {
            AbstractSemanticLayerDataSet set = (AbstractSemanticLayerDataSet) obj;
        }
    }

    public Map<String, Object> getParameterValues() {
        // Read-only view of the inherited parameter value map; callers change values through the
        // setters below.
        return Collections.unmodifiableMap(parameterValues);
    }

    public void setParameterValues(Map newParams) {
        // The map is replaced rather than merged, and every value goes through setParameterValue
        // so that JasperReports parameters are unwrapped.
        parameterValues = new LinkedHashMap<String, Object>();
        for (Object key : newParams.keySet()) {
            setParameterValue((String) key, newParams.get(key));
        }
    }

    public void setParameterValue(String name, Object value) {
        // A JasperReports value parameter is stored as its current value, not as the parameter
        // object.
        if (value instanceof JRValueParameter) {
            value = ((JRValueParameter) value).getValue();
        }
        parameterValues.put(name, value);
    }

    public void setParameterType(String paramName, Class<?> paramType) {
        parameterTypes.put(paramName, paramType);
    }

    public void setParameterTypes(Map<String, Class<?>> parameterTypes) {
        // The caller's map is stored as is, so later changes to it are visible here.
        this.parameterTypes = parameterTypes;
    }

    public Class<?> getParameterType(String paramName) {
        return parameterTypes.get(paramName);
    }

    public Map<String, Class<?>> getParameterTypes() {
        return parameterTypes;
    }

    @Override
    public List<String> validate() {
        List<String> errors = new ArrayList<String>();

        return errors;
    }

    public String getDatasetKey() {
        // The key is this data set's XML serialization produced by the resource resolver.
        return getResourceResolver().toXML(this);
    }

    @Override
    public Object getCacheKey() {
        // The field is cleared so that super.getCacheKey builds it again; the next line relies on
        // super having filled cacheKey.
        this.cacheKey = null;
        super.getCacheKey();
        // Only parameters listed in includedParams enter the key, so with {datasourceURI, foo}
        // only datasourceURI affects caching.
        cacheKey.put("params", new HashMap<String, Object>(getCacheParameterValues()));
        return cacheKey;
    }

    protected Map<String, Object> getCacheParameterValues() {
        Map<String, Object> cacheParamValues = new HashMap<String, Object>();
        for (String paramName : getParameterValues().keySet()) {
            if (includedParams.contains(paramName)) {
                cacheParamValues.put(paramName, getParameterValues().get(paramName));
            }
        }
        return cacheParamValues;
    }

    public boolean equals(Object o) {
        if (!(o instanceof AbstractSemanticLayerDataSet)) {
            return false;
        }
        AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet) o;
        // Two data sets are equal when their join info and their ids both match, with two nulls
        // counting as a match.
        return equalsWithNull(getJoinInfo(), ds.getJoinInfo()) && equalsWithNull(getId(), ds.getId());
    }

    public DataSourceResolver getDataSourceResolver() {
        // The resolver is looked up once and cached: first from the joining data set, then from
        // the resource resolver's default, so later changes in either are not seen.
        if (dataSourceResolver == null && getJoiningDataSet() != null) {
            dataSourceResolver = ((AbstractSemanticLayerDataSet) getJoiningDataSet()).getDataSourceResolver();
        }
        if (dataSourceResolver == null) {
            dataSourceResolver = this.getResourceResolver().getDefaultDataSourceResolver();
        }
        return dataSourceResolver;
    }

    public void setDataSourceResolver(DataSourceResolver dataSourceResolver) {
        this.dataSourceResolver = dataSourceResolver;
    }

    public String toString() {
        // The alias comes first because graph nodes are looked up by this label; the id and then a
        // fixed text are fallbacks.
        if (this.getAlias() != null)
            return this.getAlias();

        if (log.isDebugEnabled())
            log.debug("  unable to do getAlias().  If this is for Graph operations it's a serious problem because this may be used as a Graph Node label and here there ISN'T ONE !");

        if (this.getId() != null)
            return this.getId();

        return "AbstractSemanticLayerDataSet unable to do method toString()";
    }

    public GraphOperations getGraphOperations() {
        // The minimum-path search used by findMinConnectedPath, supplied through the setter.
        return graphOperations;
    }

    public void setGraphOperations(GraphOperations graphOperations) {
        this.graphOperations = graphOperations;
    }

    /**
     *
     * DataStrategyControl is optional.  But is a wrapped element.
     *
     * @return the DataStrategyControl object if declared in metadata.
     *
     */
    @EasyXML.MapTo(EasyXML.Mapping.WrappedElement)
    public DataStrategyControl getDataStrategyControl() {
        return dataStrategyControl;
    }

    public void setDataStrategyControl(DataStrategyControl dataStrategyControl) {
        this.dataStrategyControl = dataStrategyControl;
    }

    /**
     * setJoinedDataSetListFromComplexJoins()
     *
     * Builds the joined data set list from the declared <join>s, one
     * JoinedDataSetReference per right table alias.
     *
     */
    protected void setJoinedDataSetListFromComplexJoins() {

        // Clears and rebuilds the joined data set list from the <join> declarations: the first
        // join to a right alias creates a reference, and later joins to the same alias are ANDed
        // into it.
        List<Join> joinList = this.getJoinList();

        String alias = this.getAlias();
        // The fallback name is used only in the debug header; the overload check below still reads
        // getAlias directly.
        if ( alias == null ) {
            alias = ( this instanceof JdbcTableDataSet ) ? ((JdbcTableDataSet)this).getDatasourceTableName() : this.getId();
        }

        String debugHeader = " --- ASLDS.setJoinedDataSetListFromComplexJoins [" + alias + "]: ";
        if (joinList != null && joinList.size() > 0) {

            // Existing joined references are removed first, so calling this again rebuilds the
            // list instead of appending to it.
            this.clearJoinedDataSetRefs();
            Set<String> joinedAliasSet = new HashSet();

            for (Join join : joinList) {

                // Unparsed join expressions are parsed once and cached on the Join, so later steps
                // can use getParsedExpr; a parse failure becomes IllegalArgumentException.
                if ( join.getParsedExpr() == null && join.getExpr() != null  ) {

                    //parse the <join> 'expr' when it has not been parsed yet
                     Expression joinExpr = null ;
                     try {
                        joinExpr  = getExpressionEvaluator().parseExpression ( join.getExpr() );
                        join.setParsedExpr ( joinExpr );
                     } catch ( Exception e ) {
                         throw new IllegalArgumentException ( "exception parsing join string '" + join.getExpr() + "'", e );
                     }
                }

                log.debug ( debugHeader + " process <join> " + join );
                String rightAlias = join.getRight();

                // A repeated right alias is ANDed into the existing reference; for [A-B on k1, A-B
                // on k2] with base A, reference B ends up with (k1 and k2).
                if (joinedAliasSet.contains(rightAlias)) {

                    //we have to "overload" the current joinExpression with an AND for the current expr

                    if ( ! this.useSimpleJoins() ) {

                        log.debug ( debugHeader +
                                "  we have already seen <join> rightAlias='" + rightAlias + "' so now we need to overload a join Expression" );
                        List<GenericDataSet> currentJDSRList = getJoinedDataSetList();

                        String leftAlias = join.getLeft();

                        boolean seenLeft = false;
                        boolean seenRight = false;

                        String baseAlias = getAlias();
                        if ( baseAlias.equals( leftAlias ) )  seenLeft = true;
                        if ( baseAlias.equals( rightAlias ) )  seenRight = true;

                        // The first reference at which both aliases have been seen receives the
                        // extra condition, and no new columns are registered for it.
                        for ( GenericDataSet ds : currentJDSRList ) {

                            if ( seenLeft && seenRight ) break;

                            String dsRight = ds.getAlias();
                            if ( dsRight.equals ( leftAlias ) ) {
                                seenLeft = true;
                            }
                            if ( dsRight.equals ( rightAlias ) ) {
                                seenRight = true;
                            }

                            if ( seenLeft && seenRight ) {

                                //overload
                                JoinInfo dsJoinInfo = ds.getJoinInfo();
                                Expression existingExpression = dsJoinInfo.getJoinExpression();
                                Expression toAddExpression = join.getParsedExpr();
                                boolean registerNewColumnsFalse = false;

                                Expression overloadedExpression = overloadJoinExpression ( existingExpression, toAddExpression, registerNewColumnsFalse );
                                dsJoinInfo.setJoinExpression ( overloadedExpression );
                                log.debug ( debugHeader + "  new overloaded expr=" + overloadedExpression );
                            }
                        }

                        // A repeated join whose tables cannot both be found among the base and the
                        // references raises IllegalArgumentException.
                        if ( ! ( seenLeft && seenRight ) ) {
                            throw new IllegalArgumentException ( "ERROR expected to find leftAlias='" + leftAlias + ", and rightAlias='" + rightAlias + "' for join overloading.  But seenLeft=" + seenLeft + ", seenRight=" + seenRight );
                        }
                   }
                } else {

                    joinedAliasSet.add ( rightAlias );

                    // Each new reference has this data set as its joining data set and copies its
                    // schema version, table refs and join options, so child lookups resolve the
                    // same way as the parent's.
                    JoinedDataSetReference jdsr = new JoinedDataSetReference();
                    jdsr.setSchemaVersion ( this.getSchemaVersion() );
                    jdsr.setHasComplexJoins(true);
                    jdsr.setJoiningDataSet(this);
                    jdsr.setTableRefList( this.getTableRefList() );

                    jdsr.isSetIncludeAllDataIslandJoins = this.isSetIncludeAllDataIslandJoins;
                    jdsr.setIncludeAllDataIslandJoins( this.isIncludeAllDataIslandJoins() );
                    jdsr.isSetSuppressCircularJoins = this.isSetSuppressCircularJoins;
                    jdsr.setSuppressCircularJoins ( this.isSuppressCircularJoins() );

                    BigDecimal schemaVersion = this.getSchemaVersion();
                    if ( schemaVersion != null && jdsr.getSchemaVersion() == null ) {
                        jdsr.setSchemaVersion ( schemaVersion );
                    }

                    // The join info takes its type, aliases and expression from the <join>, and
                    // the right alias also serves as the target data set id and the reference id.
                    JoinInfo ji = new JoinInfo();
                    ji.setIsComplexJoin(true);
                    ji.setJoinType(join.getType());
                    ji.setAlias(join.getRight());
                    ji.setToDataSetId(join.getRight());

                    ji.setJoinExpressionString(join.getExpr());
                    ji.setJoinExpression(join.getParsedExpr());
                    ji.setLeftTableAlias(join.getLeft());
                    ji.setRightTableAlias(join.getRight());

                    int weight = join.getWeight();
                    // A weight of zero or less becomes 1, so every edge in the join graph has a
                    // positive weight.
                    if ( weight <= 0 ) {
                        weight = 1;
                    }

                    ji.setWeight(weight);

                    jdsr.setJoinInfo(ji);
                    jdsr.setReferenceId(ji.getToDataSetId());
                    joinDataSet(jdsr);
                }
            }

            if ( log.isDebugEnabled() ) {
                String jdsl = printJoinedDataSetList ( true );
                log.debug ( jdsl );
            }
        }
    }

    /**
     * complexJoinSanity
     *
     * Validates the <joinList> against the <tableRefList> and the schema resources;
     * throws with all collected errors.
     */
    protected void complexJoinSanity() {

        // Collects every configuration error in one message and throws it at the end, so one run
        // reports all problems with the join list.
        List<Join> jList = this.getJoinList();
        if ( jList == null || jList.size() <= 0 ) return;

        boolean errors = false;

        List<TableRef> tList = this.getTableRefList();
        StringBuilder sb = new StringBuilder();

        // Joins without any tableRef cannot name declared tables, so this is an error; the checks
        // below still run so their messages are reported too.
        if ( tList.size() <= 0 ) {
            sb.append("Domain Configuration error:  there is a non-empty <joinList> with " + jList.size()
                    + " entries but there is no corresponding <tableRefList>.  In the <tableRefList> there must be a <tableRef> for every table that is referenced in the <joinList>.\n");
            errors = true;
        }

        //first make sure all declared joinList tables have their alias properly declared ?
        Set<String> tSet = new HashSet<String>();
        // Each tableRef is known by its alias, or by its table id when the alias is empty.
        for ( TableRef t : tList ) {
            String alias = t.getTableAlias();
            if ( alias == null || alias.length() <= 0 ) {
                alias =  t.getTableId();
            }
            tSet.add ( alias );
        }

        // Every join needs non-empty left and right aliases that were declared in a tableRef and
        // that differ from each other.
        for ( Join j : jList ) {
            String left = j.getLeft();

            if ( left == null || left.length() <= 0 ) {
                sb.append ( "Error <Join> is missing 'left' table Alias.\n" );
                errors = true;
            } else {
                if ( ! tSet.contains ( left ) ) {
                    sb.append("Error <join> has specified 'left' table alias='"
                            + left + "', but it has not been declared in a <tableRef>.\n");
                    errors = true;
                }
            }

            String right = j.getRight();
            if ( right == null || right.length() <= 0 ) {
                sb.append ( "Error <Join> is missing 'right' table Alias.\n" );
                errors = true;
            } else {
                if ( ! tSet.contains ( right ) ) {
                    sb.append("Error <join> has specified 'right' table alias='"
                               + right + "', but it has not been declared in a <tableRef>.\n");
                    errors = true;
                }
            }

            if ( right != null && right.equals ( left ) ) {
                sb.append ( "Error !  in <join> we've encountered 'left'='" + left + "' which is equal to 'right'='" + right + "'.  For <join> 'left' "
                        + "must be different from 'right'.\n" );
                errors = true;
            }
        }

        Set registeredAliases = new HashSet<String>();

        // This data set's own table alias is the first registered alias and must come from
        // existing join info.
        String ourAlias = getJoinInfo().getAlias();
        registeredAliases.add ( ourAlias );

        /**
         * Each <join> must reference a table alias that was declared before it.
         */
        int joinSequence = 0;
        boolean joinListOrderErrors = false;
        // Each join must touch an alias registered before it, and then registers both of its
        // aliases; from A, [A-B, C-D] fails at entry 2.
        for ( Join j : jList ) {

            joinSequence++;

            String leftTableAlias = j.getLeft();
            String rightTableAlias = j.getRight();

            if ( registeredAliases.contains ( leftTableAlias ) || registeredAliases.contains ( rightTableAlias )  ) {
                //fine this one is OK !
            } else {
                sb.append ( "\n\nError ! \nin <joinList>, <join> entry " + joinSequence + "\n the left tableAlias='" + leftTableAlias + "' has not been previously declared. \nThe <join>s in the <joinList> must be in tableAlias dependency order with all tables having been previously declared.\n" );
                joinListOrderErrors = true;
            }

            registeredAliases.add ( leftTableAlias );
            registeredAliases.add ( rightTableAlias );
        }

        if ( joinListOrderErrors ) {
            sb.append ( "\n<joinInfo tableAlias='" + ourAlias + " />\n" );
            sb.append ( this.printJoinList ( true ) ).append ( "\n" );
            errors = true;
        }

        Set<String> resourceTableIds = new HashSet<String>();
        //every <tableRef> table id must be declared as a jdbcTable or jdbcQuery in <resources>
        Object o = this.getResourceResolver();

        // The resource check runs only when the resolver is a SchemaImpl; other resolver types
        // skip it with a debug message.
        if ( o instanceof SchemaImpl ) {
            SchemaImpl s = ((SchemaImpl) o);
            List resources = s.getResources();
            for ( Object r : resources ) {
                if ( r instanceof JdbcTableDataSet ) {

                    String id = ((JdbcTableDataSet) r).getId();
                    resourceTableIds.add ( id );
                } else  if ( r instanceof JdbcQueryDataSet ) {

                     String id = ((JdbcQueryDataSet) r).getId();
                    resourceTableIds.add(id);
                }
            }

            // The names checked against the jdbcTable and jdbcQuery resource ids are the tSet
            // entries, that is, each tableRef's alias or, when that is empty, its table id.
            for ( String tableId : tSet ) {
                if ( ! resourceTableIds.contains ( tableId ) ) {
                    sb.append("\nError !  There is a <tableRef> with tableId='" + tableId +
                            "', but there is NO <jdbcTable> or <jdbcQuery> in <resources> with an id='" + tableId + "'" );
                    errors = true;
                }
            }

        } else {
            log.debug ( " Unexpected:  getBaseDataSet().getResourceResolver() did not return an instance of "
                    + "com.brirenex.commons.semantic.impl.SchemaImpl instead we got '" + (o == null ? "null" : o.getClass().getName()) + "'" );
        }

        // All collected messages are thrown together as one IllegalArgumentException.
        if ( errors ) {
            throw new IllegalArgumentException ( sb.toString() );
        }
    }

}
