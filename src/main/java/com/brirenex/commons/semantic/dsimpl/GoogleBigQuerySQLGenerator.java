/*
 * Builds the GROUP BY clause for Google BigQuery, leaving out group columns that are constant
 * expressions.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.GroupDefinition;

public class GoogleBigQuerySQLGenerator extends SQLGenerator {

    @Override
    protected String getGroupBySQL(JdbcBaseDataSet ds) {
        StringBuilder sb = new StringBuilder();
        
        boolean first=true;
        // For groups a, a constant and b the result is "group by " followed by the SQL of a and of
        // b; if every group is constant, or there are none, it is empty.
        for (GroupDefinition gd: ds.getGroupList()){
        	SemanticLayerField f = 
        			(SemanticLayerField)getDataSet().getColumnInfo(gd.getColumnName());
        	if (f != null && f.isConstantExpression()) {
                // skip constant expressions
        	  continue;	
        	}
        	
            if (first){
                sb.append("group by ");
            }else{
                sb.append(", ");
            }
            
            first=false;
            String expression = getFieldSQL(gd.getColumnName(), false);
            sb.append(expression);
        }
        
        return sb.toString();
    }
}
