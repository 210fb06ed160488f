/*
 * Turns presentation rules into expression trees that an ExpressionEvaluator can evaluate.
 * buildRulesExpression joins the per-rule operators under one and. buildRuleExpression picks an
 * operator from the rule's comparison and takes its left operand from a FieldResolver. Its right
 * operand comes from parameter variables, wrapped function expressions, date literals or plain
 * literals. Field operands are created as variables and registered with the evaluator so later
 * lookups by the same id reuse them, making the evaluator shared, mutable state across calls.
 */
package com.brirenex.commons.semantic.rule.expression;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.rule.Comparison;
import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.RuleType;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpressionBuilder {

    /**
     * Source of operators, literals, lists and named variables; variables created by this builder
     * are also registered back into it.
     */
    private ExpressionEvaluator expressionEvaluator;
    private ExpressionFunctionWrapper expressionFunctionWrapper;
	protected final Log log = LogFactory.getLog(getClass());


    public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
    }

    public ExpressionBuilder(ExpressionEvaluator expressionEvaluator, ExpressionFunctionWrapper expressionFunctionWrapper) {
        this.expressionFunctionWrapper = expressionFunctionWrapper;
        this.expressionEvaluator = expressionEvaluator;
    }


	/**
	 * Builds limit(field, searchWord), where limit names the operator; returns null when either
	 * the operator name or the word is missing.
	 */
	public Expression buildSearchExpression(String fieldId, String limit, String searchWord) {
		if (limit == null || searchWord == null) return null;
		
		ExpressionEvaluator expressionEvaluator = getExpressionEvaluator();
		Operator valueFilter = expressionEvaluator.getOperator(limit);
		Variable fieldVar = new ResourceVariable(null, fieldId);
		expressionEvaluator.setVariable(fieldVar);
		valueFilter.addOperand(fieldVar);
		valueFilter.addOperand(expressionEvaluator.getString(searchWord));
		return valueFilter;
	}
	/** {@link PresentationRule} supports function in expressions and {@link ExpressionBuilder} wraps them around operands.<br/>
	 * <ul>
	 * <li>The method checks if any value is a function.</li>
	 * <li>If there's at least one function, it wraps the function around the operand. E.g. Field equal LOWER(expression-value)</li>
	 * <li>If it doesn't contains functions, then the literal is inserted as value.</li>
	 * </ul>
	 *    */
    public Expression buildRuleExpression(PresentationRule r, Map rule2paramMap, FieldResolver fieldResolver) {
        // Range comparisons use the in operator with a Range operand; every other comparison uses
        // the operator name that Comparison maps it to.
        String op;
        if (Comparison.isRange(r.getComparison())) {
            op = "in";
        } else {
            op = r.getExpressionOperatorName();
        }
        if (op == null) throw new IllegalArgumentException("PresentationRule operator not found");
        Operator op2 = expressionEvaluator.getOperator(op);
        String itemId = r.getFieldId();
        // The resolver turns the rule's field id into an expression; it receives this builder so
        // it can call back into buildFieldExpression.
        Expression fieldExpr = fieldResolver.getFieldExpression(itemId, this);
        op2.addOperand(fieldExpr);
        // rule2paramMap is keyed by the rule itself, so the lookup relies on PresentationRule
        // equals and hashCode. Its value is the array of parameter names whose variables replace
        // the rule's literal values.
        boolean isParameter = rule2paramMap.containsKey(r);
        String[] paramNames = (String[])rule2paramMap.get(r);
        List<Expression> literalsOrVariables = new ArrayList<Expression>();
        if (isParameter) { 
        	// Date and time rules take one name, or two for a range as start and end; other types
        	// take a variable for every name given.
        	if (r.getRuleType().equals(RuleType.DATE) || r.getRuleType().equals(RuleType.TIME)) {
        		if (Comparison.isRange(r.getComparison())) {
                    literalsOrVariables.add(expressionEvaluator.getVariable(paramNames[0]));
                    literalsOrVariables.add(expressionEvaluator.getVariable(paramNames[1]));
        		} else {
                    literalsOrVariables.add(expressionEvaluator.getVariable(paramNames[0]));
    			}
        	} else {
            	for (String param: paramNames) {
                    Expression ee = expressionEvaluator.getVariable(param);
            		literalsOrVariables.add(ee);
            	}
        	}
        } else {
            // Holds one slot per value, null where the value is not a String or the wrapper
            // returns no function, so indexes line up with r.getValues().
            List<Expression> preProcessedFunctions = new ArrayList<Expression>();
            for (Object value : r.getValues()){
                Expression function = null;
                if (value instanceof String) {
                    function = expressionFunctionWrapper.wrapFunction((String) value, r.getDataType());
                }
                preProcessedFunctions.add(function);
            }
        	if (r.getRuleType().equals(RuleType.DATE) || r.getRuleType().equals(RuleType.TIME)) {
        		if (Comparison.isRange(r.getComparison())) {
        			Expression start = getDateOrFunctionLiteral(r, true, preProcessedFunctions);
        			Expression end = getDateOrFunctionLiteral(r, false, preProcessedFunctions);
        			literalsOrVariables.add(start);
        			literalsOrVariables.add(end);
        		} else {
        			Expression start = getDateOrFunctionLiteral(r, true, preProcessedFunctions);
        			literalsOrVariables.add(start);
        		}
        	} else {
            // A field rule compares against another field: the first value is either a function or
            // the item id of that field. If that field cannot be resolved the whole rule yields
            // null, which buildRulesExpression skips.
            if  (r.getRuleType().equals(RuleType.FIELD)) {
                if (!r.getValues().isEmpty()) {
                    Expression valueFieldExpr;
                    if (preProcessedFunctions.get(0) != null) {
                        valueFieldExpr = preProcessedFunctions.get(0);
                    } else {
                        String valueFieldItemId = r.getValues().get(0).toString();
                        valueFieldExpr = fieldResolver.getFieldExpression(valueFieldItemId, this);
                    }
                    if (valueFieldExpr == null) return null;
                    literalsOrVariables.add(valueFieldExpr);
                }
            } else {
                for (int i = 0; i < r.getValues().size(); i++) {
                    if (preProcessedFunctions.get(i) != null) {
                        literalsOrVariables.add(preProcessedFunctions.get(i));
                    } else{
                        literalsOrVariables.add(expressionEvaluator.getLiteral(r.getValues().get(i)));
                    }
                }
            }
        }
        }
        // A range needs at least two collected operands, used as the start and end of the Range.
        if (Comparison.isRange(r.getComparison())) {
	            Range range = new Range();
	            range.setStart(literalsOrVariables.get(0));
	            range.setEnd(literalsOrVariables.get(1));
	            op2.addOperand(range);
        } else if (op.equals("in")){
        	if (!isParameter) {
                ExpressionList set = expressionEvaluator.getList();
	        	for (Expression expression : literalsOrVariables) {
		        	set.addMember(expression);
				}
	        	op2.addOperand(set);
			} else { op2.addOperand(literalsOrVariables.get(0));
        }
        } else {
        	op2.addOperand(literalsOrVariables.get(0));
        }
        if (log.isDebugEnabled()) {
			log.debug("literalsOrVariables for rule: " + r.getFieldId());
        	for(int i =0; i < literalsOrVariables.size(); i++) {
        		log.debug(literalsOrVariables.get(i).toString());
			}
		}
        // Negative comparisons are marked by setting the not flag on the operator built above.
        if (Comparison.isNegative(r.getComparison())) {
        	op2.setNot(true);
        }
        return op2;
    }

    /**
     * Calculates the value of date or function literal for the given PresentationRule
     */
    private Expression getDateOrFunctionLiteral(PresentationRule r, boolean startOfDay, List<Expression> preProcessedFunctions) {
        String comparison = r.getComparison();
    	// Start bounds read value 0 and end bounds value 1, except for isDuring, where both bounds
    	// come from value 0. For example, isDuring with one DateValue gives a start of
    	// getDate(true) and an end of getDate(false) on that same value.
    	int index = (startOfDay || comparison.equals("isDuring")) ? 0 : 1;
    	Expression expression;
        if (preProcessedFunctions.get(index) != null) {
            expression = preProcessedFunctions.get(index);
        }else{
    	if (r.getComparison().equals("isDuring")) {
    		DateValue dateValue = (DateValue) r.getValues().get(index);
    		Date value = dateValue.getDate(startOfDay);
    		expression = expressionEvaluator.getLiteral(value);
    	} else {
    		Date value = getDate(r, index, startOfDay);
    		expression = expressionEvaluator.getLiteral(value);
    	}
    }
        return expression;
	}
    
    
	/**
	 * TIMESTAMP and TIME data types take the exact otherDate instant, converted to the matching
	 * java.sql type; every other data type lets the DateValue pick its date by the startOfDay
	 * flag.
	 */
	private Date getDate(PresentationRule rule, int index, boolean startOfDay) {
		DateValue dateValue = (DateValue) rule.getValues().get(index);
		Date value;
		if (rule.getDataType().equals(ObjectType.TIMESTAMP.toString())) {
			value = new Timestamp(dateValue.getOtherDate().getTime());
		} else if (rule.getDataType().equals(ObjectType.TIME.toString())) {
			value = new Time(dateValue.getOtherDate().getTime());
		} else {
			value = dateValue.getDate(startOfDay);
		}
		return value;
	}

    /**
     * Returns null when the list is empty or every rule yields null; otherwise returns an and
     * operator, even around a single rule.
     */
    public Expression buildRulesExpression(List<PresentationRule> rules, Map rule2paramMap, FieldResolver fieldResolver) {
        Operator filter = null;
        for (PresentationRule r : rules) {
            Operator operator = (Operator) buildRuleExpression(r, rule2paramMap, fieldResolver);
            if (operator != null) {
                if (filter == null) {
                    filter = expressionEvaluator.getOperator("and");
                }
                filter.addOperand(operator); 
            }
        }

        return filter;
    }
    //builds field expression from item id
    public Expression buildFieldExpression(String itemId, Schema schema) {
        // The item must exist in the schema's presentation objects. Its variable is cached in the
        // evaluator under the item's full id, so a second call for the same item returns the same
        // SubstitutionVariable.
        Item item = (Item) schema.getPresentationObjectsHolder().getPresentationObjectById(itemId);
        Expression fieldExpr = (Expression) expressionEvaluator.getVariable(item.getFullId());
        if (fieldExpr == null) {
            fieldExpr = new SubstitutionVariable(item.getFullId(), item.getResourceId());
            expressionEvaluator.setVariable(item.getFullId(), fieldExpr);
        }
        return fieldExpr;
    }
    //method builds field expression from meta-entity
	public Expression buildFieldExpression(String entityId, Map entityMap, boolean isUsedInJoinedDataSet) {
        MetaEntity entity = (MetaEntity) entityMap.get(entityId);
        String fieldId = null;
        if (entity!= null && entity.getProperties() != null) {
            // In a joined data set the id is prefixed with the parent level's itemId as a table
            // alias, so itemId amount under level orders becomes orders.amount. Without a parent
            // level the bare itemId is used.
            if (isUsedInJoinedDataSet) {
                MetaEntity level = entity.getParentLevel();
                String tableAlias = null;
                if (level != null) {
                    tableAlias = (String) level.getProperties().get("itemId");
                }
                fieldId = (String) entity.getProperties().get("itemId");
                fieldId = (tableAlias == null) ? fieldId : (tableAlias + "." + fieldId);
            } else {
                fieldId = (String) entity.getProperties().get("itemId");
            }
        }
        Variable fieldVariable = null;
        // Returns null when the entity, its properties or its itemId are missing or the id is
        // empty. Otherwise it reuses the evaluator's variable for that id or registers a new one.
        if (fieldId != null && fieldId.length() > 0) {
            fieldVariable = expressionEvaluator.getVariable(fieldId);
            if (fieldVariable == null) {
                fieldVariable = new ResourceVariable(null, fieldId);
                expressionEvaluator.setVariable(fieldVariable);
            }
        }
        return fieldVariable;
    }

    /**
     * Returns the other argument when one is null. Two and operators are merged into a new and
     * holding the operands of the first and then the second, e.g. and(a,b) with and(c) gives
     * and(a,b,c). Any other pair of non-null expressions yields null.
     */
    public Expression concatExpressions(Expression expression1, Expression expression2){
        if (expression1 == null && expression2 == null) return null;
        if (expression1 == null) return expression2;
        if (expression2 == null)return expression1;
        if (expression1 instanceof Operator && expression2 instanceof Operator){
            Operator operator1 = (Operator)expression1;
            Operator operator2 = (Operator)expression2;
            if (operator1.getName().equals("and") && operator2.getName().equals("and")){
                Operator expression = expressionEvaluator.getOperator("and");
                for (Expression operand : operator1.getOperands()) {
                    expression.addOperand(operand);
                }
                for (Expression operand : operator2.getOperands()) {
                    expression.addOperand(operand);
                }
                return expression;
            }
        }        
        return null;
    }

    public ExpressionEvaluator getExpressionEvaluator () {
		return this.expressionEvaluator; 
	}
	
	/**
	 * Callback that maps an item id to its field expression; it receives the builder so it can use
	 * the builder's evaluator and field methods.
	 */
	public static interface FieldResolver {
		public Expression getFieldExpression(String itemId, ExpressionBuilder expressionBuilder);
	}
}
