package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This expression evaluator evaluates a query requested column.
 * It resolves expressions relative to the default dataset first,
 * then relative to the base dateset if needed.
 */
public class QueryExpressionEvaluator extends ExpressionEvaluator {
	
	public static final String BASE_DATASET = "baseDataset";
	
	private QueryImpl query;

	public QueryExpressionEvaluator(QueryImpl query) {
		super();
		this.query = query;
	}

	
	/**
	 * Resolution order is variables already held here, then the default dataset, then the base
	 * dataset when the default one gives no object type. Whatever resolves is stored here so later
	 * lookups skip the datasets.
	 */
	public Variable getVariable(String name) {
		Variable v = getExistingVariable(name);
		
		if (v == null) {
			v = query.getSchema().getDefaultDataSet().getExpressionEvaluator().getVariable(name);

			if (v.getObjectType() == null) {
				// didn't resolve to valueExpression.
				AbstractSemanticLayerDataSet baseDataSet = (AbstractSemanticLayerDataSet) query.getSchema().getResourceObjectById(BASE_DATASET);
				// The base dataset is an optional resource with id BASE_DATASET. When it is
				// absent, the default dataset's variable is kept.
				if (baseDataSet != null) {
					v =	baseDataSet.getExpressionEvaluator().getVariable(name);
				}
			}
			if (v != null) {
				setVariable(v); // cache it
			}
		} else if (v instanceof ParameterVariable) {
			// Parameter variables are returned unchanged.
			return v; 
		} else if (v instanceof SubstitutionVariable) {
			// A substitution variable is replaced by a QueryResourceVariable stored under the same
			// name, so the conversion happens once per name.
			v = new QueryResourceVariable(v.getName() , v.getValue());
			setVariable(v);
		}

		return v;
	}

	
	/**
	 * Get the names of all vars used in an expression. This can only get the names of them, it cannot
	 * assert properties, etc. Returns nested var names as a single concat string like "this.is.a.var"
	 */
	public Set<String> getVariableNames(Expression expression) {
		final Set<String> vars = new HashSet<String>();
		new ExpressionWalker() {
			protected void variable(Variable variable) {
				if (variable instanceof ResourceVariable) {
					// ResourceVariables are only kept when their full name has the
					// form ResourceName_ResourceIndex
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
	

	/**
	 * Its value may be a resource name resolved in the default dataset, a map from property names
	 * to values, or an expression. Map entries become nested variables on first access and are
	 * then held as properties.
	 */
	public class QueryResourceVariable extends Variable {
		private Map idMap;
		private ExpressionEvaluator eval;
		public QueryResourceVariable(String name, Object value) {
			super(name);

			if (value instanceof String) {
				eval = query.getSchema().getDefaultDataSet().getExpressionEvaluator();
				Variable resource = eval.getVariable((String)value);
				setValueExpression(resource);

			} else if (value instanceof Map) {
				idMap = (Map) value;

			} else if (value instanceof Expression) {
				setValueExpression((Expression) value);
			}
		}
		
		
		public Expression getProperty(String name) {
			Variable prop = (Variable) super.getProperty(name);
			if (prop == null && idMap != null && idMap.containsKey(name)) {
				prop = new QueryResourceVariable(name, idMap.get(name));
				setProperty(prop);
			}
			return prop;
		}
	}

}
