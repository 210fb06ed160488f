/*
 * Resolves variable names in data set expressions to ResourceVariable instances bound to the
 * evaluator's current data set, while parameter variables pass through unchanged. getVariable
 * keeps one registered variable per name and replaces any cached one that belongs to another data
 * set. getVariables registers a variable for every column before returning the map.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.DataSetExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * doesn't share variables!
 */
public class DomainDataSetExpressionEvaluator extends DataSetExpressionEvaluator {

    /**
     * Reuses the cached variable only when it is a ParameterVariable or a ResourceVariable whose
     * data set equals the current one; otherwise it builds a new ResourceVariable and registers it
     * under the name.
     */
    public Variable getVariable(String tableRef) {
        Variable v = this.getExistingVariable(tableRef);
        if (v instanceof ParameterVariable) {
            return v;
        }
        ResourceVariable rv = null;
        if (v instanceof ResourceVariable) {
            rv = (ResourceVariable)v;
            // A variable cached for another data set, or with no data set, must not resolve here,
            // so it is dropped and rebuilt.
            if (rv.getDataSet() == null || !rv.getDataSet().equals(getDataSet())) {
                // not for this data set
                rv = null;
            }
        }
        
        if (rv == null) {
            rv = new ResourceVariable((AbstractSemanticLayerDataSet)getDataSet(), tableRef);
            // Registering the new variable lets later lookups of the same name reuse it instead of
            // creating another.
            this.setVariable(rv);
        }
        return rv;
    }    

    protected Variable createVariable(String tableRef) {
        return new ResourceVariable((AbstractSemanticLayerDataSet)getDataSet(), tableRef);
    }    
    
    public Variable getResourceVariable(String resourceId) {
    	Variable v = 
    			new ResourceVariable((AbstractSemanticLayerDataSet)getDataSet(), resourceId);
    	// not registered with this evaluator
        return  v; 
    }
    
    /**
     * Looks up every column name first, only for the side effect of registering a variable for
     * each, so the returned map covers all columns and not only those already referenced.
     */
    public Map getVariables() {
        for (Iterator fi= getDataSet().getColumnInfoList().iterator(); fi.hasNext();) {
            Field f = (Field)fi.next();
            getVariable(f.getName());
        }
        return super.getVariables();
    }
    
	/**
	 * Collects the full names of the variables used in the expression.
	 * Resource variables are only collected when their name ends with
	 * an underscore followed by digits.
	 * @param expression
	 * @return the collected variable names
	 */
    public Set<String> getVariableNames(final Expression expression) {
    	final Set<String> vars = new HashSet<String>();

    	new ExpressionWalker() {
    		protected void variable(Variable variable) {
    			if (variable instanceof ResourceVariable) {
    				// For example "amount_12" matches and is collected, while "amount" and
    				// "amount_x" are skipped; non-resource variables are always collected.
    				if (variable.getFullName().matches("^.*_[\\d]+$")) {
    					vars.add(variable.getFullName());
    				}
    			} else {
    				vars.add(variable.getFullName());
    			}    				
    		}
    	}.walk(expression);
    	
    	return vars;
	}
}
