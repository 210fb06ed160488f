/*
 * Turns a data set's filter expression into PresentationRule objects, one for each field operator
 * the filter holds at its top level. convert groups the filter's operators by the field id in
 * their first operand. It then resolves each field through the meta-item map and the data set's
 * field list, and hands the operator to createRule. createRule fills the common rule properties
 * and calls one of two setUpRule overloads. Comparison and string-match operators give a single
 * value plus a matched Comparison name. In operators give a value list or a start/end pair. The
 * time zone and the two date formats given to the constructor are copied onto every rule built.
 */
package com.brirenex.commons.semantic.rule;

import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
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

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ExpressionToRuleConverter {
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Each rule gets dateTimeFormat when its field's type is TIMESTAMP and dateFormat otherwise;
     * timeZone is copied onto every rule.
     */
    private String dateFormat;
    private String dateTimeFormat;
    private TimeZone timeZone;

    public ExpressionToRuleConverter(TimeZone tz, String dateFormat, String dateTimeFormat)
    {
        this.timeZone = tz;
        this.dateFormat = dateFormat;
        this.dateTimeFormat = dateTimeFormat;
    }

    /**
     * Rules come out grouped by field, and the groups follow HashMap iteration order rather than
     * filter order; within one field the operators keep their filter order. Operators whose field
     * cannot be resolved are logged and skipped, so the list may be shorter than the filter.
     * metaItemMapByFieldId must not be null, since get is called on it.
     */
    public List<PresentationRule> convert(AbstractSemanticLayerDataSet dataSet, Map<String, MetaEntity> metaItemMapByFieldId)
    {
        List<PresentationRule> rules = new ArrayList<PresentationRule>();
        Map fields2Rules = convertOperandsToMap(dataSet.getFilter());

        for (Iterator iter = fields2Rules.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            String fieldId = (String) entry.getKey();
            List operators = (List) entry.getValue();

            for (int i = 0; i < operators.size(); i++) {
                Operator bo = (Operator) operators.get(i);
                // The lookup key is the field id taken from the operator's first operand (a
                // substitution variable name or a resource variable full name).
                MetaEntity metaItem = (MetaEntity) metaItemMapByFieldId.get(fieldId);

                // For example, a field id "profit" missing from the map is retried as
                // "crossTablesFieldsLevel.profit".
                if (metaItem == null) {
                    // fall back to the cross-tables calculated fields level
                    metaItem = (MetaEntity) metaItemMapByFieldId.get("crossTablesFieldsLevel." + fieldId);
                    // A failed lookup skips only this operator; the loop goes on with the
                    // remaining ones.
                    if (metaItem == null) {
                        log.error("Can't resolve filter field.");
                        continue;
                    }
                }

                // The field list supplies the stored type, which the resource resolver turns into
                // the ObjectType that drives date handling and the rule type.
                SemanticLayerField field = getField(dataSet, fieldId);
                if (field == null) {
                    log.error("Can't resolve filter field.");
                    continue;
                }
                ObjectType objectType = dataSet.getResourceResolver().getObjectType(field.getType());

                PresentationRule rule = createRule(metaItem, objectType, bo, metaItemMapByFieldId);

                rules.add(rule);
            }
        }

        return rules;
    }

    /**
     * Linear search that returns the first field whose id equals fieldId. A null field list counts
     * as empty, and no match yields null.
     */
    private SemanticLayerField getField(AbstractSemanticLayerDataSet dataSet, String fieldId)
    {
        List fieldList = dataSet.getFieldList() != null ? dataSet.getFieldList() : new ArrayList();
        if (fieldList.size() > 0) {
            for (Iterator fields = fieldList.iterator(); fields.hasNext(); ) {
                SemanticLayerField field = (SemanticLayerField) fields.next();
                if (field.getId().equals(fieldId))
                    return field;
            }
        }
        return null;
    }

    /**
     * The field id on the rule is the meta item's id, except for calculated fields under the
     * cross-tables level. For those, the level prefix is replaced with the field's islandId
     * property, so "crossTablesFieldsLevel.profit" with islandId "island1" becomes
     * "island1.profit".
     */
    public PresentationRule createRule(MetaEntity metaItem, ObjectType objectType, Operator bo, Map<String, MetaEntity> metaItemMapByFieldId)
    {
        PresentationRule rule = new PresentationRule();
        String dataType = objectType.toString();
        String ruleType = RuleType.objectType2RuleType(objectType);

        if (metaItem instanceof CalculatedField){
            CalculatedField calculatedField = (CalculatedField) metaItem;
            MetaLevel parent = calculatedField.getParentLevel();
            if (parent != null && parent.getId().equals("crossTablesFieldsLevel")) {
                String dataIslandId = (String) calculatedField.getProperty("islandId");
                String id = metaItem.getId().replaceFirst("crossTablesFieldsLevel\\.", "");
                rule.setFieldId(dataIslandId + "." + id);
            }else{
                rule.setFieldId(metaItem.getId());
            }
        }else{
            rule.setFieldId(metaItem.getId());
        }

        // The locale comes from Spring's thread-bound locale context at the moment the rule is
        // built.
        rule.setLocale(LocaleContextHolder.getLocale());
        rule.setDateFormat(dataType.equals(ObjectType.TIMESTAMP.toString()) ? dateTimeFormat : dateFormat);
        rule.setTimeZone(timeZone);
        rule.setFieldName(metaItem.getLabel());
        rule.setDataType(dataType);
        rule.setRuleType(ruleType);
        // A fresh empty values list is required here because both setUpRule overloads append to
        // rule.getValues() rather than replacing it.
        rule.setParameter(false);
        rule.setValues(new ArrayList());

        // Operators of any other kind leave the rule with an empty value list and no comparison
        // set.
        if (bo instanceof ComparisonOperator || bo instanceof StringMatchOperator) {
            setUpRule(rule, (AbstractOperator) bo, metaItemMapByFieldId);
        } else if (bo instanceof In) {
            setUpRule(rule, (In) bo);
        }

        return rule;
    }

    /**
     * The second operand is the right-hand side, while the first is the field itself. A
     * ResourceVariable there makes a field-to-field rule: the rule type becomes "field" and the
     * value is the other field's meta id, or its full name when the map lacks it. Any other
     * right-hand side is cast to Literal, so operands must hold at least two entries and the
     * second must be one of these two kinds.
     */
    private void setUpRule(PresentationRule rule, AbstractOperator operator, Map<String, MetaEntity> metaItemMapByFieldId)
    {
        List operands = operator.getOperands();
        Expression op = (Expression) operands.get(1);
        Literal l = null;
        ResourceVariable rv = null;
        String dataType = rule.getDataType();

        if (op instanceof ResourceVariable){
            rv = (ResourceVariable) op;
        }else{
            l = (Literal) op;
        }

        if (rv!=null){
            rule.setRuleType("field");
            if (metaItemMapByFieldId != null && !metaItemMapByFieldId.isEmpty()) {
                MetaEntity metaItem = (MetaEntity) metaItemMapByFieldId.get(rv.getFullName());
                rule.getValues().add(metaItem != null ? metaItem.getId() : rv.getFullName());
            } else {
                rule.getValues().add(rv.getFullName());
            }
        }else{
            Object value;

            // DATE and TIME literals go through DateLiteral.toDate, and TIMESTAMP literals must
            // already hold a java.sql.Timestamp. All three are wrapped as DateValue tagged
            // "otherDate", the same key JSONToRuleConverter uses for a parsed specific date.
            if (dataType.equals(ObjectType.DATE.toString()) ||
                    dataType.equals(ObjectType.TIME.toString())) {
                value = new DateValue("otherDate", ((DateLiteral) (Object) l).toDate());
            } else if (dataType.equals(ObjectType.TIMESTAMP.toString())) {
                value = new DateValue("otherDate", (Timestamp) l.getValue());
                rule.setTimeZone(this.timeZone);
            } else {
                value = l.getValue();
            }

            rule.getValues().add(value);
        }

        // The comparison is the first name in the rule type's list whose expression operator name
        // matches this operator. Several names share one operator: "contains" and "doesNotContain"
        // both map to "contains". The order of RuleType.getComparisons therefore decides between
        // them, and the isNot check below narrows the choice. If nothing matches, the comparison
        // stays unset.
        String ruleType = rule.getRuleType();
        List<String> ruleTypeComparisons = RuleType.getComparisons(ruleType);

        for (String comparison : ruleTypeComparisons) {
            String operatorName = Comparison.toExpressionOperatorName(comparison);

            if (operatorName != null && operatorName.equals(operator.getName())) {
                // A negated operator skips positive names, so a negated "contains" passes over
                // "contains" and lands on "doesNotContain".
                if (operator.isNot() && !Comparison.isNegative(comparison)) {
                    continue;
                }

                // Field-to-field rules must also use a comparison that the field's own data type
                // allows.
                if (ruleType.equals("field")) {
                    if (comparison.equals(Comparison.DOES_NOT_EQUAL) && !ruleType.equals("string")
                            && !ruleType.equals("field")) {
                        continue;
                    }

                    // The ObjectType is rebuilt from the data type string that createRule stored
                    // from objectType.toString().
                    ObjectType objectType = ObjectType.valueOf(rule.getDataType());
                    String ruleTypeForDataType = RuleType.objectType2RuleType(objectType);
                    List<String> dataTypeComparisons = RuleType.getComparisons(ruleTypeForDataType);

                    // Boolean fields also accept IS_NOT_EQUAL_TO. The list is copied first so the
                    // addition touches only this local list.
                    if (objectType.equals(ObjectType.BOOLEAN)) {
                        dataTypeComparisons = new ArrayList<String>(dataTypeComparisons);
                        dataTypeComparisons.add(Comparison.IS_NOT_EQUAL_TO);
                    }

                    if (!dataTypeComparisons.contains(comparison)) {
                        continue;
                    }
                }

                rule.setComparison(comparison);
                break;
            }
        }
    }

    /**
     * For STRING fields the second operand must be an ExpressionList of Literals, and each literal
     * value becomes one rule value. For every other type it must be a Range of two Literals,
     * giving exactly two values, start then end. For example, age in 18..65 gives values [18, 65]
     * with isBetween. Date types also get isBetween or isNotBetween here, never isDuring.
     */
    private void setUpRule(PresentationRule rule, In operator)
    {
        List operands = operator.getOperands();
        Expression op = (Expression) operands.get(1);
        String dataType = rule.getDataType();

        if (dataType.equals(ObjectType.STRING.toString())) {
            ExpressionList values = (ExpressionList) op;
            for (Iterator it = values.getMembers().iterator(); it.hasNext();) {
                Literal l = (Literal) it.next();
                rule.getValues().add(l.getValue());
            }
            rule.setComparison(operator.isNot() ? Comparison.IS_NOT_ONE_OF : Comparison.IS_ONE_OF);
        } else {
            Range range = (Range) op;
            Literal lStart = (Literal) range.getStart();
            Literal lEnd = (Literal) range.getEnd();
            if (dataType.equals(ObjectType.DATE.toString()) ||
                    dataType.equals(ObjectType.TIME.toString())) {
                rule.getValues().add(new DateValue("otherDate", ((DateLiteral) (Object) lStart).toDate()));
                rule.getValues().add(new DateValue("otherDate", ((DateLiteral) (Object) lEnd).toDate()));
            } else if (dataType.equals(ObjectType.TIMESTAMP.toString())) {
                rule.getValues().add(new DateValue("otherDate", (Timestamp) lStart.getValue()));
                rule.getValues().add(new DateValue("otherDate", (Timestamp) lEnd.getValue()));
            } else {
                rule.getValues().add(lStart.getValue());
                rule.getValues().add(lEnd.getValue());
            }

            rule.setComparison(operator.isNot() ? Comparison.IS_NOT_BETWEEN : Comparison.IS_BETWEEN);
        }
    }

    /**
     * Each element must be an Operator. Elements with no resolvable field id are dropped. For
     * example, [a > 1, a < 5, b = x] becomes {a: [a > 1, a < 5], b: [b = x]}.
     */
    private Map convertOperandsToMap(List logicalOperands)
    {
        Map fields2Rules = new HashMap();
        for (Iterator iter = logicalOperands.iterator(); iter.hasNext(); ) {
            Operator operator = (Operator) iter.next();
            String fieldId = getFieldId(operator);

            if (fieldId != null) {
                if (!fields2Rules.containsKey(fieldId)) {
                    fields2Rules.put(fieldId, new ArrayList());
                }
                List operators = (List) fields2Rules.get(fieldId);
                operators.add(operator);
            }
        }

        return fields2Rules;
    }

    /**
     * Only one logical level is unpacked, and which logical operator joined the operands is not
     * kept, so the resulting rules carry no record of how they were combined. A non-logical
     * expression is treated as a one-element list.
     */
    private Map convertOperandsToMap(Expression expression)
    {
        List operandList;
        if (expression instanceof LogicalOperator) {
            LogicalOperator lo = (LogicalOperator) expression;
            operandList = lo.getOperands();
        } else {
            operandList = new ArrayList();
            operandList.add(expression);
        }

        return convertOperandsToMap(operandList);
    }

    /**
     * A SubstitutionVariable gives its name and a ResourceVariable its full name. Anything else,
     * including a null first operand, gives null, which makes convertOperandsToMap ignore the
     * operator.
     */
    private String getFieldId(Operator operator)
    {
        Object operand = operator.getOperand(0);

        if (operand == null){
            return null;
        }else if (operand instanceof SubstitutionVariable) {
            SubstitutionVariable substitution = (SubstitutionVariable) operand;
            return substitution.getName();
        }else if (operand instanceof ResourceVariable){
            ResourceVariable resource = (ResourceVariable) operand;
            return resource.getFullName();
        }else{
            return null;
        }      
    }
}
