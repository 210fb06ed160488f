/*
 * Builds a semantic-layer schema from the domain designer data, either as a SchemaImpl object or
 * as its XML form. Calculated fields are prepared first, because field lists built later read
 * their used fields. Each selected-data level becomes a standalone data set. Items and groups come
 * from the selected view plus the schema holder's unknown ones. Each data island of the joined
 * data becomes one joined data set. When filters are requested, presentation rules are turned into
 * filter expressions on the standalone and joined data sets, and the rules list shared across
 * islands is consumed as it goes.
 */
package com.brirenex.ji.semantic.domaindesigner;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.JoinedDataSetReference;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.MetaRelation;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaRelationImpl;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.RuleHelper;
import com.brirenex.commons.semantic.rule.expression.ExpressionBuilder;
import com.brirenex.commons.semantic.rule.expression.ExpressionBuilderFactory;
import com.brirenex.ji.semantic.action.DomainDesignerData;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainSchemaBuilder implements DomainDesignerConstants {
    
    /**
     * Used both to pick the data set type of a selected-data level and to decide whether a join's
     * base table is query based.
     */
    private static final String JDBC_QUERY_DATA_SET = "JdbcQueryDataSet";
    
    protected final Log log = LogFactory.getLog(getClass());
    
    private SemanticLayerFactory semanticLayerFactory;
    private ExpressionBuilderFactory expressionBuilderFactory;

    /**
     * Supplies items, item groups and resources that are appended after the generated ones in
     * createSchema.
     */
    private SchemaHolder schemaHolder;
    /**
     * Source read by every build step: joined data, selected data, selected view and rules.
     */
    private DomainDesignerData domainData;
    
    public DomainSchemaBuilder(SemanticLayerFactory semanticLayerFactory, ExpressionBuilderFactory expressionBuilderFactory, SchemaHolder schemaHolder, DomainDesignerData domainData) {
        this.semanticLayerFactory = semanticLayerFactory;
        this.expressionBuilderFactory = expressionBuilderFactory;
        this.schemaHolder = schemaHolder;
        this.domainData = domainData;
    }

    /**
     * Runs the whole build on a fresh schema; addFilters decides whether rule-derived filters are
     * attached to standalone and joined data sets.
     */
    public SchemaImpl createSchema(boolean addFilters) {
        // One id-to-eval-id map, built from the joined data, is shared by the calculated fields of
        // both trees. Used fields are always resolved against the joined data, even for
        // selected-data fields. This must run before any createFieldList call, which reads
        // getUsedFields.
        Map<String, String> idToEvalId = CalculatedFieldImpl.prepareEvalIdMap(domainData.getJoinedData());
        for (MetaEntity entity: domainData.getJoinedData().getEntityMap().values()) {
            if(entity instanceof CalculatedField) {
                CalculatedField calcField = (CalculatedField)entity;
                calcField.setIdToEvalIdMap(idToEvalId);
                //Load all used fields for given calculated field
                calcField.findUsedFields(domainData.getJoinedData());
            }
        }
        for (MetaEntity entity: domainData.getSelectedData().getEntityMap().values()) {
            if(entity instanceof CalculatedField) {
                CalculatedField calcField = (CalculatedField)entity;
                calcField.setIdToEvalIdMap(idToEvalId);
                //Load all used fields for given calculated field
                calcField.findUsedFields(domainData.getJoinedData());
            }
        }
        // The expression builder is bound to this schema's evaluator, so rule filters and the join
        // operators built in createJoinedRef come from the same evaluator.
        SchemaImpl schema = semanticLayerFactory.newSchema();
        ExpressionBuilder expressionBuilder = expressionBuilderFactory.createExpressionBuilder(schema.getEvaluator());
        
        List dataSetList = new ArrayList();
        
        // Every sub-level of the selected root except the one with id crossTablesFieldsLevel
        // becomes one standalone data set, kept in level order.
        for(MetaLevel level : domainData.getSelectedData().getRootLevel().getSubLevels()) {
            if (level.getId().equals("crossTablesFieldsLevel")) continue;
            // If the property is missing, a table data set is built. JdbcQueryDataSet gives a
            // query data set and nullDataSet gives a null data set. Any other value leaves dataSet
            // null and ends in the exception below.
            String dataSetType = (String)level.getProperties().get("dataSetType");
            AbstractSemanticLayerDataSet dataSet = null;
            if (dataSetType != null) {
                if (dataSetType.equals(JDBC_QUERY_DATA_SET)) {
                    dataSet = createJdbcQueryDataSet(level);
                } else if (dataSetType.equals("nullDataSet")) {
                    dataSet = createNullDataSet(schema, level);
                }
            } else {
                dataSet = createJdbcTableDataSet(level);
            }
            if (dataSet != null) {
                if (addFilters) {
                    dataSet.setFilter(getFilterExpression(level, expressionBuilder));
                }
                dataSetList.add(dataSet);
            } else {
                throw new IllegalArgumentException("Can not create DataSet from level '" + level.getId());
            }
        }

        List groups = new ArrayList();
        List items = new ArrayList();
        
        // Splits the selected view by type, keeping view order: ItemGroup instances go to groups
        // and every other object goes to items.
        if(domainData.getSelectedView() != null && domainData.getSelectedView().size() > 0){
            Iterator ii = domainData.getSelectedView().iterator();
            while(ii.hasNext()){
                Object o = ii.next();
                if(o instanceof ItemGroup){
                    groups.add((ItemGroup)o);
                }else{
                    items.add(o);
                }
            }
        }
        // Unknown groups and items held by the schema holder go after those taken from the view.
        if (schemaHolder.getUnknownItemGroups().size() > 0) {
            groups.addAll(schemaHolder.getUnknownItemGroups());
        }
        if (schemaHolder.getUnknownItems().size() > 0) {
            items.addAll(schemaHolder.getUnknownItems());
        }
        schema.setItemGroups(groups);
        schema.setItems(items);

        // Resource order is standalone data sets, then one joined data set per island with
        // relations, then the holder's unknown resources.
        dataSetList.addAll(createJoins(schema, domainData, expressionBuilder, addFilters));
        if (schemaHolder.getUnknownResources().size() > 0) {
            dataSetList.addAll(schemaHolder.getUnknownResources());
        }
        schema.setResources(dataSetList);
        return schema;
    }
    
    /**
     * Always includes filters before serializing through the factory.
     */
    public String createSchemaXml() {
        SchemaImpl schema = createSchema(true);
        return semanticLayerFactory.getXMLFromSchema(schema);
    }
    
    /**
     * Builds one level's filter from the rules whose field ids match the level's items. Rules are
     * read from a copy, so domainData's list is never consumed here, unlike in createJoins. Field
     * ids resolve only against this level's items, with false as the last builder flag.
     */
    private Expression getFilterExpression(MetaLevel level, ExpressionBuilder expressionBuilder) {
        List<PresentationRule> rules = new ArrayList<PresentationRule>(domainData.getRules());
        List<PresentationRule> levelRules = getTableRules(level, rules);

        // expression map
        final Map<String, MetaEntity> itemMap = getItemMap(level);
        Expression filterExpression = expressionBuilder.buildRulesExpression(levelRules, new HashMap<String, Expression>(), new ExpressionBuilder.FieldResolver(){

            public Expression getFieldExpression(String fieldId, ExpressionBuilder expressionBuilder) {
                return expressionBuilder.buildFieldExpression(fieldId, itemMap, false);
            }});
        return filterExpression;
    }

    /**
     * Builds the filters of both tables of a relation, concatenates them, then removes those rules
     * from the caller's shared list. A table's rules are therefore applied once: for relations A-B
     * then B-C, the first call takes A's and B's rules and the second finds only C's.
     */
    private Expression getFilterExpressionAndRemoveUsedRules(MetaRelationImpl join, ExpressionBuilder expressionBuilder, List<PresentationRule> rules, final Map<String, MetaEntity> itemMap) {
        MetaEntity leftEntity = join.getLeftEntity();
        MetaEntity rightEntity = join.getRightEntity();

        MetaLevelImpl leftLevel = (MetaLevelImpl)leftEntity.getParentLevel();
        MetaLevelImpl rightLevel = (MetaLevelImpl)rightEntity.getParentLevel();

        List<PresentationRule> leftLevelRules = getTableRules(leftLevel, rules);
        List<PresentationRule> rightLevelRules = getTableRules(rightLevel, rules);

        // Field ids resolve against the caller's map, which covers every table touched by the
        // island's relations, with true as the last builder flag.
        Expression leftLevelFilterExpression = expressionBuilder.buildRulesExpression(leftLevelRules, new HashMap<String, Expression>(), new ExpressionBuilder.FieldResolver(){
            public Expression getFieldExpression(String fieldId, ExpressionBuilder expressionBuilder) {
                return expressionBuilder.buildFieldExpression(fieldId, itemMap, true);
            }
        });
        Expression rightLevelFilterExpression = expressionBuilder.buildRulesExpression(rightLevelRules, new HashMap<String, Expression>(), new ExpressionBuilder.FieldResolver(){
            public Expression getFieldExpression(String fieldId, ExpressionBuilder expressionBuilder) {
                return expressionBuilder.buildFieldExpression(fieldId, itemMap, true);
            }
        });
        Expression filterExpression = expressionBuilder.concatExpressions(leftLevelFilterExpression, rightLevelFilterExpression);

        // remove used rules
        rules.removeAll(leftLevelRules);
        rules.removeAll(rightLevelRules);

        return filterExpression;
    }

    /**
     * Gathers the rules of every item of the level, appended in item order; a level with no items
     * gives an empty list.
     */
    private List<PresentationRule> getTableRules(MetaLevel level, List<PresentationRule> rules) {
        List<PresentationRule> tableRules = new ArrayList<PresentationRule>();
        for (MetaItem item: level.getItems()) {
            String id = item.getId();
            tableRules.addAll(RuleHelper.getRulesByFieldId(id, rules));
        }
        return tableRules;
    }

    /**
     * Maps item id to item for one level; if two items share an id, the later one wins.
     */
    private Map<String, MetaEntity> getItemMap(MetaLevel level) {
        Map<String, MetaEntity> itemMap = new HashMap<String, MetaEntity>();
        for (MetaItem item: level.getItems()) {
            String id = item.getId();
            itemMap.put(id, item);
        }
        return itemMap;
    }

    /**
     * Builds one joined data set per island of the joined tree, linking its tables through the
     * island's relations and, if asked, merging rule filters into it. The rules copy is shared by
     * all islands, so each rule is consumed once overall.
     */
    private List createJoins(SchemaImpl schema, DomainDesignerData designerData, ExpressionBuilder expressionBuilder,
                             boolean addFilters) {
        List result = new ArrayList();
        MetaDataImpl joinsTree = designerData.getJoinedData();
        // Property mapping a set of level ids to the relations among those levels.
        Map<Set<String>, List<MetaRelation>> island2joinMap =
                (HashMap<Set<String>, List<MetaRelation>>)joinsTree.getProperties().get("island2joinMap");
        List<MetaLevel> islands = joinsTree.getRootLevel().getSubLevels();
        List<PresentationRule> rules = new ArrayList<PresentationRule>(domainData.getRules());
        List<MetaRelationImpl> relations = new ArrayList<MetaRelationImpl>();

        for (MetaLevel dataIsland : islands) {
            // Takes the relations of the entry whose key set holds the island id or one of its
            // sub-level ids; if several match, the last one wins. The list is copied so removals
            // below leave the stored map intact. An island with no match keeps the list left by
            // the previous island, which the loop below has emptied, so it is skipped.
            for (Map.Entry<Set<String>, List<MetaRelation>> entry : island2joinMap.entrySet()) {
                for (String levelId : entry.getKey()) {
                    if (levelId.equals(dataIsland.getId())) {
                        relations = new ArrayList(entry.getValue());
                    } else {
                        if (dataIsland.getSubLevels() != null) {
                            for (MetaLevel subLevel : dataIsland.getSubLevels()) {
                                if (levelId.equals(subLevel.getId())) {
                                    relations = new ArrayList(entry.getValue());
                                }
                            }
                        }
                    }
                }
            }

            // This island property becomes the id of the joined data set.
            String dataIslandId = (String)dataIsland.getProperties().get("itemId");
            if (relations.size() == 0) {
                continue;
            }
            // Maps table itemId to alias, and the alias is always the itemId here. A table enters
            // the map when it becomes the base or is joined, and createJoinedRef uses the map to
            // tell which side of a relation is already linked.
            Map table2alias = new HashMap();
            JdbcBaseDataSet joinDataSet = null;

            // Item maps of all tables in the island's relations, used to resolve field ids in join
            // filters.
            Map<String, MetaEntity> entityMap = createEntityMap(relations);
            // Repeats passes over the remaining relations. A relation is linked only once one of
            // its tables is already linked. For [C-D, A-B, B-C], pass one makes C the base and
            // links D and B, pass two links A. A pass that links nothing would loop forever, so it
            // throws instead.
            while(relations.size() > 0) {
                List usedRelations = new ArrayList();
                for (MetaRelationImpl join : relations) {
                    MetaEntity leftEntity = join.getLeftEntity();
                    MetaEntity rightEntity = join.getRightEntity();

                    // The base is the left table of the first relation visited; its dataSetType
                    // picks a table or query data set, and its data source comes from the left
                    // field.
                    if (joinDataSet == null) {
                        // create join base DataSet
                        MetaLevelImpl table = (MetaLevelImpl)leftEntity.getParentLevel();
                        boolean isQueryBased = JDBC_QUERY_DATA_SET.equals(table.getProperties().get("dataSetType"));

                        String fieldId = (String)leftEntity.getProperties().get("itemId");
                        String tableId = (String)table.getProperties().get("itemId");
                        String tableName = (String)table.getProperties().get("table");
                        String query = (String)table.getProperties().get("query");
                        String datasourceId = (String)leftEntity.getProperties().get("dataSource");

                        String alias = tableId;

                        if (!isQueryBased) {
                            joinDataSet = (JdbcTableDataSet)semanticLayerFactory.createDataSet("jdbcTable");
                            ((JdbcTableDataSet)joinDataSet).setTableName(tableName);
                        } else {
                            joinDataSet = (JdbcQueryDataSet)semanticLayerFactory.createDataSet("jdbcQuery");
                            ((JdbcQueryDataSet)joinDataSet).setQuery(query);
                        }
                        joinDataSet.setId(dataIslandId);
                        joinDataSet.setDatasourceId(datasourceId);
                        joinDataSet.setResourceResolver(schema);
                        joinDataSet.setJoinInfo(new JoinInfo());
                        joinDataSet.getJoinInfo().setAlias(alias);
                        joinDataSet.getJoinInfo().setReferenceId(tableId);
                        // Started empty so createJoinedRef can scan the existing references.
                        joinDataSet.setJoinedDataSetList(new ArrayList());
                        table2alias.put(tableId, alias);
                    }

                    boolean idRefCreated = createJoinedRef(schema, joinDataSet, join, table2alias);
                    if (idRefCreated) {
                        usedRelations.add(join);
                    }

                    // A filter is built for every relation visited in a pass, linked or not; the
                    // removal of used rules keeps each table's rules from being added twice.
                    if (addFilters) {
                        Expression createdFilter = getFilterExpressionAndRemoveUsedRules(join, expressionBuilder, rules, entityMap);
                        Operator newDataSetFilter;
                        Expression dataSetFilter = joinDataSet.getFilter();

                        // An existing filter that is not an and operator is wrapped in a new and
                        // so the new rules join it as further operands; the cast assumes the
                        // filter is an Operator.
                        if (dataSetFilter == null || ((Operator)dataSetFilter).getName().equals("and")) {
                            newDataSetFilter = (Operator)dataSetFilter;
                        } else {
                            newDataSetFilter = expressionBuilder.getExpressionEvaluator().getOperator("and", new Expression[0]);
                            newDataSetFilter.addOperand((Operator)dataSetFilter);
                        }
                        if (newDataSetFilter != null && createdFilter != null) {
                            createdFilter = expressionBuilder.concatExpressions(newDataSetFilter, createdFilter);
                        }
                        // When the relation's tables contribute no rules, the filter built so far
                        // stays unchanged.
                        if (createdFilter != null) { // if there are table rules
                            joinDataSet.setFilter(createdFilter);
                        }
                    }
                }

                if (usedRelations.size() == 0) {
                    throw new IllegalArgumentException("Error creating join ref.");
                }
                relations.removeAll(usedRelations);
            }

            // Each table's fields are prefixed with its alias from table2alias; a sub-level never
            // linked has no entry and gets unprefixed field ids.
            List fieldList = new ArrayList();
            Iterator tables = dataIsland.getSubLevels().iterator();
            while (tables.hasNext()) {
                MetaLevelImpl table = (MetaLevelImpl)tables.next();
                String tableId = (String)table.getProperties().get("itemId");
                fieldList.addAll(createFieldList(table, (String)table2alias.get(tableId)));
            }

            fieldList.addAll(createFieldList(dataIsland, null));  // fields defined on the island level itself
            joinDataSet.setFieldList(fieldList);

            if (addFilters) {
                // Rules on the island's own items, resolved only against those items, are
                // concatenated after the join filters.
                Expression calculatedFieldsFilter = getFilterExpression(dataIsland, expressionBuilder);
                if (calculatedFieldsFilter != null) {
                    Expression dataSetFilter = joinDataSet.getFilter();
                    if (dataSetFilter != null) {
                        joinDataSet.setFilter(expressionBuilder.concatExpressions(dataSetFilter, calculatedFieldsFilter));
                    } else {
                        joinDataSet.setFilter(calculatedFieldsFilter);
                    }
                }
            }
            result.add(joinDataSet);
        }
        return result;
    }

    /**
     * Merges the item maps of both tables of every relation into one map; items with equal ids
     * from later tables overwrite earlier ones.
     */
    private Map<String, MetaEntity> createEntityMap(List relations) {
        Map<String, MetaEntity> entityMap = new HashMap<String, MetaEntity>();
        Iterator joins = relations.iterator();

        while (joins.hasNext()) {
            MetaRelationImpl join = (MetaRelationImpl)joins.next();

            MetaEntity leftEntity = join.getLeftEntity();
            MetaEntity rightEntity = join.getRightEntity();

            MetaLevelImpl leftLevel = (MetaLevelImpl)leftEntity.getParentLevel();
            MetaLevelImpl rightLevel = (MetaLevelImpl)rightEntity.getParentLevel();
            entityMap.putAll(getItemMap(leftLevel));
            entityMap.putAll(getItemMap(rightLevel));
        }
        return entityMap;
    }
    
    /**
     * Links one relation to the joined data set. Returns false, changing nothing, when neither
     * table is linked yet; otherwise it adds a new joined reference or extends an existing
     * reference's condition, and returns true.
     */
    private boolean createJoinedRef(Schema schema, JdbcBaseDataSet joinDataSet, MetaRelationImpl join, Map table2alias) {
        MetaEntity leftEntity = join.getLeftEntity();
        MetaEntity rightEntity = join.getRightEntity();
        String joinType = null;
        if (join.getProperties() != null) {
            joinType = (String)join.getProperties().get("type");
        }

        MetaLevelImpl leftTable = (MetaLevelImpl)leftEntity.getParentLevel();
        MetaLevelImpl rightTable = (MetaLevelImpl)rightEntity.getParentLevel();

        String leftFieldId = (String)leftEntity.getProperties().get("itemId");
        String leftTableId = (String)leftTable.getProperties().get("itemId");
        String leftDatasourceId = (String)leftEntity.getProperties().get("dataSource");
        // Aliases equal the table itemIds, matching the values stored in table2alias.
        String leftAlias = (String)leftTable.getProperties().get("itemId");

        String rightFieldId = (String)rightEntity.getProperties().get("itemId");
        String rightTableId = (String)rightTable.getProperties().get("itemId");
        String rightDatasourceId = (String)rightEntity.getProperties().get("dataSource");
        String rightAlias = (String)rightTable.getProperties().get("itemId");

        String joinId = null;
        String joinedId = null;
        String joinAlias = null;
        String joinedAlias = null;
        String joinedTableId = null;
        String joinFieldId = null;
        String joinedFieldId = null;

        String ltAlias = null;
        String rtAlias = null;

        boolean isRightEntityJoined = false;

        // When both tables are linked, the side whose alias is the base alias is taken as the
        // joining side; otherwise the left table joins and the right is joined. If only one table
        // is linked, the other one is the joined side.
        if(table2alias.containsKey(leftTableId) && table2alias.containsKey(rightTableId)){
            ltAlias = (String)table2alias.get(leftTableId);
            rtAlias = (String)table2alias.get(rightTableId);
            if(joinDataSet.getAlias().equals(rtAlias)){
                isRightEntityJoined = false;
                joinAlias = rtAlias;
            }else{
                isRightEntityJoined = true;
                joinAlias = ltAlias;
            }
        }else if(table2alias.containsKey(leftTableId)){
            isRightEntityJoined = true;
            joinAlias = (String)table2alias.get(leftTableId);
        }else if(table2alias.containsKey(rightTableId)){
            isRightEntityJoined = false;
            joinAlias = (String)table2alias.get(rightTableId);
        }else{
            return false;
        }

        if(isRightEntityJoined){
            joinId = leftFieldId;
            joinedId = rightFieldId;
            joinedAlias = rightAlias;
            joinedTableId = rightTableId;
        }else{
            joinId = rightFieldId;
            joinedId = leftFieldId;
            joinedAlias = leftAlias;
            joinedTableId = leftTableId;
        }
        // Qualified field ids, e.g. alias orders and field customer_id give orders.customer_id;
        // they key the variable map below.
        joinFieldId = new StringBuffer().append(joinAlias).append('.').append(joinId).toString();
        joinedFieldId = new StringBuffer().append(joinedAlias).append('.').append(joinedId).toString();

        JoinedDataSetReference joinedDataSetRef = new JoinedDataSetReference();

        JoinInfo joinInfo = new JoinInfo();
        joinInfo.setToDataSetId(joinedTableId);
        joinInfo.setAlias(joinedAlias);
        joinInfo.setToField(joinedAlias + '.' + joinedId);
        // Only fullOuter, leftOuter and rightOuter are kept as given; any other value, or no type
        // property, becomes inner.
        if(joinType != null){
            if(joinType.equals("fullOuter")){
                joinInfo.setJoinType("fullOuter");
            }else if(joinType.equals("leftOuter")){
                joinInfo.setJoinType("leftOuter");
            }else if(joinType.equals("rightOuter")){
                joinInfo.setJoinType("rightOuter");
            }else{
                joinInfo.setJoinType("inner");
            }
        }else{
            joinInfo.setJoinType("inner");
        }

        joinInfo.setFromField(joinAlias + '.' + joinId);

        ExpressionEvaluator evaluator = schema.getEvaluator();
        Map<String, Expression> variablesMap = new HashMap<String, Expression>();
        // Each qualified id maps to a variable for the field, wrapped around a variable for its
        // alias, both resolved on the joined data set.
        variablesMap.put(joinFieldId, new ResourceVariable(joinDataSet, joinId, new ResourceVariable(joinDataSet, joinAlias)));
        variablesMap.put(joinedFieldId, new ResourceVariable(joinDataSet, joinedId, new ResourceVariable(joinDataSet, joinedAlias)));

        boolean isCompositeJoin = false;
        Operator compositeOperator = null;


        // A composite condition is only possible when both tables were already linked before this
        // relation.
        if (ltAlias == null || rtAlias == null) {
            // not a composite join
        } else {
            // The base alias counts as found, then existing references are scanned; the first
            // reference after which both aliases have been seen is the one whose condition is
            // extended.
            boolean ltFound = false;
            boolean rtFound = false;
            if (joinDataSet.getAlias().equals(ltAlias)) {
                ltFound = true;
            }
            if (joinDataSet.getAlias().equals(rtAlias)) {
                rtFound = true;
            }
            Iterator iter = joinDataSet.getJoinedDataSetList().iterator();
            while(iter.hasNext()){
                JoinedDataSetReference ref = (JoinedDataSetReference)iter.next();
                JoinInfo joinedJoinInfo = ref.getJoinInfo();
                if(ltAlias.equals(joinedJoinInfo.getAlias())){
                    ltFound = true;
                }
                if (rtAlias.equals(joinedJoinInfo.getAlias())) {
                    rtFound = true;
                }
                if (ltFound && rtFound) {
                    compositeOperator = (Operator)joinedJoinInfo.getJoinExpression();
                    joinedDataSetRef = ref;
                    isCompositeJoin = true;
                    break;
                }
            }
        }
        Operator op = null;
        Operator currentJoinOperator = evaluator.getOperator("equals", new Expression[0]);

        // The two branches put the operands in the same order, so the equals operator always reads
        // left field then right field of the relation.
        if (isRightEntityJoined) {
            currentJoinOperator.addOperand(variablesMap.get(joinFieldId));
            currentJoinOperator.addOperand(variablesMap.get(joinedFieldId));
        } else {
            currentJoinOperator.addOperand(variablesMap.get(joinedFieldId));
            currentJoinOperator.addOperand(variablesMap.get(joinFieldId));
        }


        // An existing single equals is wrapped with the new one in a fresh and operator. An
        // existing and operator gets the new equals appended in place, changing the stored
        // reference's expression directly.
        if (compositeOperator == null) {
            op = currentJoinOperator;
        } else {
            if (compositeOperator.getName().equals("equals")){
                op = evaluator.getOperator("and", new Expression[0]);
                op.addOperand(compositeOperator);
                op.addOperand(currentJoinOperator);
            } else if (compositeOperator.getName().equals("and")) {
                op = compositeOperator;
                op.addOperand(currentJoinOperator);
            }
        }
        joinInfo.setJoinExpression(op);

        // A composite relation only updates the existing reference's expression and join string;
        // the new JoinInfo is dropped and table2alias stays unchanged.
        if (isCompositeJoin) {
            JoinInfo existingJi = joinedDataSetRef.getJoinInfo();
            existingJi.setJoinExpression(op);
            joinedDataSetRef.setJoinString(existingJi.toString());
        } else {
            joinedDataSetRef.setJoiningDataSet(joinDataSet);
            joinedDataSetRef.setJoinString(joinInfo.toString());
            joinedDataSetRef.setJoinInfo(joinInfo);

            // Registering the joined table lets later relations in the same or later passes attach
            // to it.
            joinDataSet.joinDataSet(joinedDataSetRef);
            table2alias.put(joinedTableId, joinedAlias);

        }
        return true;
    }

    /**
     * Standalone query data set: id, query and data source come from the level's properties, and
     * fields are not alias-prefixed.
     */
    private JdbcQueryDataSet createJdbcQueryDataSet(MetaLevel level) {
        JdbcQueryDataSet dataSet = (JdbcQueryDataSet)semanticLayerFactory.createDataSet("jdbcQuery");
        dataSet.setId((String)level.getProperties().get("itemId"));
        dataSet.setQuery((String)level.getProperties().get("query"));
        dataSet.setDatasourceId((String)level.getProperties().get("dataSource"));
        dataSet.setFieldList(createFieldList(level, null));
        return dataSet;
    }

    /**
     * Standalone table data set built the same way, with the table name instead of a query.
     */
    private JdbcBaseDataSet createJdbcTableDataSet(MetaLevel level) {
        JdbcTableDataSet dataSet = (JdbcTableDataSet)semanticLayerFactory.createDataSet("jdbcTable");
        dataSet.setId((String)level.getProperties().get("itemId"));
        dataSet.setTableName((String)level.getProperties().get("table"));
        dataSet.setDatasourceId((String)level.getProperties().get("dataSource"));
        dataSet.setFieldList(createFieldList(level, null));
        return dataSet;
    }

    /**
     * Created through the schema rather than the factory; it carries no table or query, only id,
     * data source and fields.
     */
    private NullDataSet createNullDataSet(SchemaImpl schema, MetaLevel level) {
        NullDataSet dataSet = (NullDataSet)schema.createDataSet("null");
        dataSet.setId((String)level.getProperties().get("itemId"));
        dataSet.setDatasourceId((String)level.getProperties().get("dataSource"));
        dataSet.setFieldList(createFieldList(level, null));
        return dataSet;
    }

    /**
     * Turns a level's items into schema fields, optionally prefixing ids with a table alias and
     * rewriting calculated-field expressions.
     */
    private List createFieldList(MetaLevel entity, String alias) {
        // Matches the last dot-free run at the end of the id, e.g. public.orders.amount gives
        // amount; an empty id or one ending in a dot has no match.
        Pattern idPattern = Pattern.compile("([^\\.])+$");
        List fieldList = new ArrayList();

        Iterator items = entity.getItems().iterator();

        while(items.hasNext()) {
            MetaItemImpl item = (MetaItemImpl)items.next();
            String id = null;
            String originalId = (String)item.getProperties().get("originalId");
            String type = (String)item.getProperties().get("JavaType");

            Matcher matcher = idPattern.matcher(originalId);
            if (matcher.find()) {
                id = matcher.group(0);
            } else {
                throw new IllegalArgumentException("Incorrect field id from: " + originalId + " for entity: " + entity.getId());
            }

            // With alias orders, amount becomes orders.amount; a null or empty alias leaves the id
            // bare.
            if(alias != null && alias.length() > 0){
                id = new StringBuffer().append(alias).append('.').append(id).toString();
            }

            SemanticLayerField field = new SemanticLayerField();
            field.setId(id);
            field.setType(type);
            if (item instanceof CalculatedField) {
                CalculatedField cf = (CalculatedField) item;
                String schemaExpr = cf.getExpressionString();
                // Expressions are rewritten only for unprefixed fields, that is standalone data
                // sets and island-level fields; table fields inside a joined data set keep the
                // expression as stored.
                if (alias == null || alias.length() == 0) {
                    // On an island level only used fields whose parent level is also an island
                    // have their expression ids replaced by their itemId passed through
                    // SemanticDataService.rq; constant calculated fields are never replaced in
                    // either branch.
                    if (Boolean.parseBoolean(entity.getPropertyString("isIsland"))) {
                        for (MetaItem usedField : cf.getUsedFields()) {
                            if (usedField instanceof CalculatedField && ((CalculatedField)usedField).isConstant())
                                continue;
                            if (!Boolean.parseBoolean(usedField.getParentLevel().getPropertyString("isIsland")))
                                continue;
                            schemaExpr = CalculatedFieldImpl.getReplacedExpression(schemaExpr,
                                    CalculatedFieldImpl.getExpressionId(usedField),
                                    SemanticDataService.rq(usedField.getPropertyString("itemId")));
                        }
                    } else {
                        // Outside islands every non-constant used field's expression id is
                        // replaced by its itemId passed through SemanticDataService.rq.
                        for (MetaItem usedField : cf.getUsedFields()) {
                            if (usedField instanceof CalculatedField && ((CalculatedField)usedField).isConstant())
                                continue;
                            schemaExpr = CalculatedFieldImpl.getReplacedExpression(schemaExpr,
                                    CalculatedFieldImpl.getExpressionId(usedField),
                                    SemanticDataService.rq(usedField.getPropertyString("itemId")));
                        }
                    }
                }
                field.setDataSetExpression(schemaExpr);
            }
            fieldList.add(field);
        }
        return fieldList;
    }

}
