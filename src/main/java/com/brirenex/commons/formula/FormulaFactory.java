package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

import java.util.Map;
import java.util.Set;

/**
 * Looks up configured formulas by id or by operator name, and builds formulas with arguments from
 * argument strings or from a whole expression string.
 */
public interface FormulaFactory {
	/**
	 * @return set of available formula operations, if asked
	 */
	public Set getAvailableFormulaOperators();
	
	/**
	 * @return this can be used to look up an operation by id
	 */
	public Formula getFormulaOperator( String id );

	/**
	 * @return this can be used to look up an operation by operator name
	 */
	public Formula getFormulaByOperatorName( String opName );
	
	/**
	 * @return operator typed map... the indexed configuration of formula objects
	 */
	public Map getOperatorTypedMap();
	
	/**
	 * @return instance of a formula operation, filled in with arguments, for use in the domview
	 */
	public Formula getFormulaOperator( String id, String[] args, ExpressionEvaluator expressionEvaluator );

	/**
	 * @return and instance of formula object filled in from expression string
	 */
	public Formula toFormula( String s, ExpressionEvaluator expressionEvaluator, Map propertyDefs );

}
