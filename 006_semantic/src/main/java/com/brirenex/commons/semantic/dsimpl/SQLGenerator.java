/*
 * Builds one SQL select statement from a JDBC dataset (a table or a wrapped raw query, its joined
 * datasets, filter, groups, sorts and row limit), and renders single expressions to SQL. It
 * extends ExpressionWalker: walking an expression tree dispatches to the comparison, arithmetic,
 * function, in, list, literal, logical, variable and substitution callbacks below, and each
 * appends text to the sql buffer. Every getSQL entry point resets the buffer with init(), builds
 * the text, reads it with toString() and then clears it with done(). Nested pieces such as field
 * expressions, function arguments, lists and wrapped queries are rendered on clones that get their
 * own buffer. The dialect, function templates, script runner, dataset and table alias map are set
 * through the setters before generating, and select-list aliases come from getAliasMapping.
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
import com.brirenex.commons.dataset.expr.GenericExpressionFactory;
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
 * Translates a JDBC dataset and its expressions into SQL by walking the expression tree.
 */
public class SQLGenerator extends ExpressionWalker 
{
	private static final Log log = LogFactory.getLog(SQLGenerator.class);
		
	/**
	 * Quotes identifiers and typed literals and supplies the maximum column name length used for
	 * all alias truncation.
	 */
	private Dialect sqlDialect = null;
	/**
	 * Output buffer that every callback appends to; init() and clone() replace it and done() sets
	 * it to null, so appending after done() needs a new init() first.
	 */
	private StringBuffer sql = new StringBuffer();
	private Map<String, String> functionTemplates;     // keyed by function name or object type
	/**
	 * Maps dataset aliases to the possibly shortened aliases written in the SQL, as built by
	 * createTableAliasesMapping; applyTableAlias leaves names unchanged while it is null.
	 */
	private Map<String, String> tableAliasesMap;
	/**
	 * Select-list alias to field, set by getSQL(Map); getFieldSQL searches it so ORDER BY can name
	 * a column by its select alias.
	 */
	Map<String, ColumnInfo> fieldAliasMap;
	private ScriptRunner groovyRunner;  // evaluates the function templates
	private boolean inlineExpr;         // true if generating expr in context of another expr (like SELECT or GROUP BY)
	/**
	 * Supplies fields, parameter values, the expression evaluator, groups, sorts, joins and max
	 * rows to every step.
	 */
	private JdbcBaseDataSet dataSet;
	private static final String ENCODING = "UTF-8";
	/**
	 * Chooses between character-based and byte-based alias truncation in getAliasMapping; it is
	 * unboxed there, so it has to be set first.
	 */
	private Boolean dbIdentifiersLimitInChars;
	/**
	 * Builds the replacement operator trees that comparison() and in() create to handle nulls.
	 */
	private ExpressionFactory fb = new GenericExpressionFactory();

    /**
     * Switches the dialect to the database's default identifier case when the main dataset or any
     * joined dataset wraps a raw SQL query.
     */
    public void determineDefaultCaseForIds(){

        if (dataSetHasWrappedQuery()) {
            sqlDialect.useDefaultCaseForIds();
        }
    }

    // the possible locations of the limit SQL in a query; see getLimitSQL()
    public enum LimitPosition {
    	AT_BEGINNING, 
        BEFORE_FIELD_LIST, 
        AT_END, 
        AT_BEGINNING_OF_UNION, 
        BEFORE_ORDER_BY_OF_UNION,
        NONE
    }

    /**
     * Only stored and returned here; where limit text goes is decided by which keys limitSQLMap
     * has.
     */
    private LimitPosition limitPosition=LimitPosition.NONE;
	private String limitKeyword=null;	
	/**
	 * Token inside the limit templates that getLimitSQL replaces with the dataset's max row count.
	 */
	public static final String LIMIT_PLACEHOLDER = "_row_limit_";

    // the SQL templates for the limit implementation, keyed by position
    private Map<LimitPosition, String> limitSQLMap = new HashMap();

    // true if a union query is generated
	private boolean doUnion=false;
	/**
	 * Operator names from the expression model mapped to SQL tokens; comparison() and arithmetic()
	 * look up the operator's name here.
	 */
	private static Map<String, String> comparisonOpMap = new HashMap();
	private static Map<String, String> arithmeticOpMap = new HashMap();
	/**
	 * Join type names mapped to the keywords join() writes before "join".
	 */
	private static Map<String, String> joinMap;
	public static final String USE_DEFAULT_DB_CASE_FOR_IDS = "USE_DEFAULT_DB_CASE_FOR_IDS";
	public static final String LEAVE_ORIGINAL_CASE_FOR_IDS  = "LEAVE_ORIGINAL_CASE_FOR_IDS";
	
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
		joinMap = new HashMap();
		joinMap.put("inner", "inner");
		joinMap.put("leftOuter", "left outer");
		joinMap.put("rightOuter", "right outer");
		joinMap.put("fullOuter", "full outer");
	}
	
	/**
	 * Generates the SQL select statement for the dataset. Each key of the alias map
	 * is the alias of the corresponding field in the select list; the map is kept for
	 * later steps to refer to the fields. {@link #getAliasMapping(List)} can be used
	 * to construct this map.
	 * <p/>
	 * If a union query is needed, this method delegates to the {@link UnionSQLGenerator}.
	 *  
	 * @see #getAliasMapping(List)
	 */
	public String getSQL(Map<String,ColumnInfo> aliasMap) {

		// Union queries are handed to UnionSQLGenerator with this instance; once doUnion is set,
		// limit() on this instance appends nothing from then on.
		if(UnionSQLGenerator.doUnionQuery(this.getDataSet())) {
			
			doUnion = true;
			return new UnionSQLGenerator(this).getSQL(aliasMap);
		}
		
		// Stored before any clause is produced so the ORDER BY step can map fields back to their
		// select aliases.
		this.fieldAliasMap = aliasMap;
		init();
		
		// Limit text is tried at each position in turn, but only positions that have a template in
		// limitSQLMap produce output.
		limit(LimitPosition.AT_BEGINNING);	
		append("select ");
		limit(LimitPosition.BEFORE_FIELD_LIST);

        boolean first = true;
		// Follows the map's iteration order; with the LinkedHashMap from getAliasMapping that is
		// the order of the field list.
		for (String alias:aliasMap.keySet()) {
			if (first) {
				first = false;
			}
			else {
				append(", ");
				newline();
			}			
			// The discriminator column gets a constant instead of its field SQL; any other alias
			// falls through to the field's own SQL.
			String fieldSQL = substituteFieldValueForUnusedGroup(alias);
			if (fieldSQL == null) {
				fieldSQL =
					getSQL(
						(SemanticLayerField) aliasMap.get(alias),
						true);
			}				
			append(fieldSQL);
			// When the field SQL already equals the quoted alias, e.g. a plain field "amount" with
			// alias "amount", the redundant " as" part is left out.
			String aliasSQL = getSqlDialect().quoteIdentifier(alias);			
			if (!aliasSQL.equals(fieldSQL))
				append(" as " + aliasSQL);			
		}
		newline();
		append("from " + getTableSQL(this.getDataSet()));
		newline();
		// Each joined dataset adds one join clause, in list order, right after the from clause.
		for (GenericDataSet jds:this.getDataSet().getJoinedDataSetList()) 
		{
			join(((JdbcBaseDataSet)jds));
		}
		if (this.getDataSet().getFilter() != null) {
			append("where ");
			expression(this.getDataSet().getFilter());
			newline();
		}
		// An empty string means no groups or only constant ones, so no clause or line is added.
		String groupSQL = getGroupBySQL(this.getDataSet());
		if (groupSQL.length() > 0) {
			append(groupSQL);
			newline();
		}
		String orderSQL = getOrderBySQL(this.getDataSet());
		if (orderSQL.length() > 0) {
			append(orderSQL);
			newline();
		}

    	// Trailing limit, e.g. a row limit clause appended after ORDER BY.
    	limit(LimitPosition.AT_END);

		newline();
		// Read before done() clears the buffer.
		String result = this.toString();
		log.debug("SQL RESULT = \n" + result);
		done();
		return result;		
	}
	
	
	/**
	 * Returns the dialect-quoted string constant "0|0" when the alias is the dataset's
	 * discriminator column, and null for any other alias.
	 */
	private String substituteFieldValueForUnusedGroup(String alias) {
		String discriminatorColumnName = this.getDataSet().getDiscriminatorColumnName();
		if (alias.equals(discriminatorColumnName))
			return this.getSqlDialect().quote("0|0", Dialect.Datatype.String);
		return null;
	}


	/**
	 * {@code true} if this dataset contains one or more raw SQL queries
	 * @return
	 */
	private boolean dataSetHasWrappedQuery() {
		
		if(this.getDataSet() instanceof JdbcQueryDataSet)
			return true;
	
		for (GenericDataSet jds:this.getDataSet().getJoinedDataSetList()) 
		{
			if (jds instanceof JdbcQueryDataSet)
				return true;
		}
		
		return false;
	}

	public Boolean getDbIdentifiersLimitInChars() {
		return dbIdentifiersLimitInChars;
	}

	/**
	 * Returns a map of aliases for each field in the list passed in. Each alias
	 * is generated from the field's name.  If a field has a dot "." in its name, the dot is replaced
	 * with an underscore "_". The new aliases are checked against {@link Dialect#getMaxColumnNameLength()}
	 * and a substring is extracted if necessary.  If an alias is already used, it is shortened
	 * and the current size of the map is appended to it.
	 * 
	 * @param fieldList
	 * @return
	 */
	public Map<String,ColumnInfo> getAliasMapping(List<ColumnInfo> fieldList) 
	{
		// True selects character counting; false counts bytes in UTF-8.
		if(getDbIdentifiersLimitInChars())
			return cutAliasByChars(fieldList);
		else
			return cutAliasByBytes(fieldList);
	}
	
	/**
	 * Generate aliases for dbms with identifiers limits in characters. In that case every identifier 
	 * has length limit regardless of encoding used. 
	 * 
	 * @param fieldList
	 * @return
	 */
	private Map<String,ColumnInfo> cutAliasByChars(List<ColumnInfo> fieldList)
	{
		// Every alias is kept within the dialect's maximum length in characters, including any
		// numeric suffix that makeUniqueChars adds.
		int maxIdLength = getSqlDialect().getMaxColumnNameLength();
		Map<String,ColumnInfo> aliasMap = new LinkedHashMap<String,ColumnInfo>();

		for (ColumnInfo c:fieldList) {
			String alias = c.getName();
			// Dots become underscores, so "orders.amount" becomes "orders_amount".
			alias = alias.replaceAll("\\.", "_");
			if (alias.length() > maxIdLength)
				alias = alias.substring(0, maxIdLength);
			
			// Truncation can make two different names collide, so uniqueness is checked after
			// cutting.
			alias = makeUniqueChars(alias, aliasMap, maxIdLength);
			aliasMap.put(alias, c);
		}
		
		return aliasMap;
	}


	/**
	 * A taken alias is cut to maxIdLength - 3 chars to leave room for a suffix, then gets the
	 * first free number counting up from the map's current size. Example: max 10, a map of 4
	 * entries already holding "order_amou"; a second "order_amou" becomes "order_a" + "4" =
	 * "order_a4".
	 */
	private String makeUniqueChars(String alias, Map<String,ColumnInfo> aliasMap, 
			int maxIdLength) 
	{
		if (aliasMap.containsKey(alias)) {
			int makeMoreRoom = maxIdLength - 3;
			if (alias.length() > makeMoreRoom) 
				alias = alias.substring(0, makeMoreRoom);
			int suffix = aliasMap.size();
			while (aliasMap.containsKey(alias + suffix))
				suffix++;
			alias = alias + suffix;
		}
		return alias;
	}
	
	/**
	 * Generate aliases for dbms with identifiers limits in bytes
	 * 
	 * @param fieldList
	 * @return
	 */
	private Map<String,ColumnInfo> cutAliasByBytes(List<ColumnInfo> fieldList)
	{
		int maxIdLength = getSqlDialect().getMaxColumnNameLength();
		Map<String,ColumnInfo> aliasMap = new LinkedHashMap<String,ColumnInfo>();

		// getBytes with UTF-8 declares UnsupportedEncodingException, but every Java platform
		// supports UTF-8.
		try {
			for (ColumnInfo c:fieldList)
			{
				String alias = c.getName();
				
				alias = alias.replaceAll("\\.", "_");
				// Cuts to whole characters whose UTF-8 size fits the limit, so a multi-byte
				// character is never split.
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
	 * Same rule as makeUniqueChars, but the room for the suffix is counted in UTF-8 bytes, so the
	 * result plus up to three ASCII digits stays within maxIdLength bytes.
	 */
	private String makeUniqueBytes(String alias, Map<String,ColumnInfo> aliasMap, 
			int maxIdLength) throws UnsupportedEncodingException {
		
		if (aliasMap.containsKey(alias)) 
		{
			int makeMoreRoom = maxIdLength - 3;
			alias = cutStringByBytes(alias, makeMoreRoom);

			int suffix = aliasMap.size();
			while (aliasMap.containsKey(alias + suffix))
				suffix++;
			alias = alias + suffix;
		}
		return alias;
	}
	
	/**
	 * Returns the longest prefix of whole chars whose UTF-8 byte total fits cutBytes. Example:
	 * "Größe" with cutBytes 4 keeps G(1) + r(1) + ö(2) = 4 bytes, because ß(2) would make 6,
	 * giving "Grö".
	 */
	private String cutStringByBytes(String string, int cutBytes) 
			throws UnsupportedEncodingException 
	{
		byte[] stringBytes = string.getBytes(ENCODING);
		
		if (stringBytes.length > cutBytes)
		{
			int wholeSymbolsBytes = 0;
			for (int i = 0; i < string.length(); ++i)
			{
				// Each char is encoded on its own to measure how many bytes it adds.
				byte[] symbolBytes = string.substring(i, i+1).getBytes(ENCODING);
				if (wholeSymbolsBytes + symbolBytes.length > cutBytes)
				{
					string = string.substring(0, i);
					break;
				}
				else
					wholeSymbolsBytes += symbolBytes.length;
			}
		}
		return string;
	}
	
	/**
	 * Maps each distinct non-null alias of the dataset and its joined datasets to itself; an alias
	 * longer than the dialect maximum becomes its first max - 3 chars plus the number of aliases
	 * recorded so far. Example: max 10 with 2 aliases recorded, "customer_orders" becomes
	 * "custome2". Aliases come from a HashSet, so which number a long alias gets does not follow
	 * the join order.
	 */
	public Map<String,String> createTableAliasesMapping(JdbcBaseDataSet ds)
	{
		int maxIdLength = getSqlDialect().getMaxColumnNameLength();
		Map<String, String> ret = new HashMap();
		
		Set<String> tableAliasesSet = new HashSet();
		
		tableAliasesSet.add(ds.getAlias());
		
		if(ds.getJoinedDataSetList() != null){
			for(GenericDataSet gds: ds.getJoinedDataSetList()){
				tableAliasesSet.add(gds.getAlias());
			}
		}
		
		Set<String> tableAliasShortCuts = new HashSet();
		
		for(String tableAlias : tableAliasesSet){

			if (tableAlias != null){
				int len = tableAlias.length();
				if (len> maxIdLength) {
					int idx = maxIdLength - 3;
					String str = tableAlias.substring(0, idx) + Integer.toString(tableAliasShortCuts.size());
					tableAliasShortCuts.add(str);
					ret.put(tableAlias, str);
				}
				else{
					tableAliasShortCuts.add(tableAlias);
					ret.put(tableAlias, tableAlias);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the SQL for a field: the SQL of its field expression if it has one,
	 * otherwise its quoted name with the table alias applied.
	 * 
	 * @param f
	 * @param inlineExpr
	 * @return
	 */
	public String getSQL(SemanticLayerField f, boolean inlineExpr) {
		// Field expressions are rendered recursively, so a field defined as an expression over
		// other fields expands to their SQL too.
		Expression fieldExpr = f.getFieldExpression();
		if (fieldExpr != null) {
			// need to make a separate sql generator because we recurse from within this one
			SQLGenerator g = (SQLGenerator) clone();
			return g.getSQL(fieldExpr, inlineExpr);
		}
		else {
			// Plain fields become a quoted, table-alias-mapped column reference.
			return getSqlDialect().quoteIdentifier(applyTableAlias(f.getName()));
		}		
	}


	/**
	 * Only a two-part "table.column" name whose table part has an entry is rewritten; for example,
	 * with "customer_orders" mapped to "custome2", "customer_orders.id" gives "custome2.id". Names
	 * with no dot or more than one dot pass through unchanged.
	 */
	protected String applyTableAlias(String fieldName) 
	{
		String[] names = fieldName.split("\\.");
		if (names.length == 2 && tableAliasesMap != null && tableAliasesMap.containsKey(names[0]))
		{
			return tableAliasesMap.get(names[0]) + "." + names[1];
		}
		else
		{
			return fieldName;
		}

	}

	/**
	 * Picks the table or the wrapped-query form; any other dataset type throws.
	 */
	protected String getTableSQL(JdbcBaseDataSet ds) {
		if (ds instanceof JdbcTableDataSet)
			return getTableSQL((JdbcTableDataSet) ds);
		else if (ds instanceof JdbcQueryDataSet)
			return getTableSQL((JdbcQueryDataSet) ds);
		else
			{
				throw new UnsupportedOperationException("unknown dataset type " + ds.getClass().getName());
			}		
	}

	/**
	 * The alias is written only when it differs from the table name, e.g. table "orders" with
	 * alias "o" gives the quoted table name followed by the quoted "o".
	 */
	protected String getTableSQL(JdbcTableDataSet ds) {
		String alias = tableAliasesMap.containsKey(ds.getAlias()) ? tableAliasesMap.get(ds.getAlias()) :  ds.getAlias();

		String table = ds.getTableName();
		String sql = getSqlDialect().quoteIdentifier(table);		

		if (alias != null && !table.equals(alias))
		{
			sql += " " + getSqlDialect().quoteIdentifier(alias);
		}
		return sql;
	}


	/**
	 * The raw query is expanded by parseQuery and wrapped in parentheses as a derived table;
	 * "query" is the fallback alias, so the derived table always has a name.
	 */
	protected String getTableSQL(JdbcQueryDataSet ds) {
		
		String alias = tableAliasesMap.containsKey(ds.getAlias()) ? tableAliasesMap.get(ds.getAlias()) :  ds.getAlias();
		String query = ds.getQuery();
		
		if (alias == null)
			alias = "query";

		return "(" + parseQuery(query) + ") " + getSqlDialect().quoteIdentifier(alias);
	}

	/**
	 * JRQueryParser splits the JasperReports query text into plain text, $P{} value, $P!{}
	 * clause-text and $X{} clause chunks; the handler writes each one into clone g, whose text is
	 * returned.
	 */
	protected String parseQuery(String query) {
		final SQLGenerator g = (SQLGenerator) clone();
		JRQueryChunkHandler chunker = new JRQueryChunkHandler() {
			// Inserts the parameter's value as raw SQL text; a parameter with no value adds
			// nothing.
			public void handleParameterClauseChunk(String text) {
				String paramValue = (String) dataSet.getParameterValues().get(text);
				if (paramValue != null)
					g.append(paramValue);				
			}
			// Renders the parameter value as a literal through walk, so the dialect quotes it for
			// its type.
			public void handleParameterChunk(String text) {
				Object paramVal = dataSet.getParameterValues().get(text);
				if (paramVal != null)
					g.walk(dataSet.getExpressionEvaluator().getLiteral(paramVal));								
			}
			public void handleTextChunk(String text) {
				g.append(text);				
			}
			@SuppressWarnings("unchecked")
			public void handleClauseChunk(String[] tokens) {				
				// Builds an IN, or NOT IN when the first token is anything other than "in", on the
				// column named in tokens[1] with the members of the collection parameter named in
				// tokens[2]. It is then walked, so in() applies its null and empty-list rules; a
				// missing parameter gives an empty list.
				ExpressionEvaluator eval = dataSet.getExpressionEvaluator();
				Operator in = eval.getExpressionFactory().getInOperator();
				in.setNot(!tokens[0].trim().equalsIgnoreCase("in"));
				in.addOperand(eval.getVariable(tokens[1].trim()));				
				Collection<Object> listValue = (Collection<Object>) dataSet.getParameterValues().get(tokens[2].trim());
				ExpressionList list = eval.getList();
				if (listValue != null) {
					for (Object o:(Collection<Object>) listValue) {
						list.addMember(eval.getLiteral(o));
					}
				}
				in.addOperand(list);
				g.walk(in);
			}
		};
		JRQueryParser.instance().parse(query, chunker);
		return g.toString();
	}


	/**
	 * Appends a join clause; the join must have a join expression.
	 * @param jds
	 */
	public void join(JdbcBaseDataSet jds) {
		// Writes "<type> join <table or subquery> on (<expression>)", with the join type looked up
		// in joinMap.
		JoinInfo info = jds.getJoinInfo(); 
		append(joinMap.get(info.getJoinType()) + " join " + getTableSQL(jds) + " on (");
		if (info.getJoinExpression() == null)
			throw new UnsupportedOperationException("only joins with joinString supported");
		expression(info.getJoinExpression());
		append(")");
		newline();
	}

	/**
	 * Columns whose field is a constant expression are skipped; "group by " is written before the
	 * first kept column, so when every column is constant the result is empty.
	 */
	protected String getGroupBySQL(JdbcBaseDataSet ds)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (GroupDefinition gd: ds.getGroupList()) {
			SemanticLayerField f = (SemanticLayerField) dataSet.getColumnInfo(gd.getColumnName());
			if (f != null && f.isConstantExpression())
				continue;
			if (first)
				sb.append("group by ");
			else
				sb.append(", ");
			first = false;
			// inlineExpr true makes getFieldSQL skip the select-alias lookup and write the full
			// column or expression.
			sb.append(getFieldSQL(gd.getColumnName(), true));
		}
		return sb.toString();
	}

	/**
	 * Group columns come first, in group order, followed by the sort columns that are not also
	 * groups; getFieldSQL(..., false) lets each one use its select alias.
	 */
	protected String getOrderBySQL(JdbcBaseDataSet ds)
	{
		List<SortColumn> groupAndSort = new ArrayList<SortColumn>();
		for (GroupDefinition g: ds.getGroupList()) {
	    	// groups without a column name are not sorted on
	    	if (g.getColumnName() != null)
	    		groupAndSort.add(g.getSortInfo());
		}
		for (SortColumn s: ds.getSortList()) {
			// A sort on a grouped column is dropped, because the group's own sort info is already
			// in the list.
			if (ds.getGroup(s.getColumnName()) == null)
				groupAndSort.add(s);
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (SortColumn sort: groupAndSort) {
			if (first)
				sb.append("order by ");
			else
				sb.append(", ");
			first = false;
			sb.append(getFieldSQL(sort.getColumnName(), false));
			if (!sort.isAscending())
				sb.append(" desc");
		}
		return sb.toString();
	}


	/**
	 * Generates the SQL for a single expression.
	 *
	 * @param expr
	 * @param inlineExpr
	 * @return
	 */
	public String getSQL(Expression expr, boolean inlineExpr) 
	{
		// inlineExpr stays on the instance and is passed on to function arguments rendered on
		// clones.
		this.inlineExpr = inlineExpr;
		init();
		expression(expr);
		String result = this.toString();
		done();
		return result;		
	}


	// appends the limit SQL for the given position, if there is any
	public void limit(LimitPosition position){
		
		// no limit clauses are added here when generating a union query
		if(doUnion)
			return;
		
		// Nothing is appended for positions without a template.
		String sqlSnippet = getLimitSQL(position);
		if (sqlSnippet!=null)
			append(sqlSnippet);		
	}
	
	// returns null if no limit SQL is defined for the given position
	public String getLimitSQL(LimitPosition position){
		
		// Example: template "limit _row_limit_" with max rows 100 returns " limit 100 "; the
		// padding spaces keep it apart from the surrounding SQL.
		if (limitSQLMap==null || limitSQLMap.get(position)==null)
			return null;
		
    	String sqlSnippet=limitSQLMap.get(position);
    	
    	sqlSnippet = sqlSnippet.replace(LIMIT_PLACEHOLDER, String.valueOf(this.getDataSet().getMaxRows()));
    	sqlSnippet = " " + sqlSnippet + " ";
    	
    	return sqlSnippet;
	}
	
	public void expression(Expression expr)
	{
		walk(expr);
	}

	protected void init() 
	{
		sql = new StringBuffer();		
	}

	protected void append(String s) 
	{
		sql.append(s);		
	}

	protected void newline() 
	{
		// Adds a line break only when the buffer does not already end with one, so back-to-back
		// calls produce a single break.
		if (!sql.toString().endsWith("\n"))
			append("\n");
	}

	public String toString() {
		return sql.toString();
	}

	protected void done() 
	{
		sql = null;
	}

	protected void comparison(ComparisonOperator expr) 
	{
		Expression lhs = expr.getOperand(0);
		Expression rhs = expr.getOperand(1);
		// A parameter on the right is replaced by its value, which is cast to an Expression.
		if (rhs instanceof ParameterVariable)
		{
			rhs = (Expression) ((ParameterVariable) rhs).getValue();
		}
		if (rhs instanceof Literal) 
		{
			// A null literal becomes IS NULL or IS NOT NULL, since "= null" never matches in SQL;
			// only equals and notEqual accept null. Example: NOT (x != null) gives not = true,
			// then true ^ true = false, so the output is "x is null".
			if (rhs.getValue() == null) 
			{
				boolean not;
				if (expr.getName().equals("equals"))
					not = false;
				else if (expr.getName().equals("notEqual"))
					not = true;
				else
					throw new IllegalArgumentException("null not allowed for this operator: " + expr.toString());
				// if expr is NOT something IS NULL then we do IS NOT NULL
				walk(lhs);
				not = expr.isNot() ^ not;		// if expr is something something == NULL, then walk above does lhs IS NULL
				sql.append(not ? " is not null" : " is null");
				return;
			}
			else if (expr.getName().equals("notEqual") && !expr.isIgnoreNull()) 
			{
				// if not ignoring nulls, we rewrite to include possibility of nulls
				ComparisonOperator notEqual = (ComparisonOperator) fb.getOperator("notEqual", new Expression[] { lhs, rhs });
				notEqual.setIgnoreNull(true);	// nulls are covered by the added equals clause
		    	Expression nullExpr = dataSet.getExpressionEvaluator().getLiteral(null);
				ComparisonOperator operator = (ComparisonOperator) fb.getOperator("equals", new Expression[] { lhs, nullExpr });
				// Example: x != 5 becomes (x != 5 or x is null), so rows with a null x, which a
				// plain != drops, are kept.
				Operator or = fb.getOperator("or", new Expression[] { notEqual, operator });
				or.setNot(expr.isNot());
				or.setParen(true);
		    	walk(or);
		    	return;
			}
		}

        // if the RHS is a Boolean literal, the comparison can be reduced to the LHS alone
        //  when the LHS is Boolean or a field with a dataset expression
        boolean optimizeBoolean = false;
        // Example: flag = false with a Boolean flag sets both flags, so the output is "not flag"
        // with no operator or right side; flag != false flips once more and writes just "flag".
        boolean falseOnRightHand = false;
        if (rhs.getObjectType() == ObjectType.BOOLEAN && rhs instanceof Literal)
        {
            //if LHS is already Boolean, the comparison can be optimized
            if (lhs.getObjectType() == ObjectType.BOOLEAN)
            {
                optimizeBoolean = true;
                Literal literal = (Literal) rhs;
                if (Boolean.FALSE.equals( literal.getValue() )){
                    falseOnRightHand = true;
                }
            }
            //if LHS is a variable, it depends on the field it refers to
            if (Expression.ExpressionType.VARIABLE.equals(lhs.getExpressionType())) {
                Variable var = (Variable) lhs;
                SemanticLayerField f = null;
                if (dataSet != null)
                    f = (SemanticLayerField) dataSet.getColumnInfo(var.getFullName());

				// only fields with a dataset expression are optimized
                optimizeBoolean = f != null && f.getDataSetExpression() != null;
                if (!optimizeBoolean){
                    falseOnRightHand = false;
                }
            }
        }

        // note, if "not" expression (of "foo = false") and foo is not boolean type, we always translate
        if ((expr.isNot() ^ falseOnRightHand) ^ (optimizeBoolean && "notEqual".equals(expr.getName())))
			sql.append("not ");

		if (expr.isParen())
			sql.append("(");

		// With optimizeBoolean set, only the left side is written, since the comparison has been
		// reduced to it.
		walk(lhs);

        if (!optimizeBoolean){
            sql.append(" " + comparisonOpMap.get(expr.getName()) + " ");
            walk(rhs);
        }

		if (expr.isParen())
			sql.append(")");							
	}

	protected void arithmetic(ArithmeticOperator expr) 
	{
		// Parentheses come from the expression's own paren flag; no precedence handling is done
		// here.
		if (expr.isParen())
			sql.append("(");
		
		walk(expr.getOperand(0));
		
		sql.append(" " + arithmeticOpMap.get(expr.getName()) + " ");		
		walk(expr.getOperand(1));
		
		if (expr.isParen())
			sql.append(")");
	}
	
	/**
	 * A template keyed by the function name is a script that gets "args" (the operand expressions)
	 * and "sqlArgs" (each operand already rendered to SQL); without a template, the name is
	 * written followed by the parenthesized operand list.
	 */
	protected void function(Operator expr) 
	{
		if (expr.isNot())
			sql.append("not ");
		String template = functionTemplates.get(expr.getName());
		if (template != null) {
			List<String> sqlArgs = new ArrayList<String>();
			SQLGenerator g = (SQLGenerator) clone();		// create new instance for generating sql for args
			for (Expression e : expr.getOperands()) {
				sqlArgs.add(g.getSQL((Expression) e, inlineExpr));
			}
			sql.append(generateSQLForFunction(template, expr.getOperands(), sqlArgs));
		}
		else {
			sql.append(expr.getName() + outputList(expr.getOperands()));
		}		

	}

	/**
	 * The script's result is cast to String; any failure is rethrown as a RuntimeException that
	 * names the template and operands.
	 */
	private String generateSQLForFunction(String template, List<Expression> operands, List<String> sqlArgs) {
		Map bindings = new HashMap();
		bindings.put("args", operands);
		bindings.put("sqlArgs", sqlArgs);
		
		try {
			Date now = new Date();
			String result = (String) groovyRunner.evaluate(template, bindings);
			log.debug("eval took " + (System.currentTimeMillis() - now.getTime()));
			return result;
		} catch (Exception e) {
			throw new RuntimeException("groovy evaluation failed on string " + template + " and args " + operands, e);
		}		
	}
	
	protected void in(In expr) 
	{
		// The conditions 1 = 1 and 0 = 1 stand for constant true and false when the result does
		// not depend on the column.
		Expression zero = dataSet.getExpressionEvaluator().getLiteral(0);
		Expression one = dataSet.getExpressionEvaluator().getLiteral(1);
		Expression trueExpr = fb.getOperator("equals", new Expression[]{one, one});
		Expression falseExpr = fb.getOperator("equals", new Expression[]{zero, one});

		if (expr.isParen())
			sql.append("(");
		// Parameters are replaced first so the switch below sees the real list or range.
		expr = (In) dataSet.getExpressionEvaluator().replaceParameters(expr);

		Expression newExpr;
		switch(expr.getRHS().getExpressionType()) {
			case LIST:
				// Works on a copy so removing nulls leaves the expression's own list unchanged.
				List<Expression> notNullMembers = new ArrayList(((ExpressionList) expr.getRHS()).getMembers());
				if (notNullMembers.isEmpty())
				{
					// empty list.  Always false (true if negated).
					newExpr = expr.isNot() ? trueExpr : falseExpr;
				}
				else {
					// remove NULLs from list, storing one of them
					Expression nullExpr = null;
					for(Iterator<Expression> i = notNullMembers.iterator(); i.hasNext(); )
					{
						Expression member = i.next();
						if (isNull(member)) {
							nullExpr = member;
							i.remove();
						}
					}
					// If the list holds only nulls, e.g. x in (null), the result is x is null, or
					// x is not null when negated.
					boolean listHasNull = nullExpr != null;
					boolean listHasNonNulls = notNullMembers.size() > 0;
					if (!listHasNonNulls) {
						// convert to IS NULL
						Operator isNull = fb.getOperator("equals", new Expression[] { expr.getLHS(), nullExpr});
						isNull.setNot(expr.isNot());
						newExpr = isNull;
					}
					else if (!expr.isIgnoreNull()) 
					{
						// mark IN as ignoring null
						// put result in parens and add clause for null if needed
						ExpressionList nonNullList = fb.getExpressionList();
						nonNullList.setMembers(notNullMembers);
						In in = (In) fb.getOperator("in", new Expression[] { expr.getLHS(), nonNullList });
						in.setNot(expr.isNot());
						in.setIgnoreNull(true);
						// Examples: x in (1, null) gives (x in (1) or x is null); x not in (1)
						// gives (x not in (1) or x is null); x not in (1, null) gives just x not
						// in (1).
						if (expr.isNot() ^ listHasNull)
						{
					    	// Each equals-null operator built here is rendered through
					    	// comparison(), which writes it as IS NULL.
					    	nullExpr = dataSet.getExpressionEvaluator().getLiteral(null);
					    	Operator isNull = fb.getOperator("equals", new Expression[] { expr.getLHS(), nullExpr });
							Operator or = fb.getOperator("or", new Expression[] { in, isNull });
							or.setParen(true);
							newExpr = or;
						}
						else
						{
							newExpr = in;
						}
					}
					else 
					{
						// already ignoring nulls
						newExpr = expr;
					}
				}

				// an IN that ignores nulls is written directly, anything else is walked
				if (newExpr instanceof In && ((In) newExpr).isIgnoreNull()) 
				{
					In newIn = (In) newExpr;
					walk(newIn.getLHS());
					sql.append(expr.isNot() ? " not in " : " in ");
					walk(newIn.getRHS());
				}
				else
				{
					walk(newExpr);
				}
				
				break;
			case RANGE:
				Range range = (Range) expr.getRHS();
				// With a null start: both ends null gives x is null; a null start alone gives x <=
				// end, or (x is null or x <= end) when the IN is not negated.
				if (isNull(range.getStart())) 
				{
					if (isNull(range.getEnd())) 
					{
						Operator isNull = fb.getOperator("equals", new Expression[] { expr.getLHS(), range.getStart() });
						isNull.setNot(expr.isNot());
						newExpr = isNull;
					}
					else
					{
						Operator lessEqual = fb.getOperator("lessOrEqual", new Expression[] { expr.getLHS(), range.getEnd() });
						if (expr.isNot())
						{
							lessEqual.setNot(true);
							newExpr = lessEqual;
						}
						else
						{
							Operator isNull = fb.getOperator("equals", new Expression[] { expr.getLHS(), range.getStart() });
							Operator or = fb.getOperator("or", new Expression[] { isNull, lessEqual });
							or.setParen(true);
							newExpr = or;
						}
					}
				}
				else if (!expr.isIgnoreNull()) 
				{
					if (isNull(range.getEnd())) 
					{
						// range without an end: always false (true if negated)
						newExpr = expr.isNot() ? trueExpr : falseExpr;
					}
					else
					{
						// Marking the expression itself means that walking the or below enters
						// in() again and reaches the already-ignoring branch, which writes
						// BETWEEN; the negated form becomes (x not between a and b or x is null).
						expr.setIgnoreNull(true);
						if (expr.isNot()) 
						{
							Expression nullExpr = dataSet.getExpressionEvaluator().getLiteral(null);
							Operator isNull = fb.getOperator("equals", new Expression[] { expr.getLHS(), nullExpr });
							Operator or = fb.getOperator("or", new Expression[] { expr, isNull });
							or.setParen(true);
							newExpr = or;
						}
						else
						{
							newExpr = expr;
						}
					}
				} 
				else 
				{
					// already ignoring nulls
					newExpr = expr;
				}

				// an IN that ignores nulls is written as BETWEEN, anything else is walked
				if (newExpr instanceof In && ((In) newExpr).isIgnoreNull()) 
				{
					// The range is written from expr, which is the same object as newExpr in this
					// branch.
					walk(expr.getLHS());
					sql.append(expr.isNot() ? " not between " : " between ");
					walk(range.getStart());
					sql.append(" and ");
					walk(range.getEnd());
				}
				else 
				{
					walk(newExpr);
				}
				
				break;
			default:
				// Any right side other than a list or a range is rejected.
				throw new UnsupportedOperationException("right hand side of IN has to be range or list");
		}
		if (expr.isParen())
			sql.append(")");
	}

	/**
	 * Only a literal whose value is null counts; a variable or other expression is never treated
	 * as null here.
	 */
	private boolean isNull(Expression expr) 
	{
		return expr.getExpressionType().equals(Expression.ExpressionType.LITERAL) && expr.getValue() == null;
	}
	
	protected void list(ExpressionList expr) 
	{
		sql.append(outputList(expr.getMembers()));		
	}
	
	/**
	 * Members are rendered on a clone and returned as "(a, b)"; an empty list gives "()".
	 */
	private String outputList(List<Expression> list)
	{
		SQLGenerator g = (SQLGenerator) clone();
		g.append("(");
		boolean first = true;
		for (Expression m:list) {
			if (!first)
				g.append(", ");								
			g.walk(m);								
			first = false;
		}
		g.append(")");

		return g.toString();
	}
	
	/**
	 * Each known object type is quoted by the dialect for its datatype; any other type falls back
	 * to the value's toString, unquoted.
	 */
	protected void literal(Literal expr) 
	{
		String lit;
		if(expr.getObjectType().equals(ObjectType.CHARACTER)
		  || expr.getObjectType().equals(ObjectType.STRING))
			lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.String);
		else if (expr.getObjectType().equals(ObjectType.TIME))
			lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Time);
		else if (expr.getObjectType().equals(ObjectType.DATE))
			lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Date);
		else if (expr.getObjectType().equals(ObjectType.TIMESTAMP))
			lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Timestamp);
		else if (expr.getObjectType().equals(ObjectType.BOOLEAN))
			lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Boolean);
		else if (expr.getObjectType().equals(ObjectType.INTEGER))
			lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Integer);
		else if (expr.getObjectType().equals(ObjectType.DECIMAL))
			lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Numeric);
		else
			lit = expr.getValue().toString();
		
		// give functions a chance to form the literal however they like
		String typeFunction = functionTemplates.get(expr.getObjectType().toString());
		// A template keyed by the object type's name gets the literal as "args" and its quoted
		// text as "sqlArgs", and its result replaces that text.
		if(typeFunction != null){
			lit = generateSQLForFunction(typeFunction,
				Collections.singletonList( (Expression)expr), Collections.singletonList(lit));
		}
		sql.append(lit);
	}
	
	/**
	 * Operands are joined by the operator's own name as the SQL keyword, e.g. operands a and b
	 * under "or" give "a or b".
	 */
	protected void logical(LogicalOperator expr) 
	{
		if (expr.isNot())
			sql.append("not ");
		
		if (expr.isParen())
			sql.append("(");
		
		boolean first = true;
		
		for (Expression op:expr.getOperands()) {
			if (!first)
				sql.append(" " + expr.getName() + " ");
			walk(op);
			first = false;
		}
		
		if (expr.isParen())
			sql.append(")");
		
	}
	
	protected void operator(Operator expr) {
		super.operator(expr);
	}
	
	/**
	 * Ranges only appear as the right side of IN, which in() writes as BETWEEN or rewrites, so
	 * walking one directly throws.
	 */
	protected void range(Range expr) {
		throw new UnsupportedOperationException("range should be handled by in()");		
	}

	/**
	 * A name the dataset knows as a field uses the field's SQL, including any field expression;
	 * any other name is quoted after table alias mapping.
	 */
	protected void variable(Variable expr)
	{
		SemanticLayerField f = null;
		if (dataSet != null)
			f = (SemanticLayerField) dataSet.getColumnInfo(expr.getFullName());
		if (f != null) {
			sql.append(getSQL(f, true));
		}
		else {
			sql.append(getSqlDialect().quoteIdentifier(applyTableAlias(expr.getFullName())));
		}
	}

	/**
	 * With inlineExpr false and an alias map present, the field is found by identity in the select
	 * list and written as its quoted alias; otherwise the field's SQL or the quoted, alias-mapped
	 * name is used.
	 */
	protected String getFieldSQL(String fieldName, boolean inlineExpr) 
	{
		SemanticLayerField f = null;
		if (dataSet != null)
			f = (SemanticLayerField) dataSet.getColumnInfo(fieldName);
		if (!inlineExpr && fieldAliasMap != null) {
			String alias = null;
			for (Map.Entry<String, ColumnInfo > entry:fieldAliasMap.entrySet())
			{
				if (entry.getValue() == f) {
					alias = entry.getKey();
					break;
				}
			}
			if (alias != null)
				return getSqlDialect().quoteIdentifier(alias);
		}
		if (f != null) {
			return getSQL(f, inlineExpr);
		}
		else {
			return getSqlDialect().quoteIdentifier(applyTableAlias(fieldName));
		}		
	}

	@Override
	public void substitution(SubstitutionVariable expr) {
		// An expression value is walked; any other value is written raw with toString, without
		// quoting.
		if (expr.getValue() instanceof Expression) {
			walk((Expression) expr.getValue()); 
		}
		else {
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
	 * Gives the copy a new buffer so its output never mixes into this one's; all other fields come
	 * from super.clone().
	 */
	public Object clone() 
	{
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


	public Map<LimitPosition, String> getLimitSQLMap() {
		return limitSQLMap;
	}


	/**
	 * Keys are positions and values are templates containing LIMIT_PLACEHOLDER; a null map turns
	 * all limits off in getLimitSQL.
	 */
	public void setLimitSQLMap(Map<LimitPosition, String> limitSQLMap) {
		this.limitSQLMap = limitSQLMap;
	}
	
}
