/*
 * Turns a semantic-layer data set into one SQL select statement: a table or wrapped query, its
 * joins, filter, groups, sorts and row limit. The walker callbacks for comparisons, IN, literals,
 * variables and functions all append to one shared StringBuffer. getSQL(Map) writes the clauses in
 * a fixed order and sets selectStatementContext before each one, so boolean field expressions are
 * wrapped only where the context calls for it. Nested fragments are rendered by clones that have
 * their own empty buffer, and the results are spliced back in. Identifiers and literals go through
 * the configured Dialect, and functions with templates are evaluated through the Groovy
 * ScriptRunner. The dialect, data set, function templates, table alias map and script runner must
 * be set before rendering.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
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
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.groovy.ScriptRunner;
import com.brirenex.jasperserver.api.JSExceptionWrapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.util.JRQueryChunkHandler;
import net.sf.jasperreports.engine.util.JRQueryParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each generator renders one statement at a time into its own buffer; use clone() to get a
 * separate generator for a sub-expression.
 */
public class SQLGenerator extends ExpressionWalker {
	
	/**
	 * Keys of limitSQLMap; getSQL(Map) emits only AT_BEGINNING, BEFORE_FIELD_LIST and AT_END, and
	 * looks up no other position.
	 */
	public enum LimitPosition {AT_BEGINNING, BEFORE_FIELD_LIST, AT_END,AT_BEGINNING_OF_UNION, BEFORE_ORDER_BY_OF_UNION, NONE};
	/**
	 * Replaced in each limit snippet by the data set's max rows; a snippet "top _row_limit_" with
	 * maxRows 100 becomes " top 100 ".
	 */
	public static final String LIMIT_PLACEHOLDER = "_row_limit_";
	/**
	 * Operator name asked of the expression evaluator to wrap a boolean field expression when it
	 * appears as a value in the select list, group by or order by.
	 */
	public static final String WRAP_BOOLEAN_EXPRESSION = "wrapBooleanExpression";
    public static final String USE_DEFAULT_DB_CASE_FOR_IDS = "USE_DEFAULT_DB_CASE_FOR_IDS";
    public static final String LEAVE_ORIGINAL_CASE_FOR_IDS = "LEAVE_ORIGINAL_CASE_FOR_IDS";

	
	private static final Log log = LogFactory.getLog(SQLGenerator.class);
	
	private Dialect sqlDialect = null;
	/**
	 * Output buffer: replaced by init(), set to null by done(), and given fresh to every clone.
	 */
	private StringBuffer sql = new StringBuffer();
	private Map<String, String> functionTemplates;
	private Map<String, String> tableAliasesMap;
    /**
     * Select-list aliases stored by getSQL(Map); getFieldSQL uses them so order by can refer to a
     * column by its alias instead of repeating its expression.
     */
    Map<String, ColumnInfo> fieldAliasMap;

	private ScriptRunner groovyRunner;
	/**
	 * Stored by getSQL(Expression, boolean) and passed on when function arguments and template
	 * results are rendered in clones.
	 */
	private boolean inlineExpr;
	private JdbcBaseDataSet dataSet;

	/**
	 * Unboxed by getAliasMapping, so it must be set before aliases are built.
	 */
	private Boolean dbIdentifiersLimitInChars;
	private LimitPosition limitPosition = LimitPosition.NONE;
	private String limitKeyword = null;
	private boolean usePlainStringForDecimal = false;
    /**
     * Limit snippets keyed by position; a missing key or a null map means nothing is emitted at
     * that position.
     */
    private Map<LimitPosition, String> limitSQLMap = new HashMap<LimitPosition, String>();
    /**
     * Set when the union path is taken; limit() then emits nothing on this generator.
     */
    private boolean doUnion = false; 
	
	/**
	 * When false, comparisons against boolean literals always keep the operator and the right-hand
	 * side.
	 */
	private boolean booleanOptimizeable = true;

	
	/**
	 * Clause currently being written; read by wrapBooleanExpression() to decide whether a boolean
	 * field needs wrapping.
	 */
	private enum SelectStatementContext {
		NONE,
		IN_FIELD_LIST,
		IN_FROM_CLAUSE,
		IN_WHERE_CLAUSE,
		IN_GROUP_BY_CLAUSE,
		IN_ORDER_BY_CLAUSE,
		};
	private SelectStatementContext selectStatementContext = SelectStatementContext.NONE;
		
	/**
	 * Keyed by the operator name of ComparisonOperator and ArithmeticOperator expressions; the
	 * values are emitted between the operands.
	 */
	private static Map<String, String> comparisonOpMap = new HashMap<String, String>();
	private static Map<String, String> arithmeticOpMap = new HashMap<String, String>();
	/**
	 * Maps JoinInfo join type names to the SQL keywords that join() writes before "join".
	 */
	private static Map<String, String> joinMap;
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
		
		joinMap = new HashMap<String, String>();
		joinMap.put("inner", "inner");
		joinMap.put("leftOuter", "left outer");
		joinMap.put("rightOuter", "right outer");
		joinMap.put("fullOuter", "full outer");
	}
    /**
     * A wrapped query is included as written, so in that case the dialect is told to use the
     * database's default identifier case.
     */
    public void determineDefaultCaseForIds(){
        if (dataSetHasWrappedQuery()){
            this.sqlDialect.useDefaultCaseForIds();
        }
    }
	/**
	 * Boolean expressions are wrapped only in the select list, group by and order by; in where and
	 * join conditions they stay as plain predicates.
	 */
	private boolean wrapBooleanExpression(){
		switch(selectStatementContext){
			case IN_FIELD_LIST:
			case IN_GROUP_BY_CLAUSE:
			case IN_ORDER_BY_CLAUSE:
				return true;
		}
		return false;
	}
	/**
	 *
	 * @param aliasMap - fields that have to exist in the SQL query, keyed by their column alias
	 * @return SQL query
		select 
			<fields>
		from <tables>
			<joins>
			<where clause>
			<group by clause>
			<order by clause>
	 */
	public String getSQL(Map<String, ColumnInfo> aliasMap) {

		// The union check comes before any output; the flag is set on this generator, which is
		// handed to the union generator, so its own limit() calls are suppressed.
		if (UnionSQLGenerator.doUnionQuery(getDataSet())){
			(this).doUnion = true;			
			return new UnionSQLGenerator(this).getSQL(aliasMap);
		}
		
		// Stored before rendering so getOrderBySQL can resolve fields to these aliases.
		fieldAliasMap = aliasMap;
		init();

        // A snippet is emitted only where limitSQLMap has an entry for the position.
        limit(LimitPosition.AT_BEGINNING);

		append("select ");
		// Set before the field loop so boolean field expressions in the select list are wrapped.
		selectStatementContext = SelectStatementContext.IN_FIELD_LIST;

        limit(LimitPosition.BEFORE_FIELD_LIST);

		boolean first = true;
		// Column order follows the map's iteration order; getAliasMapping returns a LinkedHashMap,
		// which keeps the field-list order.
		for (String alias: aliasMap.keySet()) {
			if (first)
				first = false;
			else {
				append(", ");
				newline();
			}
			// The discriminator column is replaced by a quoted constant string; every other alias
			// is rendered from its field with its expression inlined.
			String fieldSQL = substituteFieldValueForUnusedGroup(alias);
			if (fieldSQL == null)
				fieldSQL = getSQL((SemanticLayerField) aliasMap.get(alias), true);
			append(fieldSQL); 
			String aliasSQL =  getSqlDialect().quoteIdentifier(alias);
			// When the field renders exactly as its quoted alias (a plain column named like the
			// alias), the redundant "as" is left out.
			if (!aliasSQL.equals(fieldSQL)) append(" as " + aliasSQL);
		}
		newline();
		append("from " + getTableSQL(getDataSet()));
		selectStatementContext = SelectStatementContext.IN_FROM_CLAUSE;
		newline();
		
		// Joined data sets are appended in list order, each with its own on condition.
		for(GenericDataSet jds : getDataSet().getJoinedDataSetList()) {
			join(((JdbcBaseDataSet) jds));
		}
		
		// The where clause is written only when a filter exists; walk() renders the filter through
		// the callbacks below.
		if (getDataSet().getFilter() != null) {
			append("where ");
			selectStatementContext = SelectStatementContext.IN_WHERE_CLAUSE;
			walk(getDataSet().getFilter());
			newline();
		}
		
		// Set even when there are no groups, so any output written from here on sees group-by
		// context.
		selectStatementContext = SelectStatementContext.IN_GROUP_BY_CLAUSE;
		String groupSQL= getGroupBySQL(getDataSet());
		if (groupSQL.length()>0) {
			append(groupSQL);
			newline();
		}
		
		selectStatementContext = SelectStatementContext.IN_ORDER_BY_CLAUSE;
		String orderSQL= getOrderBySQL(getDataSet());
		if (orderSQL.length()>0) {
			append(orderSQL);
			newline();
		}
		
		limit(LimitPosition.AT_END);
		newline();
		
		// The result is taken before done() clears the buffer; after done() the generator must be
		// reset by init() before it appends again.
		String result = this.toString();
		log.debug("SQL RESULT = \n" + result);
		done();
		return result;
	}
	
	/**
	 * Returns the constant only for the discriminator column; null tells the caller to render the
	 * field normally.
	 */
	private String substituteFieldValueForUnusedGroup(String alias) {
		String discriminatorColumnName = getDataSet().getDiscriminatorColumnName();
		if (alias.equals(discriminatorColumnName))
			return getSqlDialect().quote("0|0", Dialect.Datatype.String);
		else
			return null;
	}
	/**
	 * True when the main data set or any joined one is a wrapped query rather than a table.
	 */
	private boolean dataSetHasWrappedQuery() {
		if (getDataSet() instanceof JdbcQueryDataSet)
			return true;
		for(GenericDataSet jds : getDataSet().getJoinedDataSetList()) {
			if (jds instanceof JdbcQueryDataSet)
				return true;
		}	
		return false;
	}
	/**
	 * Picks the character-based or byte-based length limit from dbIdentifiersLimitInChars; both
	 * keep the field-list order.
	 */
	public Map<String, ColumnInfo> getAliasMapping(List<ColumnInfo> fieldList) {
		if (getDbIdentifiersLimitInChars())
			return cutAliasByChars(fieldList);
		return cutAliasByBytes(fieldList);
	}
	/**
	 * Dots become underscores, then the alias is truncated to the dialect limit and made unique;
	 * with a limit of 30, "orders.customer_id" becomes "orders_customer_id".
	 */
	private Map<String, ColumnInfo> cutAliasByChars(List<ColumnInfo> fieldList) {
		int maxIdLength = getSqlDialect().getMaxColumnNameLength();
		Map<String, ColumnInfo> aliasMap = new LinkedHashMap<String, ColumnInfo>();
		for (ColumnInfo c: fieldList) {
			String alias = c.getName();
			alias=alias.replaceAll("\\.", "_");
			if (alias.length() > maxIdLength) {
				alias = alias.substring(0, maxIdLength);
			}
			alias = makeUniqueChars(alias, aliasMap, maxIdLength);
			aliasMap.put(alias, c);
		}
		return aliasMap;
	}
	/**
	 * A clash truncates the alias to maxIdLength-3 and appends a number starting at the map size;
	 * with 5 entries and "cust_name" taken, the result is "cust_name5", or "cust_name6" if that is
	 * also taken.
	 */
	private String makeUniqueChars(String alias, Map<String, ColumnInfo> aliasMap, int maxIdLength) {
		if (aliasMap.containsKey(alias)) {
			int makeMoreRoom = maxIdLength - 3;
			if (alias.length() > makeMoreRoom) {
				alias = alias.substring(0, makeMoreRoom);
			}
			int suffix = aliasMap.size();
			while (aliasMap.containsKey(alias + suffix)) {
				suffix++;
			}
			return alias + suffix;
		}
		return alias;
	}

	/**
	 * Same as cutAliasByChars, but the limit counts UTF-8 bytes; on an encoding exception the loop
	 * stops and the entries built so far are returned.
	 */
	private Map<String, ColumnInfo> cutAliasByBytes(List<ColumnInfo> fieldList) {
		int maxIdLength = getSqlDialect().getMaxColumnNameLength();
		Map<String, ColumnInfo> aliasMap = new LinkedHashMap<String, ColumnInfo>();
		try {
			for (ColumnInfo c : fieldList) {
				String alias = c.getName();
				alias = alias.replaceAll("\\.", "_");
				alias = cutStringByBytes(alias, maxIdLength);
				alias = makeUniqueBytes(alias, aliasMap, maxIdLength);
				aliasMap.put(alias, c);
			}
		} catch (UnsupportedEncodingException e) {
			new JSExceptionWrapper(e);
		}
		return aliasMap;

	}
	/**
	 * Byte version of makeUniqueChars: it cuts to maxIdLength-3 bytes before appending the numeric
	 * suffix.
	 */
	private String makeUniqueBytes(String alias, Map<String, ColumnInfo> aliasMap, int maxIdLength) throws UnsupportedEncodingException {
		if (aliasMap.containsKey(alias)) {
			alias = cutStringByBytes(alias, maxIdLength - 3);
			int suffix = aliasMap.size();
			while (aliasMap.containsKey(alias + suffix)) {
				suffix++;
			}
			return alias + suffix;
		}
		return alias;
	}

	/**
	 * Cuts at a character boundary so no multi-byte character is split; "café" with a limit of 4
	 * bytes gives c, a, f = 3 bytes, and é (2 bytes) would make 5, so "caf" is returned.
	 */
	private String cutStringByBytes(String string, int cutBytes) throws UnsupportedEncodingException {
		byte[] stringBytes = string.getBytes("UTF-8");
		if (stringBytes.length > cutBytes) {
			int wholeSymbolsBytes = 0;
			for (int i = 0; i < string.length(); i++) {
				byte[] symbolBytes = string.substring(i, i+1).getBytes("UTF-8");
				if (wholeSymbolsBytes + symbolBytes.length > cutBytes) {
					string = string.substring(0, i);
					return string;
				}
				wholeSymbolsBytes += symbolBytes.length;
			}
		}
		return string;
	}

	/**
	 * Maps each table alias of the data set and its joins to one no longer than the dialect limit;
	 * null aliases are skipped.
	 */
	public Map<String, String> createTableAliasesMapping(JdbcBaseDataSet ds){
		int maxIdLength = getSqlDialect().getMaxColumnNameLength();
		
		Map<String, String> ret = new HashMap<String, String>();
		Set<String> tableAliasesSet = new HashSet<String>();
		tableAliasesSet.add(ds.getAlias());
		if (ds.getJoinedDataSetList() != null)
			for (GenericDataSet gds: ds.getJoinedDataSetList()){
				tableAliasesSet.add(gds.getAlias());
			}
		
		Set<String> tableAliasShortCuts = new HashSet<String>();
		for (String tableAlias: tableAliasesSet){
			if (tableAlias!=null){
				int len = tableAlias.length();
				// A long alias keeps its first maxIdLength-3 characters plus the count of
				// shortcuts made so far; set iteration order decides which long alias gets which
				// number.
				if (len>maxIdLength){
					int idx = maxIdLength-3;
					String str = tableAlias.substring(0, idx) + Integer.toString(tableAliasShortCuts.size());
					tableAliasShortCuts.add(str);
					ret.put(tableAlias, str);
				}else {
					tableAliasShortCuts.add(tableAlias);
					ret.put(tableAlias, tableAlias);
				}
			}
		}
		return ret;
	}
	
	/**
	 * A field with no expression, or whose expression prints as its own name, renders as a quoted
	 * column with the table alias mapped; any other expression is rendered by a clone so this
	 * buffer is untouched.
	 */
	public String getSQL(SemanticLayerField f, boolean inlineExpr ) {
		Expression fieldExpr = f.getFieldExpression();
		if (fieldExpr == null || fieldExpr.toString().equals(f.getName())) {
			return getSqlDialect().quoteIdentifier(applyTableAlias(f.getName()));
		} else {
            // Variables are not wrapped; any other boolean expression is wrapped only in the
            // contexts chosen by wrapBooleanExpression().
            if (fieldExpr.getObjectType().equals(ObjectType.BOOLEAN) && !(fieldExpr instanceof Variable)  && wrapBooleanExpression()) {
                ExpressionEvaluator eval = dataSet.getExpressionEvaluator();
                fieldExpr = eval.getOperator(WRAP_BOOLEAN_EXPRESSION, new Expression[]{fieldExpr});
            	//it has to be done, but it can influence also functions that does not need wrap expression
            	//e.g., fieldExpr contains or function, the query will looks like - 'a' = (3 or 4)
            }
			SQLGenerator g = (SQLGenerator) clone();
			return g.getSQL(fieldExpr, inlineExpr);
		}		
	}
	
	/**
	 * Only two-part names with a mapped table prefix change; with orders→ord, "orders.id" becomes
	 * "ord.id", while "id" or "s.t.c" pass through unchanged.
	 */
	protected String applyTableAlias(String fieldName) {
		String[] names = fieldName.split("\\.");
		if (names.length == 2 && tableAliasesMap != null && tableAliasesMap.containsKey(names[0])) {
			return tableAliasesMap.get(names[0]) + "." + names[1];
		} else {
			return fieldName;
		}

	}
	
	/**
	 * Dispatches on the concrete data set type; any other type throws.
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
	
	/**
	 * tableAliasesMap must be non-null here. The alias is emitted only when it differs from the
	 * table name.
	 */
	protected String getTableSQL(JdbcTableDataSet ds) {
		String alias = tableAliasesMap.containsKey(ds.getAlias()) ? tableAliasesMap.get(ds.getAlias()) : ds.getAlias();
		
		String table = ds.getTableName();
		String sql = getSqlDialect().quoteIdentifier(table);
		if (alias != null && !table.equals(alias)) {
			sql+= " " + getSqlDialect().quoteIdentifier(alias);
		}
		return sql;
	}

	/**
	 * The query becomes a parenthesised derived table; when it has no alias, "query" is used.
	 */
	protected String getTableSQL(JdbcQueryDataSet ds) {
		String alias = tableAliasesMap.containsKey(ds.getAlias()) ? tableAliasesMap.get(ds.getAlias()) : ds.getAlias();
		
		String query = ds.getQuery();
		if (alias == null) {
			alias = "query";
		}
		
		return "(" + parseQuery(query) + ") " + getSqlDialect().quoteIdentifier(alias);
    }
    	
	/**
	 * JRQueryParser splits the query into chunks, and the handlers write them into a clone. Text
	 * and parameter-clause values go in as raw text (the value must be a String). Parameter values
	 * become literals quoted by the dialect. Clause chunks become IN operators.
	 */
	protected String parseQuery(String query)	{
		final SQLGenerator g = (SQLGenerator) clone();
		
		JRQueryChunkHandler chunker  = new JRQueryChunkHandler() {

			@Override
			public void handleParameterClauseChunk(String text) {
				// A parameter with no value contributes nothing to the SQL.
				String paramValue = (String) dataSet.getParameterValues().get(text);
				if (paramValue!=null) {
					g.append(paramValue);
				}
			}
			@Override
			public void handleParameterChunk(String text) {
				Object paramVal= dataSet.getParameterValues().get(text);
				if (paramVal != null) {
					g.walk(dataSet.getExpressionEvaluator().getLiteral(paramVal));
				}
			}

			@Override
			public void handleTextChunk(String text) {
				g.append(text);
			}
			@SuppressWarnings("unchecked")
			@Override
			public void handleClauseChunk(String tokens[], char tokenSeparator) {
				ExpressionEvaluator eval = dataSet.getExpressionEvaluator();
				Operator in = eval.getExpressionFactory().getInOperator();
				in.setNot(!(tokens[0].trim().equalsIgnoreCase("in")));
				in.addOperand(eval.getVariable(tokens[1].trim()));
				Collection<Object> listValue = (Collection<Object>) dataSet.getParameterValues().get(tokens[2].trim());
				ExpressionList list = eval.getList();
				if (listValue != null)
					for (Object o: listValue)
						list.addMember(eval.getLiteral(o));
				in.addOperand(list);
				g.walk(in);
				
			}

		};
		
		
		JRQueryParser.instance().parse(query, chunker);
		return g.toString();
	}
	
	/**
	 * Writes "<type> join <table> on (<expression>)"; a JoinInfo without a join expression is
	 * rejected.
	 */
	public void join(JdbcBaseDataSet jds) {
		JoinInfo info = jds.getJoinInfo();
		append(joinMap.get(info.getJoinType()) + " join " + getTableSQL(jds) + " on (");
		
		if (info.getJoinExpression() == null) {
			throw new UnsupportedOperationException("only joins with joinString supported");
		} 
		walk(info.getJoinExpression());
		append(")");
		newline();
	}
	
	/**
	 * Fields that are constant expressions are left out of group by; the others are rendered
	 * inline as their full expression, never by select alias.
	 */
	protected String getGroupBySQL(JdbcBaseDataSet ds) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(GroupDefinition gd: ds.getGroupList()) {
			SemanticLayerField f = (SemanticLayerField) dataSet.getColumnInfo(gd.getColumnName());
			if (f != null && f.isConstantExpression())
				continue;
			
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
	 * Group sort columns come first in group order, followed by the sort columns that are not also
	 * groups, so each column appears once.
	 */
	protected String getOrderBySQL(JdbcBaseDataSet ds) {
		List<SortColumn> groupAndSort = new ArrayList<SortColumn>();
		//append group sorts
		for(GroupDefinition g: ds.getGroupList()) {
			if (g.getColumnName() != null ) {
				groupAndSort.add(g.getSortInfo());	
			}
		}
		//append regular sorts
		for (SortColumn s: ds.getSortList()) {
			if (ds.getGroup(s.getColumnName()) == null) {
				groupAndSort.add(s);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(SortColumn sort: groupAndSort) {
			if (first) {
				sb.append("order by ");
			} else {
				sb.append(", ");
			}
			first = false;
			// inlineExpr false lets getFieldSQL use the select-list alias when the field is one of
			// the selected columns.
			sb.append(getFieldSQL(sort.getColumnName(), false));
			if(!sort.isAscending()) {
				sb.append(" desc");
			}
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Resets the buffer, so it is only for standalone fragments; the top-level operator is marked
	 * to render in parentheses, which changes the passed expression itself.
	 */
	public String getSQL(Expression expr, boolean inlineExpr) {
		this.inlineExpr = inlineExpr;
		init();
		if (expr instanceof Operator)
			((Operator)expr).setParen(true);
		walk(expr);
		String result = this.toString();
		done();
		return result;
	}
	
	public void limit(LimitPosition position){
		if (doUnion)
			return; // limit for union is done separately 
		String sqlSnippet = getLimitSQL(position);
		if (sqlSnippet!=null)
			append(sqlSnippet);		
	}
	
	/**
	 * The snippet is padded with a space on both sides so it cannot merge with the surrounding
	 * keywords.
	 */
	public String getLimitSQL(LimitPosition position){
		if ((limitSQLMap!=null) && (limitSQLMap.get(position)!=null)){
			String sqlSnippet = limitSQLMap.get(position);
			sqlSnippet = sqlSnippet.replace(LIMIT_PLACEHOLDER, String.valueOf(getDataSet().getMaxRows()));
			sqlSnippet = " " + sqlSnippet + " ";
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
		// Skips the newline when the buffer already ends in one, so optional clauses never leave
		// blank lines.
		if (!sql.toString().endsWith("\n"))	append("\n");
	}
	
	public String toString() {
		return sql.toString();
	}
	
	protected void done() {
		sql = null;
	}

	/**
	 * Comparisons need special handling because SQL comparisons with null give unknown; null
	 * literals, not-equal and boolean literals are rewritten before the operator form is used.
	 */
	protected void comparison(ComparisonOperator expr) {
		Expression lhs = expr.getOperand(0);
		Expression rhs = expr.getOperand(1);
		boolean optimizeBoolean = false;
		boolean falseOnRightHand = false;
		// A parameter's value (an Expression) takes the place of the right-hand side.
		if (rhs instanceof ParameterVariable) {
			rhs = (Expression) ((ParameterVariable) rhs).getValue();
		}
		if (rhs instanceof Literal) {
			// Only equals and notEqual accept a null literal; the negation flag is XOR-ed in, so
			// notEqual with isNot set renders "is null".
			if (rhs.getValue() == null) {
				boolean not; 
				if (expr.getName().equals("equals")) {
					not = false;
				} else if (expr.getName().equals("notEqual")) {
					not = true;
				} else {
					throw new IllegalArgumentException("null not allowed for this operator: " + expr.toString());
				} 
					
				leftParen(expr);
				walk(lhs);
				not = expr.isNot() ^ not;
				sql.append(not ? " is not null" : " is null");
				rightParen(expr);
				return;
			} else if (expr.getName().equals("notEqual") && !expr.isIgnoreNull()) {
				//Non-Null comparison, set null-ignored flag to split into two predicates
				ExpressionFactory exprFactory = dataSet.getExpressionEvaluator().getExpressionFactory();
				ComparisonOperator notEqual = (ComparisonOperator) exprFactory.getOperator("notEqual", new Expression[]{lhs, rhs});
				//Indicate that null values should be ignored
				notEqual.setIgnoreNull(true);
				
				//Add null value comparison
				Expression nullExpr = dataSet.getExpressionEvaluator().getLiteral(null);
				Operator isNull = (ComparisonOperator) exprFactory.getOperator("equals", new Expression[]{lhs, nullExpr});

				//Combine into single 'or' expression
				Operator or = exprFactory.getOperator("or", new Expression[]{notEqual, isNull});
				or.setNot(expr.isNot());
				or.setParen(true);
				//render
				walk(or);
				return;
			}
		}
		// A boolean left side compared with a boolean literal renders as the left side alone. For
		// example, "flag = false" and "flag != true" both give "not flag", and "flag != false"
		// gives "flag".
		if (rhs.getObjectType() == ObjectType.BOOLEAN && rhs instanceof Literal && booleanOptimizeable) {
			if (lhs.getObjectType() == ObjectType.BOOLEAN) {
				optimizeBoolean = true;
				Literal literal = (Literal) rhs;
				if (Boolean.FALSE.equals(literal.getValue()))
					falseOnRightHand = true;				
			}
			// For a variable, this check replaces the boolean-type result: the shortcut applies
			// only when the field has a data set expression, and otherwise the literal comparison
			// is written out.
			if (Expression.ExpressionType.VARIABLE.equals(lhs.getExpressionType())) {
				Variable var = (Variable) lhs;
				SemanticLayerField f = null;
				if (dataSet != null) {
					f = (SemanticLayerField) dataSet.getColumnInfo(var.getFullName());
				}
				
				optimizeBoolean = (f != null) && (f.getDataSetExpression() != null);
				if(!optimizeBoolean)//without optimization the flag is cleared so that no 'not' is added
					falseOnRightHand = false;
			}
		} 
		// Each XOR flips the negation once: explicit not, comparison with false, and optimised
		// notEqual.
		if ( expr.isNot() ^ falseOnRightHand ^ (optimizeBoolean && "notEqual".equals(expr.getName()))) {
			sql.append("not ");
		}
		leftParen(expr);
		walk(lhs);
		if (!optimizeBoolean) {
			sql.append(" " + comparisonOpMap.get(expr.getName()) + " ");
			walk(rhs);
		}
		rightParen(expr);
	}
	
	protected void leftParen(Operator expr) {
		if (expr.isParen()) sql.append("(");
	}
	
	protected void rightParen(Operator expr) {
		if (expr.isParen()) sql.append(")");
	}

	/**
	 * A function template registered for the operator name overrides the infix form.
	 */
	protected void arithmetic(ArithmeticOperator expr) {
		if (hasFunction(expr)) {
			function(expr);
		} else {
			leftParen(expr);
			walk(expr.getOperand(0));
			sql.append(" " + arithmeticOpMap.get(expr.getName()) + " ");
			walk(expr.getOperand(1));
			rightParen(expr);
		}
	}
	
	protected boolean hasFunction(Operator op) {
		return functionTemplates.containsKey(op.getName());
	}

	/**
	 * With a template, each operand is rendered separately in a clone and passed as sqlArgs;
	 * without one, the output is "name(arg, ...)" with an optional leading not.
	 */
	protected void function(Operator expr) {
		String template = functionTemplates.get(expr.getName());
		if (template != null) {
			List<String> sqlArgs = new ArrayList<String>();
			SQLGenerator g = (SQLGenerator) clone();
			for (Expression e: expr.getOperands()) {
				sqlArgs.add(g.getSQL(e, inlineExpr));
			}
			sql.append(generateSQLForFunction(template, expr, sqlArgs));			
		} else {
			if (expr.isNot())
				sql.append("not ");
			sql.append(expr.getName() + outputList(expr.getOperands()));
		}
	}
	
	/**
	 * The template script sees the operator, its operands, their SQL and the evaluator. A String
	 * result is used as the SQL, wrapped in "not (...)" when the operator is negated. An
	 * Expression result is rendered by a clone after the negation is copied onto it. Any other
	 * result, or a script failure, becomes a RuntimeException.
	 */
	private String generateSQLForFunction(String template, Operator op, List<String> sqlArgs) {
		Map<String, Object> bindings = new HashMap<String, Object>();
		bindings.put("functionExpr", op);
		bindings.put("args", op.getOperands());
		bindings.put("sqlArgs", sqlArgs);
		bindings.put("eval", dataSet.getExpressionEvaluator());
		
		try {
			Date now = new Date();
			Object result = groovyRunner.evaluate(template, bindings);
			log.debug("eval took " + (System.currentTimeMillis() - now.getTime()));
			if (result instanceof String) {
				String sqlResult = (String)result;
				if (op.isNot()) sqlResult = "not (" + sqlResult + ")"; 
				return sqlResult;
			} else if (result instanceof Expression) {
				Expression exprResult = (Expression)result;
				if (exprResult instanceof Operator)
					((Operator) exprResult).setNot(op.isNot());
				SQLGenerator g = (SQLGenerator) clone();
				return  g.getSQL(exprResult, inlineExpr);
 			} else {
				throw new Exception("unsupported type returned by functionTemplate: " + result.getClass().getName()); 
			}
			
		} catch (Exception e) {
			throw new RuntimeException("groovy evaluation failed on string " + template + " and expression " + op, e);
		}	
	}
	
	/**
	 * 1 = 1 and 0 = 1 stand in for always-true and always-false predicates where the IN reduces to
	 * a constant.
	 */
	protected void in(In expr){
		Expression zero = dataSet.getExpressionEvaluator().getLiteral(0);
		Expression one = dataSet.getExpressionEvaluator().getLiteral(1);
		ExpressionFactory exprFactory = dataSet.getExpressionEvaluator().getExpressionFactory();
		Expression trueExpr = exprFactory.getOperator("equals", new Expression[]{one, one});
		Expression falseExpr = exprFactory.getOperator("equals", new Expression[]{zero, one});
		
		leftParen(expr);
		//Replace parameters so that they become constant expressions
		In newExpr = (In) dataSet.getExpressionEvaluator().replaceParameters(expr);		
		Expression constantAlternativeExpr;
		
		switch (newExpr.getRHS().getExpressionType()) {
			case LIST:
				//The list might contain 'null' values that need to be handled separately
				List<Expression> notNullMembers = new ArrayList<Expression>(((ExpressionList)newExpr.getRHS()).getMembers());
				// "x in ()" is not valid SQL, so an empty list becomes 0 = 1, or 1 = 1 for not in.
				if(notNullMembers.isEmpty()){
					//The list is empty
					//In-Case: replace with false constant
					//Not-In-Case: replace with true constant
					constantAlternativeExpr = newExpr.isNot() ? trueExpr : falseExpr;
				} else {
					boolean listHasNull, listHasNonNulls;
					Expression nullExpr = null;
					Iterator<Expression> i = notNullMembers.iterator();
					while(i.hasNext()){
						Expression member = i.next();
						if(isNull(member)){
							//The null expression is needed for possible alternative "is [not] null" expressions
							nullExpr = member;
							i.remove();
						}
					}
					listHasNull = (nullExpr != null);
					listHasNonNulls = notNullMembers.size() > 0;
					// A list of only nulls becomes "x is null", or "x is not null" when negated.
					if(!listHasNonNulls){
						//List is comprised solely of null values.
						Operator isNull = exprFactory.getOperator("equals", new Expression[]{newExpr.getLHS(), nullExpr});
						isNull.setNot(newExpr.isNot());
						constantAlternativeExpr = isNull;
					} else if(!newExpr.isIgnoreNull()){
						//The "In" has not been transformed to ignore nulls yet.
						ExpressionList nonNullList = exprFactory.getExpressionList();
						nonNullList.setMembers(notNullMembers);
						
						//Create a copy of the original that ignores null values
						//This needs to be done before programmatically setting 'ignoreNull' or else it could affect
						//both not-null and null predicates.
						In in = (In) exprFactory.getOperator("in", new Expression[]{newExpr.getLHS(), nonNullList});
						in.setNot(newExpr.isNot());
						in.setIgnoreNull(true);
						
						//An IS NULL predicate is needed when exactly one of 'not' and 'list contains null' holds
						if(newExpr.isNot() ^ listHasNull){
							//Construct a IS NULL predicate
							nullExpr = dataSet.getExpressionEvaluator().getLiteral(null);	
							Operator isNull = exprFactory.getOperator("equals", new Expression[]{newExpr.getLHS(), nullExpr});
							
							//Combine the two into a single 'or' expression
							Operator or = exprFactory.getOperator("or", new Expression[]{in, isNull});
							or.setParen(true);
							constantAlternativeExpr = or;
						} else constantAlternativeExpr = in;
					} else {
						//Already transformed, and guaranteed to not contain Null or be problematic.
						constantAlternativeExpr = newExpr;
					}
				}
				// An ignore-null IN is written out directly. When the replacement is an or,
				// walking it re-enters in() with the ignore-null copy, which then takes this
				// branch.
				if(constantAlternativeExpr instanceof In && ((In)constantAlternativeExpr).isIgnoreNull()){
					//Render the equivalent string explicitly.
					//This allows the string to be quoted for respective data types.
					In newIn = (In)constantAlternativeExpr; 
					this.walk(newIn.getLHS());		
					sql.append(newExpr.isNot() ? " not in " : " in ");
					this.walk(newIn.getRHS());
				} else {
					//Handle whatever was replaced.
					this.walk(constantAlternativeExpr);
				}
				break;
			
			case RANGE:
				expr = newExpr;
				Range range = (Range)expr.getRHS();
				
				// With a null start: if the end is also null the result is "x is [not] null",
				// otherwise "not (x <= end)" when negated and "(x is null or x <= end)" when not.
				if(isNull(range.getStart())){
					//Null value included as range operand
					if(isNull(range.getEnd())){
						//Both upper and lower bounds are null
						Operator isNull = exprFactory.getOperator("equals", new Expression[]{expr.getLHS(), range.getStart()});
						isNull.setNot(expr.isNot());
						constantAlternativeExpr = isNull;
					}
					else {
						Operator lessEqual = exprFactory.getOperator("lessOrEqual", new Expression[]{expr.getLHS(), range.getEnd()});
						if (expr.isNot()){
							lessEqual.setNot(true);
							constantAlternativeExpr = lessEqual;
						}
						else {
							Operator isNull = exprFactory.getOperator("equals", new Expression[]{expr.getLHS(), range.getStart()});
							Operator or = exprFactory.getOperator("or", new Expression[]{isNull, lessEqual});
							or.setParen(true);
							constantAlternativeExpr = or;
						}
					}
				} else if(!expr.isIgnoreNull()){
					//No null range values, but need to handle separately
					if(isNull(range.getEnd())){
						//End of range is null, result is either all true or all false
						constantAlternativeExpr = newExpr.isNot() ? trueExpr : falseExpr;
					} else {
						// This marks the range as handled, which changes the parameter-replaced
						// copy. A negated range then becomes "(x not between a and b or x is
						// null)", and walking that re-enters here and takes the explicit between
						// branch.
						expr.setIgnoreNull(true);
						if(expr.isNot()){
							//Add null value comparison, also need to be split
							Expression nullExpr = dataSet.getExpressionEvaluator().getLiteral(null);
							Operator isNull = exprFactory.getOperator("equals", new Expression[]{expr.getLHS(), nullExpr});
	
							//Combine into single 'or' expression
							Operator or = exprFactory.getOperator("or", new Expression[]{expr, isNull});
							or.setParen(true);
							constantAlternativeExpr = or;
						} else {
							constantAlternativeExpr = expr;
						}
					}
				} else {
					//Ignore-null flag set, just render as-is
					constantAlternativeExpr = expr;
				}
				
				if(constantAlternativeExpr instanceof In && ((In)constantAlternativeExpr).isIgnoreNull()){
					//Render the equivalent string explicitly.
					//This allows the string to be quoted for respective data types.
					this.walk(expr.getLHS());		
					sql.append(expr.isNot() ? " not between " : " between ");
					this.walk(range.getStart());
					sql.append(" and ");
					this.walk(range.getEnd());
				} else {
					//Handle whatever was replaced.
					this.walk(constantAlternativeExpr);
				}
				break;	
			default:
				throw new UnsupportedOperationException("right hand side of IN has to be range or list");
		}
		rightParen(newExpr);
	}
	
	/**
	 * Only literals whose value is null count; anything else, such as a variable, is treated as
	 * non-null.
	 */
	private boolean isNull(Expression expr){
		return expr.getExpressionType().equals(Expression.ExpressionType.LITERAL) && expr.getValue() == null;
	}
	
	protected void list(ExpressionList expr) {
		sql.append(outputList(expr.getMembers()));
	}

	/**
	 * Rendered in a clone so the caller can place the parenthesised list wherever it needs it.
	 */
	private String outputList(List<Expression> list) {
		SQLGenerator g = (SQLGenerator) clone();
		g.append("(");
		boolean first = true;
		for (Expression m : list) {
			if (!first) {
				g.append(", ");
			}
			g.walk(m);
			first = false;
		}
		g.append(")");

		return g.toString();
	}	
	/**
	 * Each literal type is quoted by the dialect as its matching datatype; decimals use the
	 * literal's string form when usePlainStringForDecimal is set.
	 */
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
		}  else if (expr.getObjectType().equals(ObjectType.DECIMAL)) {
			if (usePlainStringForDecimal)
				lit = getSqlDialect().quote(expr.toString(), Dialect.Datatype.Numeric);
			else
				lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Numeric);
		}  else if (expr.getObjectType().equals(ObjectType.NULL)) {
			lit = "null";
		} else {
			lit = expr.getValue().toString();
		}
		// A function template keyed by the literal's object type name wraps the quoted literal,
		// for example in a cast, by running the template with the quoted text as its only sqlArgs
		// entry.
		String castFunctionTemplate = functionTemplates.get(expr.getObjectType().toString());
		if (castFunctionTemplate != null ){
			Operator castFunction = dataSet.getExpressionEvaluator().getOperator(expr.getObjectType().toString(), new Expression[]{expr});
			lit = generateSQLForFunction(castFunctionTemplate, castFunction, Collections.singletonList(lit));
		}
		sql.append(lit);		
	}

	
	/**
	 * The operator name itself is the SQL keyword written between operands, for example "a and b
	 * and c".
	 */
	protected void logical(LogicalOperator expr) {
		if (expr.isNot()) {
			sql.append("not ");
		}
		leftParen(expr);
		boolean first = true;
		for (Expression op: expr.getOperands()) {
			if (!first)
				sql.append(" " + expr.getName() + " ");
			walk(op);
			first = false;
		}
		rightParen(expr);
	}
	
	protected void operator(Operator expr) {
		super.operator(expr);
	}
	

	/**
	 * Ranges appear only as the right side of IN, where in() renders them directly.
	 */
	protected void range(Range expr) {
		throw new UnsupportedOperationException("range should be handled by in()");
	}
	

	/**
	 * A name that resolves to a data set field is replaced by that field's SQL with its expression
	 * inlined; otherwise it is quoted as a column with the table alias mapped.
	 */
	protected void variable(Variable expr) {
		SemanticLayerField f = null;
		if (dataSet != null) {
			f = (SemanticLayerField)  dataSet.getColumnInfo(expr.getFullName());
		}
		if (f != null) {
			sql.append(getSQL(f, true));

		} else {
			sql.append(getSqlDialect().quoteIdentifier(applyTableAlias(expr.getFullName())));
		}
	}
	
	/**
	 * The alias lookup matches field objects by identity; if the field is selected as "total_amt",
	 * order by emits the quoted "total_amt" instead of its expression.
	 */
	protected String getFieldSQL(String fieldName, boolean inlineExpr) {
		SemanticLayerField f = null;
		if (dataSet != null) {
			f = (SemanticLayerField) dataSet.getColumnInfo(fieldName);
		} 
		
		if (!inlineExpr && fieldAliasMap != null) {
			String alias = null;
			for (Map.Entry<String,ColumnInfo> entry: fieldAliasMap.entrySet()) {
				if (entry.getValue() == f) {
					alias = entry.getKey();
					break;
				}
			}
			if (alias != null) {
				return getSqlDialect().quoteIdentifier(alias);
			}
		}
		if (f != null) {
			return getSQL(f, inlineExpr);

		} else { 
			return getSqlDialect().quoteIdentifier(applyTableAlias(fieldName));
		}
	}
	
	/**
	 * An Expression value is rendered; any other value is written using toString().
	 */
	public void substitution(SubstitutionVariable expr) {
		if (expr.getValue() instanceof Expression) {
			walk((Expression) expr.getValue());
		} else {
			sql.append(expr.getValue().toString());
		}
	}

	public Map<String, String> getFunctionTemplates() {
		return functionTemplates;
	}

	public void setFunctionTemplates(Map<String, String> functionTemplates) {
		this.functionTemplates = functionTemplates;
	}
	/**
	 * The copy gets its own empty buffer so a nested render never writes into the caller's SQL.
	 */
	public Object clone() {
		SQLGenerator clone = (SQLGenerator) super.clone();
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

	/**
	 * Must be set before getAliasMapping, which unboxes it.
	 */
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

	/**
	 * Null is allowed; getLimitSQL then returns null for every position.
	 */
	public void setLimitSQLMap(Map<LimitPosition, String> limitSQLMap) {
		this.limitSQLMap = limitSQLMap;
	}

	public boolean isBooleanOptimizeable() {
		return booleanOptimizeable;
	}

	public void setBooleanOptimizeable(boolean booleanOptimizeable) {
		this.booleanOptimizeable = booleanOptimizeable;
	}
}
