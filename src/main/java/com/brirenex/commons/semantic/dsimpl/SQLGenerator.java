/*
 * Turns a semantic-layer dataset into the text of one SQL select statement. It walks expression
 * trees and appends SQL to a single string buffer. getSQL(aliasMap) fixes the clause order: limit
 * snippets, the field list, from, joins, where, group by, order by, then the trailing limit. Each
 * expression node is passed through walk to a handler such as comparison, logical, in, literal or
 * variable, and each handler writes into the buffer. Nested pieces such as function arguments,
 * value lists, field expressions and embedded queries are rendered by clones that get a fresh
 * buffer. Function, cast and order templates are Groovy scripts whose result is either SQL text or
 * a new expression to render. The dialect, the templates, the table alias map, the Groovy runner
 * and the dataset come in through setters and must all be set before generating.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.ArithmeticOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.InListHandler;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.groovy.ScriptRunner;
import com.brirenex.commons.semantic.expr.BooleanExpressionOptimizer;
import com.brirenex.commons.semantic.expr.ExpressionListExtractor;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.JSProfileAttributeException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.util.JRQueryChunkHandler;
import net.sf.jasperreports.engine.util.JRQueryParser;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The protected handlers below are the per-node hooks reached through walk. Each one appends its
 * own piece of SQL to the shared buffer, and walk runs the boolean optimizer before passing a node
 * on to them.
 */
public class SQLGenerator extends ExpressionWalker {

    /**
     * Handed to InListHandler.splitInList in inList as the most values one IN list may carry.
     */
    private int maxInClauseValues = 1000;

    /**
     * getSQL asks for only the first three positions. A position with no entry in limitSQLMap adds
     * nothing.
     */
    public enum LimitPosition {AT_BEGINNING, BEFORE_FIELD_LIST, AT_END,
                               AT_BEGINNING_OF_UNION, BEFORE_ORDER_BY_OF_UNION, NONE}

    /**
     * getLimitSQL replaces this token in each snippet with the dataset's maxRows.
     */
    public static final String LIMIT_PLACEHOLDER = "_row_limit_";

    /**
     * Used both as the key of the template applied to every order-by column and as the operator
     * name built for it in getOrderOptionSQL.
     */
    public static final String ORDER_OPTION = "orderOption";

    public static final String DIVIDE = "divide";

    public static final String USE_DEFAULT_DB_CASE_FOR_IDS = "USE_DEFAULT_DB_CASE_FOR_IDS";
    public static final String LEAVE_ORIGINAL_CASE_FOR_IDS = "LEAVE_ORIGINAL_CASE_FOR_IDS";

    private static final Log log = LogFactory
            .getLog(SQLGenerator.class);

    /**
     * Set as the expected type on a clone's caller context when a field expression is rendered
     * below the top level. It makes walk run the boolean optimizer there as well.
     */
    private static final String VARIABLE_TO_OPTIMIZE_TYPE = "variableToOptimizeType";
    
    private Dialect sqlDialect = null;
    /**
     * Output buffer. init replaces it, done sets it to null, and clone gives the copy its own, so
     * nested rendering never writes into the parent's text.
     */
    private StringBuffer sql = new StringBuffer();
    private Map<String, String> functionTemplates;
    /**
     * Maps a dataset alias to the alias written in SQL, which may be shortened by
     * createTableAliasesMapping. getTableSQL reads it without a null check, so it must be set
     * before tables are rendered.
     */
    private Map<String, String> tableAliasesMap;
    /**
     * Select-list alias to field, recorded by getSQL. getFieldSQL uses it to write an alias in
     * place of the full expression.
     */
    Map<String, ColumnInfo> fieldAliasMap;
    private ScriptRunner groovyRunner;
    /**
     * Recorded by getSQL(Expression, boolean) and passed on to the clones that function and
     * generateSQLForFunction create.
     */
    private boolean inlineExpr;
    private JdbcBaseDataSet dataSet;
    private static final String ENCODING = "UTF-8";
    /**
     * A Boolean that getAliasMapping unboxes, so it must be set before alias mapping.
     */
    private Boolean dbIdentifiersLimitInChars;
    private LimitPosition limitPosition = LimitPosition.NONE;
    private String limitKeyword = null;
    private boolean usePlainStringForDecimal = false;
    /**
     * SQL snippet for each limit position. Each snippet may contain LIMIT_PLACEHOLDER.
     */
    private Map<LimitPosition, String> limitSQLMap = new HashMap<LimitPosition, String>();
    /**
     * Set once getSQL hands the work to the union generator. From then on limit() appends nothing
     * for this instance.
     */
    private boolean doUnion = false;
    private boolean ignoreLimitWhenFetchingAllRows = false;
    /**
     * Passed to BooleanExpressionOptimizer on every optimizing walk.
     */
    private boolean databaseSupportsBooleanType = true;


    /**
     * Switches the dialect to its default identifier case only when the main dataset or one of its
     * joined datasets wraps a query.
     */
    public void determineDefaultCaseForIds() {
        if( dataSetHasWrappedQuery() ){
            sqlDialect.useDefaultCaseForIds();
        }
    }

    /**
     * Builds the select statement for the fields in the given alias map.
     * Union queries are delegated to {@link UnionSQLGenerator}.
     */
    public String getSQL(Map<String, ColumnInfo> aliasMap) {
        // Union datasets are built by a UnionSQLGenerator over this instance. The flag also stops
        // this instance from adding limit snippets.
        if (UnionSQLGenerator.doUnionQuery(getDataSet())) {
            doUnion = true;
            return new UnionSQLGenerator(this).getSQL(aliasMap);
        }
        this.fieldAliasMap = aliasMap;
        // Starts a fresh buffer. This matters because done() left the previous one null.
        init();
        limit(LimitPosition.AT_BEGINNING);
        append("select ");
        // The clause context is updated before each clause, because walk passes it to the
        // optimizer.
        selectStatementContext = SelectStatementContext.IN_FIELD_LIST;
        limit(LimitPosition.BEFORE_FIELD_LIST);
        // The sorted copy makes the select list alphabetical by alias, whatever order the map was
        // filled in.
        SortedSet<String> keys = new TreeSet<String>(aliasMap.keySet());
        boolean first = true;
        for (String alias : keys) {
            if (first) {
                first = false;
            } else {
                append(", ");
                newline();
            }
            // The discriminator column, when present, is written as a constant rather than as its
            // field SQL.
            String fieldSQL = substituteFieldValueForUnusedGroup(alias);
            if (fieldSQL == null) {
                fieldSQL = getSQL(((SemanticLayerField) aliasMap.get(alias)), true);
            }
            append(fieldSQL);
            String aliasSQL = getSqlDialect().quoteIdentifier(alias);
            // Skips a redundant "as". For example, a field rendered as the quoted alias itself
            // would otherwise become "x as x".
            if (!aliasSQL.equals(fieldSQL)) {
                append(" as " + aliasSQL);
            }
        }
        newline();
        selectStatementContext = SelectStatementContext.IN_FROM_CLAUSE;
        append("from " + getTableSQL(getDataSet()));
        newline();
        doJoins();
        if (getDataSet().getFilter() != null) {
            append("where ");
            selectStatementContext = SelectStatementContext.IN_WHERE_CLAUSE;
            Expression filterExpression = getDataSet().getFilter();
            // Wraps a top-level filter operator in parentheses, so the whole condition stays one
            // unit after "where".
            if (filterExpression instanceof Operator) {
                ((Operator) filterExpression).setParen(true);
            }
            // The where clause is written only when the dataset has a filter.
            walk(filterExpression);
            newline();
        }
        
        selectStatementContext = SelectStatementContext.IN_GROUP_BY_CLAUSE;
        String groupSQL = getGroupBySQL(getDataSet());
        // An empty string means no group columns, in which case no clause or newline is added.
        if (groupSQL.length() > 0) {
            append(groupSQL);
            newline();
            
        }

        selectStatementContext = SelectStatementContext.IN_ORDER_BY_CLAUSE;
        String orderSQL = getOrderBySQL(getDataSet());
        if (orderSQL.length() > 0) {
            append(orderSQL);
            newline();
        } 

        limit(LimitPosition.AT_END);

        newline();
        // The text is taken before done() clears the buffer.
        String result = toString();
        log.debug("SQL RESULT = \n" + result);
        done();
        return result;
    }


    /**
     * Returns a quoted constant string literal for the discriminator column and null for every
     * other alias, and a null makes getSQL render the field normally.
     */
    private String substituteFieldValueForUnusedGroup(String alias) {
        String discriminatorColumnName = getDataSet().getDiscriminatorColumnName();
        if (alias.equals(discriminatorColumnName)) {
            return getSqlDialect().quote("0|0", Dialect.Datatype.String);
        }
        return null;
    }

    /**
     * Returns <code>true</code> if the dataset of current instance is based on
     * the query itself or any of its joined datasets are an instance of
     * JdbcQueryDataSet
     */
    private boolean dataSetHasWrappedQuery() {
        // A dataset counts as wrapping a query when it, or any dataset in its joined list, is a
        // JdbcQueryDataSet.
        if (getDataSet() instanceof JdbcQueryDataSet) {
            return true;
        }

        for (GenericDataSet jds : getDataSet().getJoinedDataSetList()) {
            if (jds instanceof JdbcQueryDataSet) {
                return true;
            }
        }
        return false;
    }



    /**
     * Picks the truncation rule from dbIdentifiersLimitInChars. A null flag fails on unboxing.
     */
    public Map<String, ColumnInfo> getAliasMapping(List<ColumnInfo> fieldList) {

        if (getDbIdentifiersLimitInChars()) {
            return cutAliasByChars(fieldList);
        }

        // default - identifier length limit counted in bytes
        return cutAliasByBytes(fieldList);

    }

    /**
     * Dots become underscores and the result is cut to the dialect's column-name limit. For
     * example, "orders.customer_name" with a limit of 10 becomes "orders_cus". The linked map
     * keeps field order, and the uniqueness check is case-sensitive.
     */
    private Map<String, ColumnInfo> cutAliasByChars(List<ColumnInfo> fieldList) {
        int maxIdLength =  getSqlDialect().getMaxColumnNameLength();

        Map<String, ColumnInfo> aliasMap = new LinkedHashMap<String, ColumnInfo>();
        for(ColumnInfo c: fieldList){
            String alias = c.getName();
            alias = alias.replaceAll("\\.", "_");

            if (alias.length() > maxIdLength) {
                alias = alias.substring(0, maxIdLength);
            }

            alias = makeUniqueChars(alias, aliasMap, maxIdLength);

            aliasMap.put(alias, c);
        }
        return aliasMap;
    }


    /**
     * Returns the alias unchanged when no earlier field has taken it.
     */
    private String makeUniqueChars(String alias, Map<String, ColumnInfo> aliasMap, int maxIdLength) {
        String tmpAlias = alias;
        if (aliasMap.containsKey(tmpAlias)) {
            // keep enough room for the numeric suffix
            int makeMoreRoom = maxIdLength - 3;
            if( tmpAlias.length() > makeMoreRoom ){
                tmpAlias = tmpAlias.substring(0, makeMoreRoom);
            }
            // The suffix is the current map size, raised while that alias is taken. With a maximum
            // of 30, a colliding alias is cut to 27 characters, and with 12 aliases already mapped
            // it becomes that prefix + "12". The three reserved characters hold suffixes up to 999.
            int suffix = aliasMap.size();
            while (aliasMap.containsKey(tmpAlias + suffix)) {
                suffix++;
            }
            return tmpAlias + suffix;
        } else {
            return tmpAlias;
        }
    }

    /**
     * Like cutAliasByChars, but lengths are counted in UTF-8 bytes. Collisions are also checked
     * without regard to case, so "Name" and "NAME" get different aliases. An encoding failure
     * leaves the map with the aliases built so far.
     */
    private Map<String, ColumnInfo> cutAliasByBytes(List<ColumnInfo> fieldList) {

        int maxIdLength =  getSqlDialect().getMaxColumnNameLength();
        Map<String, ColumnInfo> aliasMap = new LinkedHashMap<String, ColumnInfo>();
        Set<String> usedAliases = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        try{

            for(ColumnInfo c: fieldList){
                String alias = c.getName().replaceAll("\\.", "_");

                alias = cutStringByBytes(alias, maxIdLength);

                alias = makeUniqueBytes(alias, usedAliases, maxIdLength);

                // The final alias is recorded before the next field is checked, so later fields
                // also collide against suffixed names.
                usedAliases.add(alias);
                aliasMap.put(alias, c);

            }
        }catch (UnsupportedEncodingException e){
            new JSExceptionWrapper(e);
        }

        return aliasMap;
    }

    private String makeUniqueBytes(String alias, Set<String> usedAliases, int maxIdLength) throws UnsupportedEncodingException {
        String tmpAlias = alias;
        if (usedAliases.contains(tmpAlias)) {
            // keep enough room for the numeric suffix
            tmpAlias = cutStringByBytes(tmpAlias, maxIdLength - 3);
            // Same suffix scheme as makeUniqueChars, but the cut to max - 3 is counted in UTF-8
            // bytes. The suffix starts at the number of aliases used so far and is raised until
            // the alias is unused.
            int suffix = usedAliases.size();
            while (usedAliases.contains(tmpAlias + suffix)) {
                suffix++;
            }
            return tmpAlias + suffix;
        } else {
            return tmpAlias;
        }
    }

    /**
     * Cuts on whole characters only, so a character whose encoding is several bytes is never
     * split. For example, "café" with a limit of 4 is 5 bytes: "c", "a" and "f" use 3 bytes, and
     * "é" would reach 5, so the result is "caf". Strings already within the limit come back as
     * given.
     */
    private String cutStringByBytes(String string, int cutBytes) throws UnsupportedEncodingException {
        byte[] stringBytes = string.getBytes(ENCODING);
        if (stringBytes.length > cutBytes) {
            int wholeSymbolsBytes = 0;
            for (int i = 0; i < string.length(); i++) {
                byte[] symbolBytes = (string.substring(i, i + 1)).getBytes(ENCODING);
                if (wholeSymbolsBytes + symbolBytes.length > cutBytes) {
                    string = string.substring(0, i);
                    break;
                }
                wholeSymbolsBytes += symbolBytes.length;
            }
        }
        return string;
    }

    /**
     * Every alias that fits is mapped to itself. A longer alias keeps its first max - 3 characters
     * plus the number of entries already in the shortcut set. With a limit of 30 and two aliases
     * already handled, a 35-character alias becomes its first 27 characters plus "2". The hash set
     * is iterated in no fixed order, so which suffix a given alias gets can vary.
     */
    public Map<String, String> createTableAliasesMapping(JdbcBaseDataSet ds) {

        // use the maxColumnLength of the dialect as the limit for table aliases
        int maxIdLength =  getSqlDialect().getMaxColumnNameLength();

        Map<String, String> ret = new HashMap<String, String>();

        Set<String> tableAliasesSet = new HashSet<String>();
        // A set is used, so duplicate aliases are handled once. Null aliases are skipped below.
        tableAliasesSet.add(ds.getAlias());

        if (ds.getJoinedDataSetList() != null) {
            for (GenericDataSet gds : ds.getJoinedDataSetList()) {
                tableAliasesSet.add(gds.getAlias());
            }
        }

        Set<String> tableAliasShortCuts = new HashSet<String>();

        for (String tableAlias : tableAliasesSet) {

            if (tableAlias != null) {

                int len = tableAlias.length();
                if (len > maxIdLength) {

                    // keep enough room for the numeric suffix
                    int idx = maxIdLength - 3;
                    String str = tableAlias.substring(0, idx) + Integer.toString(tableAliasShortCuts.size());

                    tableAliasShortCuts.add(str);

                    // put the name in the map if shortcut is made
                    ret.put(tableAlias, str);

                } else {

                    tableAliasShortCuts.add(tableAlias);

                    // put the name in the map, even if it's based on the original name
                    ret.put(tableAlias, tableAlias);

                }
            }
        }

        return ret;
    }

    /**
     * A field whose expression text differs from its name is rendered from that expression by a
     * clone. Otherwise the id is split on dots. For example, "orders.amount" with no database name
     * gives the quoted "orders" and "amount" joined by a dot, where "orders" is first looked up in
     * the table alias map. An id with more than one dot is rejected.
     */
    public String getSQL(SemanticLayerField field, boolean inlineExpr) {
        Expression fieldExpr = field.getFieldExpression();
        if (fieldExpr != null && !fieldExpr.toString().equals(field.getName())) {
            SQLGenerator g = clone();    
            // Below the top level, the clone is marked so that its walk still runs the boolean
            // optimizer on the field expression.
            if (getLevel() > 1) {
                g.getCallerContext().setExpectedType(VARIABLE_TO_OPTIMIZE_TYPE);
            }
            return g.getSQL(fieldExpr, inlineExpr);
        }

        String fullFieldId = field.getId();
        String[] ids = fullFieldId.split("\\.");
        String tableId = null; 
        String fieldId; 
        switch (ids.length) {
            case 1:
                fieldId = fullFieldId;
                break;
            case 2:
                tableId = ids[0];
                fieldId = ids[1];
                break;
            default:
                throw new IllegalArgumentException("field id '" + fullFieldId + "' has unexpected format");
        }
        String sqlFieldName = field.getFieldDBName();
        if (sqlFieldName == null) {
            sqlFieldName  = fieldId;
        }
        sqlFieldName = getSqlDialect().quoteIdentifier(sqlFieldName);
        if (tableId != null) {

            if (tableAliasesMap != null && tableAliasesMap.containsKey(tableId)) {
                tableId = tableAliasesMap.get(tableId);
            }

            sqlFieldName = getSqlDialect().quoteIdentifier(tableId) + "." + sqlFieldName;
        }
        return sqlFieldName;
    }
    
    /**
     * Only table and query datasets are supported. Any other type throws.
     */
    protected String getTableSQL(JdbcBaseDataSet ds) {
        if (ds instanceof JdbcTableDataSet) {
            return getTableSQL((JdbcTableDataSet) ds);
        } else if (ds instanceof JdbcQueryDataSet) {
            return getTableSQL((JdbcQueryDataSet) ds);
        } else {
            throw new UnsupportedOperationException("unknown dataset type " + ds.getClass().getName());
        }
    }

    
    protected String getTableSQL(JdbcTableDataSet ds) {
        String alias = ds.getAlias();
        String schemaAlias = ds.getSchemaAlias();
        String dataSourceTableName = ds.getDatasourceTableName();

        return getTableSQLForAliasTableName(alias, schemaAlias, dataSourceTableName); 
    }


    /**
     * The alias is written after the table only when it differs from the name as given. For
     * example, schema "s", table "t" and alias "s.t" produce just the quoted s.t with no alias.
     */
    protected String getTableSQLForAliasTableName(String inputAlias, String schemaAlias, String dataSourceTableName) {
        String sql;
        String tableName;
        String alias = inputAlias;

        if (tableAliasesMap.containsKey(alias)) {
            alias = tableAliasesMap.get(alias);
        }

        if (StringUtils.isNotBlank(schemaAlias)) {
            sql = getSqlDialect().quoteIdentifier(schemaAlias) + "." + getSqlDialect().quoteIdentifier(dataSourceTableName);
            tableName = schemaAlias + "." + dataSourceTableName;
        } else {
            sql = getSqlDialect().quoteIdentifier(dataSourceTableName);
            tableName = dataSourceTableName;
        }

        if (alias != null && !alias.equals(tableName)) {
            sql += " " + getSqlDialect().quoteIdentifier(alias);
        }
        return sql;
    }


    /**
     * An embedded query is parsed, wrapped in parentheses and aliased. When there is no alias,
     * "query" is used.
     */
    protected String getTableSQL(JdbcQueryDataSet ds) {
        String alias = ds.getAlias();
        String query = ds.getQuery();

        if (tableAliasesMap.containsKey(ds.getAlias()))  {
            alias = tableAliasesMap.get(ds.getAlias());
        }

        if (alias == null) {
            alias = "query";
        }
        return "(" + parseQuery(query) + ") " + getSqlDialect().quoteIdentifier(alias);
    }

    /**
     * The JasperReports query parser splits the query text into chunks, and the handler below
     * writes each chunk into a clone. Raw-text parameter chunks are inserted as given, value
     * parameters become dialect-quoted literals, and clause chunks become comparison, between or
     * IN operators. A trailing semicolon is dropped, because the result is placed inside
     * parentheses.
     */
    protected String parseQuery(String query) {
        final SQLGenerator g = clone();
        JRQueryChunkHandler chunker = new JRQueryChunkHandler() {

            public void handleParameterClauseChunk(String text) {
                // The value is cast to String and inserted unquoted. A missing parameter inserts
                // nothing.
                String paramValue = (String) dataSet.getParameterValues().get(text);
                if (paramValue != null) {
                    g.append(paramValue);
                }
            }
            
            public void handleParameterChunk(String text) {
                Object paramVal = dataSet.getParameterValues().get(text);
                if (paramVal != null) {
                    g.walk(dataSet.getExpressionEvaluator().getLiteral(paramVal));
                }
            }


            public void handleTextChunk(String text) {
                g.append(text);
            }

            // tokens[0] names the clause, tokens[1] the column and the rest the parameter names.
            // Comparison names are tried first, then between names. Any other name is treated as
            // IN, negated unless it equals "in" ignoring case.
            public void handleClauseChunk(String[] tokens, char tokenSeparator) {
                ExpressionEvaluator eval = dataSet.getExpressionEvaluator();
                LogicalOperator logicalOperator;
                ComparisonOperator comparisonOperator1;
                ComparisonOperator comparisonOperator2;
                Operator expressionOperator = null;
                if (paramQueryOpMap.containsKey(tokens[0])) {
                    // For example, tokens "LESS]", "amount", "p1" give amount <= the value of p1.
                    expressionOperator = getComparisonOperator(eval, paramQueryOpMap.get(tokens[0]), tokens[1].trim(), tokens[2].trim());
                } else if (paramQueryBetweenMap.containsKey(tokens[0])) {
                    // For example, "[BETWEEN" with p1 and p2 gives amount >= p1 and amount < p2,
                    // joined by "and".
                    String[] betweenOperators = paramQueryBetweenMap.get(tokens[0]);
                    comparisonOperator1 = getComparisonOperator(eval, betweenOperators[0], tokens[1].trim(), tokens[2].trim());
                    comparisonOperator2 = getComparisonOperator(eval, betweenOperators[1], tokens[1].trim(), tokens[3].trim());
                    logicalOperator = new LogicalOperator();
                    logicalOperator.setName("and");
                    expressionOperator = logicalOperator;
                    logicalOperator.addOperand(comparisonOperator1);
                    logicalOperator.addOperand(comparisonOperator2);
                }
                if (expressionOperator != null) {
                    g.walk(expressionOperator);
                    return;
                }
                Operator in = (eval.getExpressionFactory()).getInOperator();
                in.setNot(!tokens[0].trim().equalsIgnoreCase("in"));
                try {
                    // When the column text does not parse to a Variable, including when the cast
                    // fails, a variable is made directly from the name.
                    Variable lhs = (Variable) eval.parseExpression(tokens[1].trim());
                    in.addOperand(lhs);
                } catch (Exception e) {
                    in.addOperand(eval.getVariable(tokens[1].trim()));
                }
                Collection<Object> listValue;
                // A single value that is not a collection is wrapped in a one-element list.
                if (dataSet.getParameterValues().get(tokens[2].trim()) != null
                        && !(dataSet.getParameterValues().get(tokens[2].trim()) instanceof Collection)
                        && !(dataSet.getParameterValues().get(tokens[2].trim()) instanceof List)) {
                    listValue = new ArrayList<Object>();
                    listValue.add(dataSet.getParameterValues().get(tokens[2].trim()));
                } else {
                    listValue = (Collection<Object>) dataSet.getParameterValues().get(tokens[2].trim());
                }
                ExpressionList list = eval.getList();
                if (listValue != null) {
                    for (Object o : listValue) {
                        list.addMember(eval.getLiteral(o));
                    }
                }
                // With no values, IN becomes the always-true 1 = 1 and NOT IN becomes the
                // always-false 0 = 1. So an empty parameter list places no restriction for IN.
                if (CollectionUtils.isEmpty(list.getMembers())) {
                    Expression zero = dataSet.getExpressionEvaluator().getLiteral(0);
                    Expression one = dataSet.getExpressionEvaluator().getLiteral(1);
                    Operator trueExpr = eval.getExpressionFactory().getOperator("equals", new Expression[] {one, one});
                    Operator falseExpr = eval.getExpressionFactory().getOperator("equals", new Expression[] {zero, one});
                    in = in.isNot() ? falseExpr : trueExpr;
                } else {
                    in.addOperand(list);
                }
                g.walk(in);
            }

        };

        JRQueryParser.instance().parse(query, chunker);

        String queryString = g.toString();
        if (queryString.endsWith(";")) {
            queryString = queryString.substring(0, queryString.length() - 1);
        }
        return queryString;
    }

    /**
     * Builds a comparison of the named type between the column and a literal that the evaluator
     * creates from the named parameter's value.
     */
    ComparisonOperator getComparisonOperator(ExpressionEvaluator eval, String compOp, String variable, String literal) {
        ComparisonOperator comparisonOperator = (ComparisonOperator) eval.getExpressionFactory().getComparisonOperator(compOp);
        try {
            Variable lhs = (Variable) eval.parseExpression(variable.trim());
            comparisonOperator.addOperand(lhs);
        } catch (Exception e) {
            comparisonOperator.addOperand(eval.getVariable(variable.trim()));
        }
        Object paramValue = dataSet.getParameterValues().get(literal.trim());
        comparisonOperator.addOperand(eval.createParameterLiteral(comparisonOperator, paramValue));
        return comparisonOperator;
    }
    
    /**
     * Three modes share the buffer. Simple joins are written in joined-list order with no
     * connectivity check. The first advanced mode also follows list order, but each join must
     * touch an alias already joined. The second advanced mode takes the minimum query joins and
     * first orders them from the top alias outward.
     */
    private void doJoins() {
        log.debug(" BEGIN    SQL JOIN generation from top DataSet id='" + getDataSet().getId());
        JdbcBaseDataSet parentDataSet = getDataSet();
        String parentAlias = parentDataSet.getAlias();
        List<GenericDataSet> joinedDataSetList = parentDataSet.getJoinedDataSetList();

        if (!parentDataSet.useSimpleJoins()) {

            // Aliases of the tables that have already been joined
            // NOTE: an alias is put in the set only after its join has been generated
            Set<String> tableAliasAlreadyJoinedSet = new HashSet<String>();

            // NOTE: we always start with the top Alias
            String topAlias = parentDataSet.getAlias();
            log.debug(" -- Start with TOP TABLE alias ='" + topAlias + "'" );
            // The top table is in the from clause already, so it counts as joined before any join
            // is processed.
            tableAliasAlreadyJoinedSet.add(topAlias);

            if (parentDataSet.useAdvancedJoins2()) {

                List<Join> queryJoins = parentDataSet.getMinimumQueryJoins();

                if( log.isDebugEnabled() ){
                    log.debug("\n++++++++++++++++++\n parent: " + parentDataSet.getClass().getName() + "@" + parentDataSet.hashCode() + " " + parentAlias +  " Quey Joins is \n" + Join.printListOfJoin(queryJoins) + "\n");

                    StringBuilder sb = new StringBuilder();
                    sb.append("ADVANCED JOINS 2: starting with parent alias='" + parentAlias + "'.  The ordered join list [" + queryJoins.size()  + "] is:\n" );
                    for (Join join : queryJoins){
                        sb.append("Left: " + join.getLeft() + ", Right: " + join.getRight() + ", type: " + join.getType() + "\n");
                    }
                    log.debug("\n\n" + sb.toString() );

                }

                List<Join> orderedQueryJoins = orderQueryJoins(queryJoins, parentAlias);

                log.debug("\n++++++++++++++++++\n  Ordered Min Joins is \n" + Join.printListOfJoin(orderedQueryJoins) + "\n+++++++\n");
                
                for (Join join : orderedQueryJoins ){
                    if( log.isDebugEnabled() ){
                        StringBuilder sb = new StringBuilder();
                        sb.append("ADVANCED JOINS 2:  process next join: " + join + "\n");
                        StringBuilder sb2 = new StringBuilder("    tableAliasesAlreadyJoined=[");
                        for( String alias: tableAliasAlreadyJoinedSet ){
                            sb2.append(alias + ", ");
                        }
                        sb2.append("]\n");
                        sb.append(sb2.toString());
                        log.debug(sb.toString());
                    }
                    
                    advancedJoin2(join, parentDataSet, joinedDataSetList, tableAliasAlreadyJoinedSet);
                }

            } else {
                for (GenericDataSet jds : joinedDataSetList) {
                    log.debug("ADVANCED JOINS 1:  --- add JOIN for DataSet id='" + jds.getAlias() );
                    complexJoin((JdbcBaseDataSet) jds, tableAliasAlreadyJoinedSet);
                }
            }
        } else {
            for (GenericDataSet jds : joinedDataSetList) {
                log.debug("NEANDERTHAL JOINS:  --- add JOIN for DataSet id='" + jds.getAlias());
                join((JdbcBaseDataSet) jds);
            }
        }

        log.debug(" END      SQL JOIN generation from top DataSet id='" + getDataSet().getId());
    }

    /**
     * Orders the joins so that, starting from the top alias, every join refers to
     * at least one alias that was already reached by a previous join.
     *
     * @param l - joins to order
     * @param topAlias - alias of the top table
     * @return the ordered joins
     * @throws IllegalArgumentException if some joins cannot be connected to the top alias
     */
    protected List<Join> orderQueryJoins(List<Join>l, String topAlias){
        // Each pass rescans the remaining joins and moves the first one that touches an alias
        // already seen. For example, with top A and joins C-D, A-B, B-C, the passes pick A-B, then
        // B-C, then C-D. There are five passes for the three candidate aliases B, C and D, and the
        // extra passes find nothing. Lists of zero or one joins are returned as given, without a
        // check.
        if( l == null ){
           return null;
        } else if( l.size() <= 1 ){
           return l;
        }
  
        // work on a copy so that processed joins can be removed
        List<Join> jlist = new LinkedList<Join>();
        for(Join j: l){
           jlist.add(j);
        }
        
        Set<String> seenAliases = new HashSet<String>();
        Set<String> candidateAliases = new HashSet<String>();
        
        for(Join j: jlist){
           String left = j.getLeft();
           if(  !left.equals(topAlias) ){
              candidateAliases.add(left);
           }
           String right = j.getRight();
           if(  !right.equals(topAlias) ){
              candidateAliases.add(right);
           }
        }
        
        seenAliases.add(topAlias);
        
        // initialize the output        
        List<Join> orderedQueryJoins = new ArrayList<Join>();
        // each pass moves at most one join to the output
        int iterCount = candidateAliases.size() + 2;
        for( int i = 0; i < iterCount; i++ ){
           // find the first join whose left or right alias has already been seen
           for(Join candidateJoin: jlist){
              if( !seenAliases.contains(candidateJoin.getLeft())  &&  ! seenAliases.contains(candidateJoin.getRight()) ){
                 continue;
              }
              orderedQueryJoins.add(candidateJoin);
              seenAliases.add(candidateJoin.getLeft());
              seenAliases.add(candidateJoin.getRight());
              // Removing the join inside the loop is followed at once by break, so the iteration
              // never continues over the changed list.
              jlist.remove(candidateJoin);
              break;
           }
           
        }
        
        // Any join that could not be linked back to the top alias fails the whole ordering.
        if( jlist.size() > 0 ){
           StringBuilder sb = new StringBuilder();
           throw new IllegalArgumentException("when ordering original minJoins " +  Join.printListOfJoin(l) +
                 "\nwe could not account for aliases: [" );
        }
        
        return orderedQueryJoins;

     }

    
    /**
     * Generates the SQL for one join. One of the two aliases of the join must
     * already have been joined; the other one becomes the joined table.
     *
     * @param join
     * @param currentDataSet
     * @param joinedDataSetList
     * @param tableAliasAlreadyJoinedSet
     */
    private void advancedJoin2(Join join, JdbcBaseDataSet currentDataSet, List<GenericDataSet> joinedDataSetList, Set tableAliasAlreadyJoinedSet) {
       // The side that is already joined acts as parent, and the other side names the dataset to
       // add. When neither side is joined yet, an exception is thrown.
       String leftAlias =  join.getLeft();
       String rightAlias = join.getRight();
       String joinType = join.getType();
  
       String parentAlias = leftAlias;
       String joinedAlias = rightAlias;
  
       if( !tableAliasAlreadyJoinedSet.contains(leftAlias) ){
          if( !tableAliasAlreadyJoinedSet.contains(rightAlias) ){
             throw new IllegalArgumentException("UNEXPECTED Join encountered, we expect to have already processed at least ONE of the joins tables\n" +
                   " but it seems that this is first time that we have seen BOTH leftAlias='" + leftAlias + "'" +
                   " AND rightAlias='" + rightAlias + "'.\n" +
                   "We cannot process this Join");
          }
          parentAlias = rightAlias;
          joinedAlias = leftAlias;
       }
       
       AbstractSemanticLayerDataSet joinedASLDS = currentDataSet.getDataSetByAlias(joinedAlias);
       
       if( !(joinedASLDS instanceof JdbcBaseDataSet) ){
          throw new RuntimeException("Error !  in advanceJoin2 expected rightASLDS of type='" +
                            joinedASLDS.getClass().getName() + "' is NOT an instance of com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet as we expected !");
       }

       JdbcBaseDataSet joinedDataSet = (JdbcBaseDataSet)joinedASLDS;
       Expression joinExpression = join.getParsedExpr();
       
       advancedJoinsCommon(leftAlias, rightAlias, parentAlias,  joinType,  joinExpression, joinedDataSet, tableAliasAlreadyJoinedSet);
       
    }

    /**
     * Reads both aliases, the join type and the expression from the joined dataset's JoinInfo and
     * hands them to the common join code.
     */
    private void complexJoin(JdbcBaseDataSet joinedDataSet, Set tableAliasAlreadyJoinedSet) {
        JoinInfo info = joinedDataSet.getJoinInfo();
        String leftAlias = info.getLeftTableAlias();
        String rightAlias = info.getRightTableAlias();
        String parentAlias = info.getAlias();
        String joinType = info.getJoinType();
        Expression joinExpression = info.getJoinExpression();
        
        advancedJoinsCommon(leftAlias, rightAlias, parentAlias,
                             joinType,  joinExpression, 
                             joinedDataSet,  tableAliasAlreadyJoinedSet);
    }

    /**
     * Common code of the advanced joins: validates the join, appends the join SQL
     * and marks both aliases as joined.
     * 
     * @param leftAlias
     * @param rightAlias
     * @param parentAlias
     * @param joinType
     * @param joinExpression
     * @param joinedDataSet
     * @param tableAliasAlreadyJoinedSet
     */
    private void advancedJoinsCommon(String leftAlias, String rightAlias, String parentAlias,
                                          String joinType, Expression joinExpression, 
                                          JdbcBaseDataSet joinedDataSet, Set tableAliasAlreadyJoinedSet){
        // Checks run first, so nothing is appended for an invalid join.
        complexJoinSanity(tableAliasAlreadyJoinedSet, parentAlias, leftAlias, rightAlias, joinExpression);

        String joiningAlias = leftAlias;
        String joinedAlias = rightAlias;

        // the join type has to be flipped when the sides are swapped
        if (!tableAliasAlreadyJoinedSet.contains(leftAlias)) {
            joiningAlias = rightAlias;
            joinedAlias = leftAlias;

            if (joinType.equals("leftOuter")) {
                joinType = "rightOuter";
            } else if (joinType.equals("rightOuter")) {
                joinType = "leftOuter";
            }
        }

        String tableSQL = "";
        // A table dataset is rendered under the alias chosen here, while a query dataset uses its
        // own alias through getTableSQL.
        if( joinedDataSet instanceof JdbcTableDataSet){
            List<TableRef> tableRefList = joinedDataSet.getTableRefList();
            
            if( tableRefList == null || tableRefList.size() <= 0 ){
                throw new IllegalArgumentException(" for JoinedDataSetReference id='" + joinedDataSet.getId() + 
                            "' the <tableRefList> is NULL or empty !");
            }
            JdbcTableDataSet joinedTable = (JdbcTableDataSet) joinedDataSet;
            if( joinedTable.getDatasourceTableName() == null ||  joinedTable.getDatasourceTableName().isEmpty() ){
                throw new IllegalArgumentException(" for JoinedDataSetReference id='" + joinedDataSet.getId() + 
                            "', could not find tableName for alias='" + joinedAlias + "' in the <tableRefList> !");
            }
            tableSQL = getTableSQLForAliasTableName(joinedAlias,  joinedTable.getSchemaAlias(), joinedTable.getDatasourceTableName());
       } else if (joinedDataSet instanceof JdbcQueryDataSet) {
            tableSQL = getTableSQL(joinedDataSet);
       } else {
           throw new IllegalArgumentException("for join target table '" + joinedAlias + "' unhandled DataSet type '" + joinedDataSet.getClass().getName() + "'");
       }

        append(joinTypeMap.get(joinType) 
                + " join " 
                + tableSQL 
                + " on (" );
       log.debug(" jjj join: about to walk JoinExpression: '" + joinExpression + "'");
       walk(joinExpression);
       append(")");
        newline();
        // Both aliases are marked only after the SQL is written, so later joins can attach to
        // either side.
        tableAliasAlreadyJoinedSet.add(leftAlias);
        tableAliasAlreadyJoinedSet.add(rightAlias);
    }

    /**
     * Sanity checks for a join.
     * 
     * We REQUIRE that BOTH tables to be specified. 
     * 
     * We REQUIRE that at least ONE of them be table that was already processed.
     * 
     * We REQUIRE that the Join Expression be non-null.
     *      
     * @param tableAliasSet - set of previously processed/completed table aliases
     * @param parentAlias - for logging/debugging in case of exception/error
     * @param leftAlias
     * @param rightAlias
     * @param joinExpression
     */
    private void complexJoinSanity(Set tableAliasSet, String parentAlias,
                                        String leftAlias, String rightAlias, Expression joinExpression){
        if (leftAlias == null || rightAlias == null) {
            throw new IllegalArgumentException("ComplexJoin SQL generation encountered JoinInfo='" + parentAlias +  "'" + 
                    " that has either a left or right alias that is NULL.  " + 
                    " Both attributes MUST be specified !" +
                    " left='" + (leftAlias == null ? "NULL !" : leftAlias) + "'" +
                    " right='" + (rightAlias == null ? "NULL !": rightAlias) + "'");
        }
        if (!tableAliasSet.contains(leftAlias) && !tableAliasSet.contains(rightAlias)) {
            throw new IllegalArgumentException(
                            "ComplexJoin SQL generation error, " +
                            "attempt to process Join specified " +
                            " with leftTable='" + leftAlias + 
                            ", rightTable='" + rightAlias + "'" +
                            ", but we have encountered neither table in our Join hierarchy yet.  " +
                            "We expect to have already processed ONE of the two, but have not encountered either before !");
         }
         if (joinExpression == null) {
            throw new IllegalArgumentException(
                    "ComplexJoin SQL generation error, " + 
                    "join for left='" + leftAlias +  
                    "', right='" + rightAlias + "'" +
                    ", input Join Expression is NULL !  " +
                    "A Join Expression is required for all Joins");
        }

    }

    
    /**
     * Writes one join per dataset from its JoinInfo. A join with no expression throws after its
     * "join ... on (" text has already been appended.
     */
    public void join(JdbcBaseDataSet jds) {
        JoinInfo info = jds.getJoinInfo();
        if( log.isDebugEnabled() ){
            log.debug(" jjj tableAliasesMap contents:");
                log.debug(printTableAliasesMap());
            log.debug(" jjj join: joinType='" + info.getJoinType() + "'  tableSQL='" + getTableSQL(jds) + "'");
        }
        append(joinTypeMap.get(info.getJoinType()) 
                + " join " 
                + getTableSQL(jds) 
                + " on ("
                );
        if (info.getJoinExpression() != null) {
                log.debug(" jjj join: about to walk JoinExpression: '" + info.getJoinExpressionString() + "'");
                walk(info.getJoinExpression());
        } else {
            throw new UnsupportedOperationException("only joins with joinString supported");
        }
        append(")");
        newline();
    }

    /**
     * Fields that are constant expressions are left out. Columns are rendered inline as full
     * expressions rather than aliases. An empty result means no group by clause.
     */
    protected String getGroupBySQL(JdbcBaseDataSet ds) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (GroupDefinition gd : ds.getGroupList()) {
            SemanticLayerField f = (SemanticLayerField) dataSet.getColumnInfo(gd.getColumnName());
            if (f != null && f.isConstantExpression()) {
                continue;
            }
            if (first) {
                sb.append("group by ");
            } else {
                sb.append(", ");
            }
            first = false;
            sb.append(getFieldSQL(gd.getColumnName(), true));
        }
        return sb.toString();
    }

    /**
     * Columns are written in sort-list order, and each one passes through the ORDER_OPTION
     * template.
     */
    protected String getOrderBySQL(JdbcBaseDataSet ds) {
        boolean isUnion = UnionSQLGenerator.doUnionQuery(ds);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (SortColumn sort : ds.getSortList()) {
            if (first) {
                sb.append("order by ");
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(getOrderOptionSQL(sort, isUnion));
        }
        return sb.toString();
    }

    /**
     * The template's operands are two boolean literals, descending and union, and its only SQL
     * argument is the column. inlineExpr is false, so the column can be the quoted select alias.
     */
    private String getOrderOptionSQL(SortColumn sortColumn, boolean isUnion) {
        ExpressionEvaluator eval = dataSet.getExpressionEvaluator();
        Expression descOrderExp = eval.getLiteral(!sortColumn.isAscending());
        Expression isUnionExp =  eval.getLiteral(isUnion);
        String funcTemplate = functionTemplates.get(ORDER_OPTION);
        // the ORDER_OPTION template gets the sort direction and the union flag as operands
        Operator orderByCol = eval.getOperator(ORDER_OPTION, new Expression[]{descOrderExp, isUnionExp});
        List<String> sqlArgs = Collections.singletonList(getFieldSQL(sortColumn.getColumnName(), false));
        return generateSQLForFunction(funcTemplate, orderByCol, sqlArgs);
    }

    /**
     * Renders one expression on a fresh buffer, with a top-level operator in parentheses, and
     * drops the buffer afterwards. The returned text is the only result.
     */
    public String getSQL(Expression expr, boolean inlineExpr) {
        this.inlineExpr = inlineExpr;
        init();
        if (expr instanceof Operator) {
            ((Operator) expr).setParen(true);
        }
        walk(expr);
        String result = toString();
        done();
        return result;
    }

    public void limit(LimitPosition position) {
        if (doUnion) {
            return;
        }
        String sqlSnippet = getLimitSQL(sql, position);
        if (sqlSnippet != null) {
            append(sqlSnippet);
        }
    }

    /**
     * When the flag is set and maxRows is Integer.MAX_VALUE, no snippet is produced. Otherwise the
     * placeholder gets maxRows, a space is added in front unless the text so far ends with a
     * space, and one is always added at the end. For example, "limit _row_limit_" with 500 rows
     * after a newline gives " limit 500 ".
     */
    public String getLimitSQL(CharSequence sqlPrefix, LimitPosition position) {
        if (limitSQLMap != null && limitSQLMap.get(position) != null) {
            int maxRows = getDataSet().getMaxRows();
            if (ignoreLimitWhenFetchingAllRows) {

                // when all rows are fetched the limit is left out
                if (maxRows == Integer.MAX_VALUE) {
                    return null;
                }
            }

            String sqlSnippet = limitSQLMap.get(position);
            sqlSnippet = sqlSnippet.replace(LIMIT_PLACEHOLDER, String.valueOf(maxRows));

            if (sqlPrefix.length() == 0 || sqlPrefix.charAt(sqlPrefix.length() - 1) != ' ') {
                sqlSnippet = " " + sqlSnippet;
            }
            sqlSnippet = sqlSnippet + " ";
            return sqlSnippet;
        }

        return null;
    }

    protected void init() {
        sql = new StringBuffer();
    }
    
    protected void append(String s) {
        sql.append(s);
    }

    protected void newline() {
        // Adds a newline only when the buffer does not already end with one, so clauses never get
        // blank lines between them.
        if (!sql.toString().endsWith("\n")) {
            append("\n");
        }
    }

    public String toString() {
        return sql.toString();
    }
    
    protected void done() {
        // After this, any append fails until init creates a new buffer.
        sql = null;
    }

    @Override
    public void walk(Expression expr) {
        // The optimizer rewrites only top-level expressions and those marked by getSQL(field).
        // Deeper nodes are walked as they are.
        if (getLevel() <= 1 || VARIABLE_TO_OPTIMIZE_TYPE.equals(getCallerContext().getExpectedType())) {
            expr =  new BooleanExpressionOptimizer(dataSet)
                    .setSelectStatementContext(selectStatementContext)
                    .setDatabaseSupportsBooleanType(databaseSupportsBooleanType)
                    .setLevel(getLevel())
                    .optimize(expr);
        }
        super.walk(expr);
    }

    /**
     * A null literal on the right becomes a null test. equals and lessOrEqual give "is null",
     * while notEqual and greater give "is not null". less is always false and greaterOrEqual
     * always true, and these two ignore negation. Negation flips the test. For example, a negated
     * notEqual against null gives "x is null".
     */
    protected void comparison(ComparisonOperator expr) {
        Expression lhs = expr.getLHS();
        Expression rhs = expr.getRHS();
        
        if ((rhs instanceof Literal) && rhs.getValue() == null) {
            boolean not = false;
            if (expr.getName().equals("equals")) {
                not = false;
            } else if (expr.getName().equals("notEqual")) {
                not = true;
            } else if (expr.getName().equals("less")) {
                walk(InListHandler.falseExpr(dataSet.getExpressionEvaluator()));
                return;
            } else if (expr.getName().equals("greater")) {
                not = true;
            } else if (expr.getName().equals("lessOrEqual")) {
                not = false;
            } else if (expr.getName().equals("greaterOrEqual")) {
                walk(InListHandler.trueExpr(dataSet.getExpressionEvaluator()));
                return;
            }
            leftParen(expr);
            walk(lhs);
            not = expr.isNot() ^ not;
            sql.append(not ? " is not null" : " is null");
            rightParen(expr);
        } else if (expr.getName().equals("notEqual") && !expr.isIgnoreNull() && (rhs instanceof Literal)) {
            ExpressionFactory exprFactory = dataSet.getExpressionEvaluator().getExpressionFactory();
            ComparisonOperator notEqual = (ComparisonOperator) exprFactory.getOperator("notEqual", new Expression[]{lhs, rhs});
            notEqual.setIgnoreNull(true);
            Expression nullExpr = dataSet.getExpressionEvaluator().getNull();
            Operator isNull = exprFactory.getOperator("equals", new Expression[]{lhs, nullExpr});
            Operator or = exprFactory.getOperator("or", new Expression[]{notEqual, isNull});
            or.setNot(expr.isNot());
            or.setParen(true);
            walk(or);
        } else {
            // "not " goes outside the parentheses, so it negates the whole comparison.
            if (expr.isNot()) {
                sql.append("not ");
            }
            leftParen(expr);
            walk(lhs);
            sql.append(" ").append(comparisonOpMap.get(expr.getName())).append(" ");
            walk(rhs);
            rightParen(expr);
        }
    }
    
    protected void leftParen(Operator expr) {
        if (expr.isParen()) {
            sql.append("(");
        }
    }

    protected void rightParen(Operator expr) {
        if (expr.isParen()) {
            sql.append(")");
        }
    }
    
    protected void arithmetic(ArithmeticOperator expr) {
        // When a template exists for the operator's definition name, such as DIVIDE, it replaces
        // the infix form.
        if (hasFunction(expr)) {
            function(expr);
        } else {
            leftParen(expr);
            // Only operands 0 and 1 are written, with the symbol from arithmeticOpMap between
            // them.
            walk(expr.getOperand(0));
            sql.append(" " + arithmeticOpMap.get(expr.getName()) + " " );
            walk(expr.getOperand(1));
            rightParen(expr);
        }
    }
    
    protected boolean hasFunction(Operator op) {
        return functionTemplates.containsKey(op.getDefinition().getName());
    }
    
    protected void function(Operator expr) {
        String template = functionTemplates.get(expr.getDefinition().getName());
        if (template != null) {
            List<String> sqlArgs = new ArrayList<String>();
            // One clone renders every operand. Each getSQL call on it starts a new buffer, so the
            // arguments never run together.
            SQLGenerator g = clone();
            for (Expression e: expr.getOperands()) {
                String sql = g.getSQL(e, inlineExpr);
                sqlArgs.add(sql);
                // A function operand keeps its rendered SQL as its value, which the template can
                // read through the args binding.
                if (e.getExpressionType().equals(Expression.ExpressionType.FUNCTION)) {
                    ((GenericFunction)e).setValue(sql);
                }
            }
            sql.append(generateSQLForFunction(template, expr, sqlArgs));
        } else {
            if (expr.isNot()) {
                sql.append("not ");
            }
            // Without a template, the operator's name is written followed by its parenthesized
            // operand list.
            sql.append(expr.getName() + outputList(expr.getOperands()));
        }
    }

    /**
     * Applies groovy expression template for the function.
     * @param template - groovy expression template.
     * @param op - expression function.
     * @param sqlArgs - expression arguments.
     * @return SQL for the function.
     */
    private String generateSQLForFunction(String template, Operator op, List<String> sqlArgs) {
        // The template sees four bindings: the operator itself, its operands, the operands' SQL
        // strings and the evaluator.
        Map<String, Object> bindings = new HashMap<String, Object>();
        bindings.put("functionExpr", op);
        bindings.put("args", op.getOperands());
        bindings.put("sqlArgs", sqlArgs);
        bindings.put("eval", dataSet.getExpressionEvaluator());
        Object result;
        try {
            Date now = new Date();
            result = groovyRunner.evaluateTrusted(template, bindings);
            log.debug("eval took " + (System.currentTimeMillis() - now.getTime()));
            if (result instanceof CharSequence) {
                String sqlResult = result.toString();
                // A text result is wrapped in "not (...)" when the operator is negated.
                if (op.isNot()) {
                    sqlResult = "not (" + sqlResult + ")";
                }
                return sqlResult;
            } else if (result instanceof Expression) {
                Expression exprResult = (Expression) result;
                // An expression result takes over the negation, when it is an operator, and is
                // then rendered by a clone.
                if (exprResult instanceof Operator) {
                    ((Operator) exprResult).setNot(op.isNot());
                }
                SQLGenerator g = clone();
                return g.getSQL(exprResult, inlineExpr);
            } else {
                throw new Exception("unsupported type returned by functionTemplate: " + result.getClass().getName());
            }
        } catch (JSProfileAttributeException e) {
            throw new JSExceptionWrapper(e);
        } catch (Exception e) {
            throw new RuntimeException("groovy evaluation failed on string " + template + " and expression " + op, e);
        }
    }

    /**
     * Always-false constant 0 = 1, used where a range is known to match nothing.
     */
    private static Operator falseExpr(ExpressionEvaluator eval) {
        Expression zero = eval.getLiteral(0);
        Expression one = eval.getLiteral(1);
        return eval.getOperator("equals", new Expression[]{zero, one});
    }

    /**
     * Always-true constant 1 = 1.
     */
    private static Operator trueExpr(ExpressionEvaluator eval) {
        Expression one = eval.getLiteral(1);
        return eval.getOperator("equals", new Expression[]{one, one});
    }

    @Override
    protected void in(In expr) {
        switch (expr.getRHS().getExpressionType()) {
        case LIST:
            inList(expr);
            break;
        case RANGE:
            inRange(expr);
            break;
        default:
            throw new UnsupportedOperationException("right hand side of IN has to be range or list");
        }
    }

    /**
     * A range becomes simpler SQL case by case. Null start and null end give x = null, negated
     * when needed. Null start alone gives "not x <= end", or (x is null or x <= end). Null end
     * alone gives a constant, true when negated and false otherwise. Two bounds give x between
     * them, with "or x is null" added when negated. The node is marked null-ignoring in place, so
     * a later walk of it goes straight to between.
     */
    protected void inRange(In expr) {
        ExpressionEvaluator eval = dataSet.getExpressionEvaluator();
        Range range = (Range) expr.getRHS();
        Expression newExpr;
        if (isNull(range.getStart())) {
            if (isNull(range.getEnd())) {
                Operator isNull = eval.getOperator("equals", new Expression[]{expr.getLHS(), range.getStart()});
                isNull.setNot(expr.isNot());
                newExpr = isNull;
            } else {
                Operator lessEqual = eval.getOperator("lessOrEqual", new Expression[]{expr.getLHS(), range.getEnd()});
                if (expr.isNot()) {
                    lessEqual.setNot(true);
                    newExpr = lessEqual;
                } else {
                    Operator isNull = eval.getOperator("equals", new Expression[]{expr.getLHS(), range.getStart()});
                    Operator or = eval.getOperator("or", new Expression[]{isNull, lessEqual});
                    or.setParen(true);
                    newExpr = or;
                }
            }
        } else {
            if (!expr.isIgnoreNull()) {
                if (isNull(range.getEnd())) {
                    newExpr = expr.isNot() ? trueExpr(eval) : falseExpr(eval);
                } else {
                    expr.setIgnoreNull(true);
                    if (expr.isNot()) {
                        Expression nullExpr = dataSet.getExpressionEvaluator().getNull();
                        Operator isNull = eval.getOperator("equals", new Expression[]{expr.getLHS(), nullExpr});
                        Operator or = eval.getOperator("or", new Expression[]{expr, isNull});
                        or.setParen(true);
                        newExpr = or;
                    } else {
                        newExpr = expr;
                    }
                }
            } else {
                newExpr = expr;
            }
        }

        // For example, x in [1, 5] is written as "(x between 1 and 5)". A rewritten or-expression
        // is walked instead and reaches this branch again through its inner IN.
        if (newExpr instanceof In && ((In) newExpr).isIgnoreNull()) {
            append("(");
            walk(expr.getLHS());
            sql.append(expr.isNot() ? " not between " : " between ");
            walk(range.getStart());
            sql.append(" and ");
            walk(range.getEnd());
            append(")");
        } else {
            walk(newExpr);
        }
    }

    protected void inList(In expr) {
        ExpressionEvaluator eval = dataSet.getExpressionEvaluator();
        // When the result is still one IN operator it is written inline. Any other result, such as
        // a split into several operators, is walked as it is.
        Expression newExpr = new InListHandler(eval).splitInList(expr, maxInClauseValues);
        if (newExpr instanceof Operator && ((Operator) newExpr).getName().equals("in")) {
            Operator in = (Operator) newExpr;
            append("(");
            walk(in.getLHS());
            // Negation is read from the original node, not the split result.
            append(expr.isNot() ? " not in " : " in ");
            walk(in.getRHS());
            append(")");
        } else {
            walk(newExpr);
        }
    }

    /**
     * True only for a literal whose value is null. Other null-producing expressions do not count.
     */
    private static boolean isNull(Expression expr) {
        return expr.getExpressionType().equals(Expression.ExpressionType.LITERAL) 
                && expr.getValue() == null;
    }

    protected void list(ExpressionList expr) {
        // Members are first normalized by ExpressionListExtractor, then written as a parenthesized
        // list.
        expr = (ExpressionList) new ExpressionListExtractor(dataSet.getExpressionEvaluator()).get(expr);
        sql.append(outputList(expr.getMembers()));
    }
    
    /**
     * Members are separated by commas inside parentheses, so an empty list gives "()".
     */
    private String outputList(List<Expression> list) {
        SQLGenerator g = clone();
        g.append("(");
        boolean first = true;
        for (Expression m: list) {
            if (!first) {
                g.append(", ");
            }
            g.walk(m);
            first = false;
        }
        g.append(")");
        return g.toString();
    }

    protected void literal(Literal expr) {
        String lit;
        if (expr.getObjectType().equals(ObjectType.CHARACTER) || expr.getObjectType().equals(ObjectType.STRING)) {
            lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.String);
        } else if (expr.getObjectType().equals(ObjectType.TIME)) {
            lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Time);
        } else if (expr.getObjectType().equals(ObjectType.DATE)) {
            lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Date);
        } else if (expr.getObjectType().equals(ObjectType.TIMESTAMP)) {
            lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Timestamp);
        } else if (expr.getObjectType().equals(ObjectType.BOOLEAN)) {
            lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Boolean);
        } else if (expr.getObjectType().equals(ObjectType.INTEGER)) {
            lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Integer);
        } else if (expr.getObjectType().equals(ObjectType.DECIMAL)) {
            // With the flag set, the literal's own string form is quoted instead of its value.
            if (usePlainStringForDecimal) {
                lit = getSqlDialect().quote(expr.toString(), Dialect.Datatype.Numeric);
            } else {
                lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Numeric);
            }
        } else if (expr.getObjectType().equals(ObjectType.NULL)) {
            lit = "null";
        } else {
            lit = expr.getValue().toString();
        }

        // a cast function template is looked up using the objectType as the function name
        String objectType = expr.getObjectType().toString();
        // When a template exists under the literal's type name, the quoted text is passed through
        // it as the single SQL argument.
        String castFunctionTemplate = functionTemplates.get(objectType);
        if (castFunctionTemplate != null) {
            Operator castFunction = dataSet.getExpressionEvaluator().getOperator(expr.getObjectType().toString(), new Expression[]{ expr });
            lit = generateSQLForFunction(castFunctionTemplate, castFunction, Collections.singletonList(lit));
        }

        sql.append(lit);
    }

    /**
     * Operands are joined by the operator's own name, such as "and" or "or", and "not " is placed
     * outside the parentheses.
     */
    protected void logical(LogicalOperator expr) {
        if (expr.isNot()) {
            sql.append("not ");
        }
        leftParen(expr);
        boolean first = true;
        for (Expression op: expr.getOperands()) {
            if (!first) {
                sql.append(" " + expr.getName() + " ");
            }
            walk(op);
            first = false;
        }
        rightParen(expr);
    }
    
    protected void operator(Operator expr) {
        super.operator(expr);
    }
    
    protected void range(Range expr) {
        throw new UnsupportedOperationException("range should be handled by in()");
    }

    /**
     * Lookup is by full name, then by short name. An unknown variable is written as its raw full
     * name, without quoting or "not". When there is no dataset, nothing is written.
     */
    protected void variable(Variable expr) {
        SemanticLayerField f = null;
        if (dataSet != null) {
            f = (SemanticLayerField) dataSet.getColumnInfo(expr.getFullName());
            if (f == null) {
                f = (SemanticLayerField) dataSet.getColumnInfo(expr.getName());
                if (f == null) {
                    sql.append(expr.getFullName());
                }
            }
        }
        if (f != null) {
            if (expr.isNot()) {
                sql.append("not ");
            }
            sql.append(getSQL(f, true));
        }
    }

    /**
     * When not inlining, the select alias is found by object identity with the field and returned
     * quoted. For example, an order-by on the field mapped as "orders_amount" gives that quoted
     * alias. Otherwise the full field SQL is returned.
     */
    protected String getFieldSQL(String fieldName,  boolean inlineExpr) {
        SemanticLayerField f = null;
        if (dataSet != null) {
            f = (SemanticLayerField) dataSet.getColumnInfo(fieldName);
        }

        if (!inlineExpr && fieldAliasMap != null) {
            String alias = null;

            for (Map.Entry<String, ColumnInfo> entry : fieldAliasMap.entrySet()) {
                if (entry.getValue() == f) {
                    alias = entry.getKey();
                    break;
                }
            }

            if (alias != null) {
                return getSqlDialect().quoteIdentifier(alias);
            }
        }

        return getSQL(f, inlineExpr);
    }

    /**
     * A value that is an expression is walked. Any other value is written as its string form,
     * unquoted.
     */
    public void substitution(SubstitutionVariable expr) {
        if (expr.getValue() instanceof Expression) {
            walk((Expression) expr.getValue());
        } else {
            sql.append(expr.getValue().toString());
        }
    }
    
    /**
     * Keys are operator definition names, literal type names and ORDER_OPTION.
     */
    public Map<String, String> getFunctionTemplates() {
        return functionTemplates;
    }

    public void setFunctionTemplates(Map<String, String> functionTemplates) {
        this.functionTemplates = functionTemplates;
    }

    @Deprecated
    private List<String> excludeFunctionTemplates;

    @Deprecated
    public List<String> getExcludeFunctionTemplates() {
        return excludeFunctionTemplates;
    }

    @Deprecated
    public void setExcludeFunctionTemplates(List<String> excludeFunctionTemplates) {
        this.excludeFunctionTemplates = excludeFunctionTemplates;
    }

    /**
     * Static maps are filled once and shared by every instance and clone.
     */
    private static Map<String, String> comparisonOpMap = new HashMap<String, String>();
    private static Map<String, String> arithmeticOpMap = new HashMap<String, String>();
    
    /**
     * Keys are the join type names used in datasets and in the left and right outer swap done in
     * advancedJoinsCommon.
     */
    private static Map<String, String> joinTypeMap;

    static {
        comparisonOpMap.put("equals", "=");
        comparisonOpMap.put("notEqual", "!=");
        comparisonOpMap.put("less", "<");
        comparisonOpMap.put("lessOrEqual", "<=");
        comparisonOpMap.put("greater", ">");
        comparisonOpMap.put("greaterOrEqual", ">=");
        arithmeticOpMap.put("add", "+");
        arithmeticOpMap.put("subtract", "-");
        arithmeticOpMap.put("multiply", "*");
        arithmeticOpMap.put("divide", "/");

        joinTypeMap = new HashMap<String, String>();

        joinTypeMap.put("inner", "inner");
        joinTypeMap.put("leftOuter", "left outer");
        joinTypeMap.put("rightOuter", "right outer");
        joinTypeMap.put("fullOuter", "full outer");
    }

    /**
     * A bracket marks an inclusive end. "LESS]" means lessOrEqual and "[GREATER" means
     * greaterOrEqual. For the between forms, "[" makes the lower bound inclusive and "]" the upper
     * one.
     */
    private static Map<String, String> paramQueryOpMap;
    private static Map<String, String[]> paramQueryBetweenMap;
    static {
        paramQueryOpMap = new HashMap<String, String>();
        paramQueryOpMap.put("EQUAL", "equals");
        paramQueryOpMap.put("NOTEQUAL", "notEqual");
        paramQueryOpMap.put("LESS", "less");
        paramQueryOpMap.put("LESS]", "lessOrEqual");
        paramQueryOpMap.put("GREATER", "greater");
        paramQueryOpMap.put("[GREATER", "greaterOrEqual");

        paramQueryBetweenMap = new HashMap<String, String[]>();
        paramQueryBetweenMap.put("BETWEEN", new String[]{"greater","less"});
        paramQueryBetweenMap.put("[BETWEEN]", new String[]{"greaterOrEqual","lessOrEqual"});
        paramQueryBetweenMap.put("[BETWEEN", new String[]{"greaterOrEqual","less"});
        paramQueryBetweenMap.put("BETWEEN]", new String[]{"greater","lessOrEqual"});
    }

    @Override
    public SQLGenerator clone() {
        // Only the buffer is replaced, so the clone's text starts empty while its other fields
        // come from the superclass copy.
        SQLGenerator clone = (SQLGenerator)super.clone();
        clone.sql = new StringBuffer();
        return clone;
    }

    public Dialect getSqlDialect() {
        return sqlDialect;
    }

    public void setSqlDialect(Dialect sqlDialect) {
        this.sqlDialect = sqlDialect;
    }

    public Map<String, String> getTableAliasesMap() {
        return tableAliasesMap;
    }

    public void setTableAliasesMap(Map<String, String> tableAliasesMap) {
        this.tableAliasesMap = tableAliasesMap;
    }

    public ScriptRunner getGroovyRunner() {
        return groovyRunner;
    }

    public void setGroovyRunner(ScriptRunner groovyRunner) {
        this.groovyRunner = groovyRunner;
    }

    public JdbcBaseDataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(JdbcBaseDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public Boolean getDbIdentifiersLimitInChars() {
        return dbIdentifiersLimitInChars;
    }

    public void setDbIdentifiersLimitInChars(Boolean dbIdentifiersLimitInChars) {
        this.dbIdentifiersLimitInChars = dbIdentifiersLimitInChars;
    }

    public LimitPosition getLimitPosition() {
        return limitPosition;
    }

    public void setLimitPosition(LimitPosition limitPosition) {
        this.limitPosition = limitPosition;
    }

    public String getLimitKeyword() {
        return limitKeyword;
    }
    
    public void setLimitKeyword(String limitKeyword) {
        this.limitKeyword = limitKeyword;
    }

    public boolean isUsePlainStringForDecimal() {
        return usePlainStringForDecimal;
    }

    public void setUsePlainStringForDecimal(boolean usePlainStringForDecimal) {
        this.usePlainStringForDecimal = usePlainStringForDecimal;
    }

    public Map<LimitPosition, String> getLimitSQLMap() {
        return limitSQLMap;
    }

    public void setLimitSQLMap(Map<LimitPosition, String> limitSQLMap) {
        this.limitSQLMap = limitSQLMap;
    }

    public void setIgnoreLimitWhenFetchingAllRows(boolean ignoreLimitWhenFetchingAllRows) {
        this.ignoreLimitWhenFetchingAllRows = ignoreLimitWhenFetchingAllRows;
    }

    /**
     * Tracks which clause getSQL is writing. walk passes it on to the boolean optimizer.
     */
    public enum SelectStatementContext {NONE, IN_FIELD_LIST, IN_FROM_CLAUSE, IN_WHERE_CLAUSE, IN_GROUP_BY_CLAUSE, IN_ORDER_BY_CLAUSE};

    private SelectStatementContext selectStatementContext = SelectStatementContext.NONE;

    public void setSelectStatementContext(SelectStatementContext selectStatementContext) {
        this.selectStatementContext = selectStatementContext;
    }

    /**
     * Used only for debug logging in join. It numbers each alias mapping from 1.
     */
    private String printTableAliasesMap(){
        if (getTableAliasesMap() != null && getTableAliasesMap().size() > 0) {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (String alias : getTableAliasesMap().keySet()) {
                sb.append("\n" + ++count + ": alias='" + alias + "'  tableName='" + getTableAliasesMap().get(alias) + "'"  );
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    public int getMaxInClauseValues() {
        return maxInClauseValues;
    }

    public void setMaxInClauseValues(int maxInClauseValues) {
        this.maxInClauseValues = maxInClauseValues;
    }

    public void setDatabaseSupportsBooleanType(boolean databaseSupportsBooleanType) {
        this.databaseSupportsBooleanType = databaseSupportsBooleanType;
    }
}
