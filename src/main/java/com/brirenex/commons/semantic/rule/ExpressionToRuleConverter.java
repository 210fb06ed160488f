/*
 * Turns a semantic layer data set's filter into PresentationRule objects, one per field
 * comparison. A top-level logical operator is flattened one level into its operands. Each operand
 * is keyed by the field named in its first operand, and operators without such a field are
 * dropped. For every kept operator, convert resolves the meta item and the data set field, and
 * createRule fills the field id, formats and types. createRule then hands off to one of two
 * setUpRule overloads. One takes comparison or string-match operators with a single compared value
 * and matches a comparison name from RuleType. The other takes In operators, giving a value list
 * or a two-value range. The formats and time zone are fixed by the constructor and shared by every
 * rule built.
 */
package com.brirenex.commons.semantic.rule;

import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.StringMatchOperator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.rule.expression.ExpressionFunctionWrapper;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 
 * ExpressionToRuleConverter - Converts the operators of a data set filter expression
 * to {@link PresentationRule} objects. It is currently assumed that
 * the expression will be made up of operators that have two operands,
 * the first one naming the field and the second one holding the compared value.
 * 
 */
public class ExpressionToRuleConverter {    
    protected final Log log = LogFactory.getLog(getClass());
    
    /**
     * Date, date-time and time patterns are chosen per rule by data type; timestamp and time rules
     * also get timeZone, while other rules get dateFormat and no zone from createRule.
     */
    private String dateFormat;
    private String dateTimeFormat;
    private String timeFormat;
    private TimeZone timeZone;
    
    public ExpressionToRuleConverter(TimeZone tz, String dateFormat, String dateTimeFormat, String timeFormat){
        this.timeZone = tz;
        this.dateFormat = dateFormat;
        this.dateTimeFormat = dateTimeFormat;
        this.timeFormat = timeFormat;
    }
    
    /**
     * Builds one rule per grouped operator. Operators whose field cannot be resolved in the meta
     * map or the data set's field list are logged and skipped, so the result may be shorter than
     * the filter. Rules for one field keep filter order, but fields come out in HashMap iteration
     * order.
     */
    public List<PresentationRule> convert(AbstractSemanticLayerDataSet dataSet, Map<String, MetaEntity> metaItemMapByFieldId ) {
        List rules = new ArrayList();
        
        // Maps each field id to the list of operators that filter on it.
        Map fields2Rules = convertOperandsToMap(dataSet.getFilter());
        
        Iterator iter = fields2Rules.entrySet().iterator();
        while( iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String fieldId = (String)entry.getKey();
            List operators = (List)entry.getValue();
            
            for( int i = 0; i < operators.size(); ++i) {
                Operator bo = (Operator)operators.get(i);
                
                // The plain field id is tried first; cross-table calculated fields are only found
                // under the prefixed key.
                MetaEntity metaItem = metaItemMapByFieldId.get(fieldId);
                // Cross fields are keyed with the "crossTablesFieldsLevel." prefix
                if (metaItem == null) {
                  metaItem = metaItemMapByFieldId.get("crossTablesFieldsLevel." + fieldId);
                }
                
                if( metaItem == null) {
                    log.error("Can't resolve filter field.");
                    continue;
                }
                
                // Looks the field up by id to get its Java type, which the resource resolver maps
                // to the ObjectType that drives rule and date handling.
                SemanticLayerField field = getField( dataSet, fieldId);
                if( field == null) {
                    log.error("Can't resolve filter field.");
                    continue;
                }
                ObjectType objectType = dataSet.getResourceResolver().getObjectType(field.getType());
                
                PresentationRule rule = createRule( metaItem, objectType, bo, metaItemMapByFieldId);
                rules.add(rule);
            }
        }
        
        return rules;
    }
    
    /**
     * Linear search by exact id; a null field list is treated as empty, and the first match wins
     * or null is returned.
     */
    private SemanticLayerField getField(AbstractSemanticLayerDataSet dataSet, String fieldId) {
        List fieldList = dataSet.getFieldList() != null ? dataSet.getFieldList() : new ArrayList();
        if( fieldList.size() > 0) {
            Iterator fields = fieldList.iterator();
            while( fields.hasNext()) {
                SemanticLayerField field = (SemanticLayerField)fields.next();
                if( field.getId().equals(fieldId))
                    return field;
            }
        }
        return null;
    }
    
    /**
     * Builds a rule for one operator: field id, locale, date format and zone, label, data type and
     * rule type come from the meta item and object type. Values and the comparison come from the
     * matching setUpRule. An operator that is neither a comparison, a string match nor an In
     * yields a rule with an empty value list and no comparison set.
     */
    public PresentationRule createRule( MetaEntity metaItem, ObjectType objectType, Operator bo, Map<String, MetaEntity> metaItemMapByFieldId ) {
        PresentationRule rule = new PresentationRule();

        String dataType = objectType.toString();
        // The rule type starts out derived from the object type; setUpRule may switch it to
        // "field".
        String ruleType = RuleType.objectType2RuleType(objectType);



        if (metaItem instanceof CalculatedField) {
          // A cross field gets its data island id as the field id prefix
          CalculatedField calculatedField = (CalculatedField) metaItem;
          MetaLevel parent = calculatedField.getParentLevel();
          // Cross-table calculated fields are rewritten to island-qualified ids; for example meta
          // id "crossTablesFieldsLevel.sales" with islandId "north" becomes "north.sales".
          if (parent != null && parent.getId().equals("crossTablesFieldsLevel")) {
            String dataIslandId = (String) calculatedField.getProperty("islandId");
            //======= Remember, the metaItemMapByFieldId has the key starting with "crossTablesFieldsLevel."
            String id = metaItem.getId().replaceFirst("crossTablesFieldsLevel\\.", "");
            rule.setFieldId(dataIslandId + "." + id);
          } else {
            rule.setFieldId(metaItem.getId());
          }
        } else {
          rule.setFieldId(metaItem.getId());
        }
                
        // The locale comes from the current thread's Spring locale context at the time of
        // conversion.
        rule.setLocale(LocaleContextHolder.getLocale());
        // The data type string is compared with the enum constants' string forms, so the format
        // follows the object type.
        if (dataType.equals(ObjectType.TIMESTAMP.toString())) {
          rule.setDateFormat(dateTimeFormat);
          rule.setTimeZone(timeZone);
        } else if (dataType.equals(ObjectType.TIME.toString())) {
          rule.setDateFormat(timeFormat);
          rule.setTimeZone(timeZone);
        } else {
          rule.setDateFormat(dateFormat);
        }
        rule.setFieldName(metaItem.getLabel()); ;
        rule.setDataType(dataType);
        rule.setRuleType(ruleType);
        rule.setParameter(false);
        // A fresh mutable list is set here because both setUpRule overloads append to it.
        rule.setValues(new ArrayList());
        
        if( bo instanceof ComparisonOperator || bo instanceof StringMatchOperator)
            setUpRule(rule, (AbstractOperator)bo, metaItemMapByFieldId);
        else if (bo instanceof In) {
            setUpRule(rule, (In)bo);
        }
        
        return rule;
    }
    
    
    /**
     * Handles two-operand operators where operand 0 names the field and operand 1 holds the
     * compared value. Exactly one value is added, then the first comparison from the rule type's
     * list that matches the operator name is chosen. If none matches, no comparison is set.
     */
    private void setUpRule( PresentationRule rule, AbstractOperator operator, Map<String, MetaEntity> metaItemMapByFieldId) {
        List operands = operator.getOperands();
        Expression operand = (Expression)operands.get(1);
        Literal literal = null;
        ResourceVariable rv = null;
        GenericFunction genericFunction = null;
        String dataType = rule.getDataType();
        
        // Three operand shapes are told apart: another field, a function, or a literal; any other
        // expression is cast to Literal.
        if( operand instanceof ResourceVariable)
            rv = (ResourceVariable)operand;
        else if (operand instanceof GenericFunction)
            genericFunction = (GenericFunction) operand;
        else
            literal = (Literal)operand;
        
        // A field-to-field comparison changes the rule type to "field". The value is the id of the
        // meta item found under the other field's full name, or the full name itself when the map
        // is empty or has no entry.
        if( rv != null) {
            rule.setRuleType("field");
            if (metaItemMapByFieldId != null && !metaItemMapByFieldId.isEmpty()) {
                MetaEntity metaItem = metaItemMapByFieldId.get(rv.getFullName());
                rule.getValues().add(metaItem != null ? metaItem.getId(): rv.getFullName());
            }
            else
                rule.getValues().add(rv.getFullName());
        } else if (genericFunction != null) {
            // A function value goes into both values and expressionValues as its base string, so
            // it is not treated as a literal.
            String value = convertFunctionToString(genericFunction);
            rule.getValues().add(value);
            rule.getExpressionValues().add(value);
         } else {
            Object value;
            // Date, time and timestamp literals are wrapped as "otherDate" DateValues; time and
            // timestamp rules are also given the converter's zone.
            if (dataType.equals(ObjectType.DATE.toString())) {
              value = new DateValue("otherDate",((DateLiteral)literal).getValue());
            } else if (dataType.equals(ObjectType.TIME.toString())) {
              value = new DateValue("otherDate",(Time)literal.getValue());
              rule.setTimeZone(timeZone);
            } else if (dataType.equals(ObjectType.TIMESTAMP.toString())) {
              value = new DateValue("otherDate",(Timestamp)literal.getValue());
              rule.setTimeZone(timeZone);
            } else {
              value = literal.getValue();
            }
            rule.getValues().add(value);
        }

        List<String> ruleTypeComparisons;

        String ruleType = rule.getRuleType();

        ruleTypeComparisons = RuleType.getComparisons(ruleType);

        // Comparisons are tried in the order RuleType lists them, and the first acceptable one
        // wins.
        for(String comparison : ruleTypeComparisons){

            String operatorName = Comparison.toExpressionOperatorName(comparison);

            // A negated operator only accepts comparisons marked negative; a non-negated one
            // accepts any comparison mapped to the same operator name. For example, a NOT on an
            // equality operator skips a non-negative "equals" and takes the first negative
            // comparison that maps to that operator.
            if ( operatorName!=null && operatorName.equals(operator.getName()) && !(operator.isNot() && !Comparison.isNegative(comparison))) {

                if (ruleType.equals("field")) {

                    if (comparison.equals("doesNotEqual") && !ruleType.equals("string") && !ruleType.equals("field")) {
                        continue;
                    }

                    // For a field comparison, the rule type is now "field". So the field's own
                    // data type is mapped back to its rule type, and a comparison is kept only if
                    // that data type supports it too.
                    ObjectType objectType = ObjectType.valueOf(rule.getDataType());
                    String ruleTypeForDataType = RuleType.objectType2RuleType(objectType);
                    List<String> dataTypeComparisons = RuleType.getComparisons(ruleTypeForDataType);

                    if (!dataTypeComparisons.contains(comparison)){
                        continue;
                    }

                }

                rule.setComparison(comparison);
                break;
            }
        }
    }
    
    
    /**
     * Handles In operators. For string fields, operand 1 is a list of members, each added as a
     * value or a function string, with isOneOf or isNotOneOf. For other types, operand 1 is a
     * Range whose start and end become exactly two values, with isBetween or isNotBetween. For
     * example, an integer range 10 to 20 gives values [10, 20] and "isBetween".
     */
    private void setUpRule( PresentationRule rule, In operator) {
        List<Expression> operands = operator.getOperands();
        Expression operand = operands.get(1);

        String dataType = rule.getDataType();
        
        
        if (dataType.equals(ObjectType.STRING.toString())){
            ExpressionList values = (ExpressionList)operand;
            List<Expression> expressions = values.getMembers();
            for(Expression expression:expressions){
              if (expression instanceof GenericFunction) {
                String value = convertFunctionToString((GenericFunction) expression);
                rule.getValues().add(value);
                rule.getExpressionValues().add(value);
              } else {
                rule.getValues().add(expression.getValue());
              }
            }
            rule.setComparison(operator.isNot() ? "isNotOneOf" : "isOneOf");
        } else {
            Range range = (Range)operand;
            // Start then end, so values hold the lower bound first.
            List<Expression> rangeValues = new ArrayList<Expression>();
            rangeValues.add(range.getStart());
            rangeValues.add(range.getEnd());
            for(Expression expression:rangeValues){
              if (expression instanceof GenericFunction) {
                String value = convertFunctionToString((GenericFunction) expression);
                rule.getValues().add(value);
                rule.getExpressionValues().add(value);
              } else if (dataType.equals(ObjectType.DATE.toString())) {
                rule.getValues().add(new DateValue("otherDate",((DateLiteral)expression).getValue()));
              } else if (dataType.equals(ObjectType.TIME.toString())) {
                rule.getValues().add(new DateValue("otherDate",(Time)expression.getValue()));
              } else if (dataType.equals(ObjectType.TIMESTAMP.toString())) {
                rule.getValues().add(new DateValue("otherDate",(Timestamp)expression.getValue()));
              } else {
                rule.getValues().add(expression.getValue());
              }
            }
            rule.setComparison(operator.isNot() ? "isNotBetween" : "isBetween");
        }
        
    }
    
    
    /**
     * Groups operators by field id in list order, creating each field's list on first sight. An
     * element whose first operand is not a variable has no field id and is dropped.
     */
    private Map convertOperandsToMap( List logicalOperands) {
        Map fields2Rules = new HashMap();
        
        Iterator iter = logicalOperands.iterator();
        while(iter.hasNext()) {
            Operator operator = (Operator)iter.next();
            String fieldId = getFieldId( operator );
            if( fieldId == null)
                continue;
            
            if( !fields2Rules.containsKey(fieldId))
                    fields2Rules.put(fieldId, new ArrayList());
            
            List operators = (List)fields2Rules.get(fieldId);
            operators.add(operator);
        }
        
        return fields2Rules;
    }
    
    /**
     * Only one level is flattened: the operands of a top-level logical operator are grouped
     * whatever its kind. Any other expression is treated as a one-element list.
     */
    private Map convertOperandsToMap( Expression expression) {
        List operandList;

        if( expression instanceof LogicalOperator) {
            LogicalOperator lo = (LogicalOperator)expression;
            operandList = lo.getOperands();
        } else {
            operandList = new ArrayList();
            operandList.add(expression);
        }
        return convertOperandsToMap(operandList);
    }
    
    
    /**
     * The field id is the name of a substitution variable or the full name of a resource variable
     * in operand 0; anything else, including null, gives null.
     */
    private String getFieldId( Operator operator) {
        Object operand = operator.getOperand(0);
        
        if( operand == null)
            return null;
        else if( operand instanceof SubstitutionVariable) {
            SubstitutionVariable substitutionVariable = (SubstitutionVariable)operand;
            return substitutionVariable.getName();
        } else if ( operand instanceof ResourceVariable) {
            ResourceVariable resourceVariable = (ResourceVariable)operand;
            return resourceVariable.getFullName();
        }
        
        return null;
    }

  /**
   *  Converts a function to its base string form. When the function is a known
   *  function wrapper around another function, the wrapped function is used.
   * @param genericFunction the expression to be converted
   * @return the normalized function string
   */
  private String convertFunctionToString(GenericFunction genericFunction) {
    //If the function has a function as its first argument, it may be a function wrapper. Therefore take the string
    // representation in different way
    List<Expression> funcOperands = genericFunction.getOperands();
    // Only when operand 0 is itself a function and the outer function's name is a known wrapper is
    // the inner function's base string used. Otherwise the outer function's base string is used,
    // and a null or empty operand list goes straight to that path.
    String name;

    if (funcOperands != null && !funcOperands.isEmpty() &&
        (funcOperands.get(0) instanceof GenericFunction)) {
      if (new ExpressionFunctionWrapper().containsFunction(genericFunction.getName())) {
        GenericFunction function = (GenericFunction) genericFunction.getOperands().get(0);
        name = function.toBaseString();
      } else {
        name = genericFunction.toBaseString();
      }

    } else {
      name = genericFunction.toBaseString();
    }
    return name;
  }
      
}
