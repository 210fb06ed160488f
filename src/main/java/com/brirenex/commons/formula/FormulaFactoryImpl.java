package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * manages the formula operator set... 
 */
public class FormulaFactoryImpl implements FormulaFactory {

	Logger logger = Logger.getLogger(FormulaFactoryImpl.class);
	
	/**
	 * map contains mapping between formula id and Formula object, 
	 * these create instances are often cloned to apply as a formula arguments...
	 */
	private Map operatorFlatSet;
	/**
	 * operatorTypedMap holds nested Maps whose leaves are Lists of Formula. operatorFlatSet and
	 * mapByOperator are derived from it and stay null until setOperatorTypedMap runs.
	 */
	private Map operatorTypedMap;
	private Map mapByOperator;

	public FormulaFactoryImpl()
	{
		logger.debug("\nLoad adhoc formula configuration");
	}
	
	/**
	 * @return set of available formula operations, if asked
	 */
	public Set getAvailableFormulaOperators() {
		return operatorFlatSet.keySet();
	}
	
	/**
	 * @return to look up an operation by id
	 */
	public Formula getFormulaOperator( String id ) {
		return getFormulaOperator(id, null, null);
	}

	/**
	 * @return instance of a formula operation, filled in with arguments, for use in the domview
	 */
	public Formula getFormulaOperator( String id, String[] argStrings, ExpressionEvaluator expressionEvaluator ) {
		Formula f = (Formula)operatorFlatSet.get( id );
		if (f != null) {
			// clone it with args etc.
			f = (Formula)f.clone();
			// Arguments are added only when both strings and an evaluator are given. Otherwise the
			// clone has no arguments.
			if (argStrings != null && expressionEvaluator != null)
				for (String arg: argStrings) {
					Expression argExpr;
					try {
						argExpr = expressionEvaluator.parseExpression(arg);
					} catch (DomELParsingException e) {
						throw new IllegalArgumentException("exception parsing argument: "+arg, e);
					}
					f.addArgument(toArgument(argExpr));
				}
			return f;
		}
		throw new IllegalArgumentException("Formula Operation is not supported: " + id);
	}
	
	public Map getOperatorFlatSet() {
		return operatorFlatSet;
	}

	/**
	 * @return gets the configuration of typed formula operations
	 */
     public Map getOperatorTypedMap() {
     	return operatorTypedMap;
     }
     
	public void setOperatorTypedMap(Map operatorTypedMap) {
		this.operatorTypedMap = operatorTypedMap;
		// This order is required because the operator-name map is built by iterating the flat set.
		buildOperatorFlatSet();
		buildMapByOperatorName();
	}

	/**
	 * returns an instance of the formula object representing the argument (string)
	 */
	public Formula toFormula( String exprString, ExpressionEvaluator expressionEvaluator, Map propertyDefs ) {
		Operator op;
		try {
			// An expression that parses to something other than an Operator fails with
			// ClassCastException.
			op = (Operator)expressionEvaluator.parseExpression(exprString);
		} catch (DomELParsingException e) {
			throw new IllegalArgumentException("error parsing formula: " + exprString);
		}
		String formulaId = null;
		// An explicit "adhoc.formula.id" takes priority over the operator-name lookup. This
		// matters when several formulas share one operator name.
		if (propertyDefs != null)
			formulaId = (String) propertyDefs.get( "adhoc.formula.id" );
		Formula formula;
		if (formulaId == null)
			formula = getFormulaByOperatorName( op.getName() );
		else 
			formula = (Formula)operatorFlatSet.get( formulaId );
		if (formula == null)
			throw new IllegalArgumentException("operator "+op.getName()+" not found");
		
		formula = (Formula)formula.clone();
		
		// make sure the expression has been flattened...
		op = expressionEvaluator.flatten(op);
		
		for ( Expression arg : op.getOperands() ) {
			formula.addArgument(toArgument(arg));
		}
		return formula;
	}

	/** translates an expression linked by an operator into an argument ... */
	private Object toArgument(Expression exprArg) {
		// Literals become their raw value and field variables become their Field. Anything else,
		// such as a nested operator, is rejected.
		if (exprArg instanceof Literal) {
			return exprArg.getValue();
		}else if (exprArg instanceof FieldVariable) {
			Field field =(( FieldVariable )exprArg ).getField();
			if(field == null)
				throw new IllegalArgumentException(
					"field argument '" + exprArg.toString() + "' not found in field list");
			return field;
		} else
			throw new IllegalArgumentException("unexpected expression type " + exprArg.getExpressionType() + " in expression " + exprArg.toString());
	}

	
	/**
 	 * builds the flat form of the supported formula operators, as a map of formula object instances,
	 * indexed by id.. these operators can be cloned and have arguments added etc. along as a formula arguments...
	 */
	private void buildOperatorFlatSet() {
		operatorFlatSet = new HashMap();
		addToOperatorFlatSet(operatorTypedMap);
	}
	
	private void addToOperatorFlatSet(Map map) {
		for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
			String key = (String) iter.next();
			Object value = map.get(key);
			if (value instanceof Map) {
				addToOperatorFlatSet((Map)value);
			}
			else if (value instanceof List) {
				for (Iterator k=((List)value).iterator(); k.hasNext(); ) {
					Formula f = (Formula) k.next();
					// When two formulas share an id, the one visited later replaces the earlier
					// one.
					operatorFlatSet.put( f.getId(), f );
				}
			}
			else
			   throw new IllegalArgumentException("Improper configuration for FormulaFactory!");
		}
	}

	private void buildMapByOperatorName() {
		mapByOperator = new HashMap();
		for (Iterator fi = operatorFlatSet.values().iterator(); fi.hasNext(); ) {
			Formula f = (Formula) fi.next();
			// Only one formula is kept per operator name, and which one depends on HashMap
			// iteration order.
			mapByOperator.put(f.getOperatorName(), f);
		}
	}
	
	/**
	 * looks up the formula instance that matches the passed in operator name
	 */
	public Formula getFormulaByOperatorName( String name ) {
		return (Formula)mapByOperator.get( name );
	}
}
