/*
 * Builds one SQL statement that stacks grouped selects, joined by UNION ALL, for each level of row
 * and column grouping, using a shared SQLGenerator. Groups are split into row and column lists,
 * and one select is built for each pairing of how many trailing row groups and how many trailing
 * column groups are dropped. In each select, the dropped groups' columns become NULL placeholders,
 * and the discriminator column holds a "rows|cols" level tag. The shared generator is reset with
 * init and done around each select, so calls on it must not interleave. Limit fragments and one
 * ORDER BY are added around the union.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnionSQLGenerator {
	private static final Log log = LogFactory.getLog(UnionSQLGenerator.class);
	private SQLGenerator sqlGenerator;
	
	public UnionSQLGenerator(SQLGenerator generator)
	{	
		sqlGenerator = generator;
	}
	
	public String getSQL(Map<String, ColumnInfo> aliasMap) {
        // The alias map is stored on the shared generator before any SQL is built.
        sqlGenerator.fieldAliasMap = aliasMap;
        ArrayList<GroupDefinition> rowGroup = new ArrayList<GroupDefinition>();
        ArrayList<GroupDefinition> colGroup = new ArrayList<GroupDefinition>();

        
        for(GroupDefinition gd : sqlGenerator.getDataSet().getGroupList())
        {
        	// Any orientation other than COLUMN_GROUP, including null, NONE and CHART_GROUP, is
        	// treated as a row group.
        	if (gd.getGroupOrientation() == GroupDefinition.GroupOrientation.COLUMN_GROUP)
        		colGroup.add(gd);
        	else
        		rowGroup.add(gd);
        }
                
        
        int rowGroupSize = rowGroup.size();
        int colGroupSize = colGroup.size();
        
        // There is one statement per pair of row and column levels. For example, 2 row groups and
        // 1 column group give 3 × 2 = 6 selects.
        String[] sqlStatements = new String[(rowGroupSize + 1)*(colGroupSize + 1)];
        int k = 0;
        // Holds the row groups dropped so far, innermost first.
        ArrayList<GroupDefinition> unusedRowGroupDef = new ArrayList<GroupDefinition>();
        for (int i = 0; i <=  rowGroupSize; i++)
        {
        	// The column groups start out complete again for every row level.
        	ArrayList<GroupDefinition> colGroupTmp = (ArrayList<GroupDefinition>) colGroup.clone();
        	ArrayList<GroupDefinition> unusedColGroupTmp = new ArrayList<GroupDefinition>();
        	for (int j = 0; j <= colGroupSize; j++)
        	{
        		// groupDef holds the remaining row groups followed by the remaining column groups.
        		// unusedGroupDef holds the dropped row groups followed by the dropped column
        		// groups.
        		ArrayList<GroupDefinition> groupDef = (ArrayList<GroupDefinition>)rowGroup.clone();
        		ArrayList<GroupDefinition> unusedGroupDef = (ArrayList<GroupDefinition>) unusedRowGroupDef.clone();
        		
        		for(GroupDefinition tmpDef : colGroupTmp)
        		{
        			groupDef.add(tmpDef);
        		}
        		
        		for (GroupDefinition tmpDef : unusedColGroupTmp)
        		{
        			unusedGroupDef.add(tmpDef);
        		}
        		
        		sqlStatements[k++] = getIndividualGroupBySQL(aliasMap, groupDef, unusedGroupDef);
        		// With column groups C1 and C2: j=0 groups by both, j=1 groups by C1 with C2
        		// unused, and j=2 groups by neither with C2 and C1 unused. The size check stops
        		// the last pass from removing from an empty list.
        		if (colGroupTmp.size()>0){
        			unusedColGroupTmp.add(colGroupTmp.get(colGroupTmp.size()-1));
        			colGroupTmp.remove(colGroupTmp.size()-1);
        		}
        	}
        	// Drops the innermost remaining row group before the next outer pass. On the final
        	// pass the list is already empty.
        	if(rowGroup.size()>0){	
        		unusedRowGroupDef.add(rowGroup.get(rowGroup.size()-1));
        		rowGroup.remove(rowGroup.size()-1);
        	}
        }
        
        StringBuilder result = new StringBuilder();
        // Limit fragments are requested at four positions. getLimitSQL sees the text built so far
        // and may return null to add nothing.
        appendLimitSQL(result, SQLGenerator.LimitPosition.AT_BEGINNING);
        appendLimitSQL(result, SQLGenerator.LimitPosition.AT_BEGINNING_OF_UNION);
        // The first statement groups by every group and is always emitted. The others follow only
        // when no group is a chart group.
        result.append(sqlStatements[0]);
            
        if (appendSubQuery(sqlGenerator.getDataSet().getGroupList()))
        {
           for(int i = 1; i < sqlStatements.length; i++) {
               result.append("\nUNION ALL\n");
               result.append(sqlStatements[i]);
           }
        }
 
        appendLimitSQL(result, SQLGenerator.LimitPosition.BEFORE_ORDER_BY_OF_UNION);
        // A single ORDER BY is built for the whole union, after the last select.
        sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_ORDER_BY_CLAUSE);
        String orderSQL = sqlGenerator.getOrderBySQL(sqlGenerator.getDataSet());
        if (orderSQL.length() > 0) {
            result.append(orderSQL);
            result.append("\n");
        }
        appendLimitSQL(result, SQLGenerator.LimitPosition.AT_END);

        log.debug("UNION SQL = \n" + result.toString());
        return result.toString();
	}

	private void appendLimitSQL(StringBuilder result, SQLGenerator.LimitPosition position) {
		String limitSQL = sqlGenerator.getLimitSQL(result, position);
        if (limitSQL !=null )
        	result.append(limitSQL);
	}
	
	 /**
	  * Builds one select in the shared generator from the field list with substitutions, the from
	  * clause, the joins, an optional where clause from the data set filter, and a group by over
	  * groupDef. The buffer is read before done is called.
	  */
	 private String getIndividualGroupBySQL(Map<String, ColumnInfo> aliasMap, List<GroupDefinition> groupDef, List<GroupDefinition> unusedGroupDef)    {
	    	sqlGenerator.init();
	        sqlGenerator.append("select ");
	        sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_FIELD_LIST);
	
	        boolean first = true;
	        // Every branch walks the same alias map, so each one produces one column per alias.
	        for (String alias : aliasMap.keySet())
	        {
		        if (first)
		            first = false;
		        else {
		            sqlGenerator.append(", ");
		            sqlGenerator.newline();
		        }
		        
		        // Every alias must map to a SemanticLayerField, otherwise this cast throws
		        // ClassCastException.
		        String fieldSQL = substituteFieldValueForUnusedGroup(alias, (SemanticLayerField)aliasMap.get(alias), groupDef, unusedGroupDef);
		        // A null result means no substitution applies, so the field's normal SQL is used.
		        if (fieldSQL == null)
		        	fieldSQL = sqlGenerator.getSQL((SemanticLayerField)aliasMap.get(alias), true);
		        
		        sqlGenerator.append(fieldSQL);
		        String aliasSQL = sqlGenerator.getSqlDialect().quoteIdentifier(alias);
		        // The "as" clause is left out when the field SQL already equals the quoted alias.
		        if (!aliasSQL.equals(fieldSQL)) 
		            sqlGenerator.append(" as " + aliasSQL);
	        }

	        sqlGenerator.newline();
	        sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_FROM_CLAUSE);
	        sqlGenerator.append("from " + sqlGenerator.getTableSQL(sqlGenerator.getDataSet()));
	
	        sqlGenerator.newline();
	        // Every joined data set must be a JdbcBaseDataSet.
	        for (GenericDataSet jds : sqlGenerator.getDataSet().getJoinedDataSetList()) {
	            sqlGenerator.join((JdbcBaseDataSet) jds);
	        }
	
	        if (sqlGenerator.getDataSet().getFilter() != null) {
	            sqlGenerator.append("where ");
	            sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_WHERE_CLAUSE);
	            sqlGenerator.walk(sqlGenerator.getDataSet().getFilter());
	            sqlGenerator.newline();
	        }

	        sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_GROUP_BY_CLAUSE);
	        // Groups only by the groups still in use at this level. A level with none gets no
	        // group by clause.
	        String groupSQL = getGroupBySQL(groupDef);
	        if (groupSQL.length() > 0) {
	            sqlGenerator.append(groupSQL);
	            sqlGenerator.newline();
	        }
	        
	        String result = sqlGenerator.toString();
	        sqlGenerator.done();
	        return result;
	    }
	 
	/**
	 * Union mode applies only when there is at least one group and every group has an orientation
	 * that is neither null nor NONE.
	 */
	protected static boolean doUnionQuery(JdbcBaseDataSet dataSet) {
		if (dataSet.getGroupList().size() == 0) 
			return false;
		else
		{
			for(GroupDefinition g : dataSet.getGroupList())
			{
				if (g.getGroupOrientation() == null ||
						g.getGroupOrientation() == GroupDefinition.GroupOrientation.NONE)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * A chart group anywhere in the list limits the output to the first, fully grouped statement.
	 */
	private boolean appendSubQuery(List<GroupDefinition> groupDef) {
        for (GroupDefinition groupDefinition : groupDef)
        {
        	if (groupDefinition.getGroupOrientation() == GroupDefinition.GroupOrientation.CHART_GROUP)
        		return false;
        }
		return true;
	}

    private String substituteFieldValueForUnusedGroup(String alias, SemanticLayerField field,List<GroupDefinition> groupDef, List<GroupDefinition> unusedGroupDef) {
    	String discriminatorColumnName = sqlGenerator.getDataSet().getDiscriminatorColumnName();
    	// The discriminator column gets a quoted level tag. With row groups R1 and R2 and column
    	// group C1 all in use the tag is "2|1", and a branch grouping by R1 alone gives "1|0". Any
    	// orientation other than ROW_GROUP counts as a column level.
    	if (alias.equals(discriminatorColumnName))
    	{
    		String sep = "|";
            int rowGroupLevel = 0;
            int colGroupLevel = 0;
            for(GroupDefinition gpDef : groupDef)
            {	
            	if (gpDef.getGroupOrientation() == GroupDefinition.GroupOrientation.ROW_GROUP)
                	rowGroupLevel++;
            	else
            		colGroupLevel++;
            }
            
            return sqlGenerator.getSqlDialect().quote(rowGroupLevel + sep + colGroupLevel, Dialect.Datatype.String);
    	}
    	
    	// A field whose column belongs to a dropped group gets the placeholder in place of its
    	// value. For every other field the method returns null.
    	String nullValue = createNULLPlaceHolder(field.getObjectType());
    	for(GroupDefinition gpDef : unusedGroupDef)
    	{
    		if (gpDef.getColumnName().equals(field.getName()))
    			return nullValue;
    	}
    	return null;
	}

	/**
	 * For example, groups region and year give "group by " followed by each group's field SQL,
	 * separated by commas. An empty list gives an empty string.
	 */
	protected String getGroupBySQL(List<GroupDefinition> groupDefinitions) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (GroupDefinition gd : groupDefinitions) {
            if (first) {
                sb.append("group by ");
            } else {
                sb.append(", ");
            }
            first = false;
            sb.append(getGroupByFieldSQL(gd, true));
        }
        return sb.toString();
    }
	
	protected String getGroupByFieldSQL(GroupDefinition group, boolean inlineExpr) {
        return sqlGenerator.getFieldSQL(group.getColumnName(), inlineExpr);
    }

	/**
	 * Builds a call to the function addNULLPlaceHolder with the object type's name as a string
	 * literal. It is rendered by a clone rather than by the shared generator, which is in the
	 * middle of building a select.
	 */
	private String createNULLPlaceHolder(ObjectType objectType)
	{
		ExpressionFactory factory = sqlGenerator.getDataSet().getExpressionEvaluator().getExpressionFactory();
		Operator func = factory.getFunction("addNULLPlaceHolder");
		func.addOperand(factory.getStringLiteral(objectType.getType()));
		SQLGenerator g = sqlGenerator.clone();
		return g.getSQL(func, true);
	}
}
