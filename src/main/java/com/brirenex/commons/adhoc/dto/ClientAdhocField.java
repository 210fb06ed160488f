/*
 * Wraps an AdhocField for exchange with a client as JSON. Name, type, label, kind and summary
 * settings read and write straight through to the wrapped field, while the plain and summary
 * expressions are held separately in alias form. The constructor converts the field's name-based
 * expressions to aliases, and getField converts edited aliases back to names and writes them into
 * the field, so edits reach the field only when getField is called. Summary function names are
 * translated between the field's Highest/Lowest and the client's Maximum/Minimum.
 */
package com.brirenex.commons.adhoc.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Null properties such as a missing tooltip or expression are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientAdhocField {
    /**
     * Backing object shared by most accessors; getField returns this same instance, not a copy.
     */
    private AdhocField field;
    /**
     * Alias form of the field's expression; it stays separate from the field until getField runs.
     */
    private String expression;
    private String summaryExpression;
    private String tooltip;
    private boolean used;

    private List<String> availableSummaries = new ArrayList<String>();

    private static Map<String, String> aggMap = new HashMap<String, String>();
    static {
        aggMap.put("Sum", "Sum");
        aggMap.put("Average", "Average");
        aggMap.put("Maximum", "Highest");
        aggMap.put("Minimum", "Lowest");
        aggMap.put("Count", "Count");
        aggMap.put("DistinctCount", "DistinctCount");
        aggMap.put("Custom", "Custom");
        aggMap.put("None", "None");
        aggMap.put("Same", "Same");
    }

    /**
     * Creates an empty backing field with null name and type so setters on a fresh instance have a
     * target; the casts select the String, String constructor.
     */
    public ClientAdhocField() {
        field = new AdhocField((String)null,(String)null);
    }

    public ClientAdhocField(AdhocField field, AdhocMetadata metadata, ResourceBundle resourceBundle, ExpressionEvaluator expressionEvaluator) {
        this.field = field;
        // If alias conversion fails, an IllegalArgumentException is thrown.
        try {
            setExpression(field.getExpression() == null ? null : metadata.namesToAliases(field.getExpression(), expressionEvaluator));
            setSummaryExpression(field.getAggregateExpression() == null ? null : metadata.namesToAliases(field.getAggregateExpression(), expressionEvaluator));
            // Marked used when the field's name and type match a source collected from the
            // metadata's dependent references.
            setUsed(RefSets.collectSources(metadata.getDependentReferences()).contains(SourceDescriptor.of(field.getName(), field.getType())));
            String tooltipProp = field.getProperty("semantic.item.desc.id");
            // The tooltip is set only if the bundle defines the key named by the field's
            // description property; otherwise it stays null.
            if (resourceBundle != null && tooltipProp != null && resourceBundle.containsKey(tooltipProp)) {
                setTooltip(resourceBundle.getString(tooltipProp));
            }
        } catch (DomELParsingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @JsonIgnore
    public AdhocField getField(AdhocMetadata metadata, ExpressionEvaluator expressionEvaluator) {
        try {
            field.setExpression(expression == null ? null : metadata.aliasesToNames(expression, expressionEvaluator));
            field.setAggregateExpression(summaryExpression == null ? null : metadata.aliasesToNames(summaryExpression, expressionEvaluator));
        } catch (DomELParsingException e) {
            // parsing errors are reported to the caller
            throw new IllegalArgumentException(e);
        }
        return field;
    }

    @JsonIgnore
    public Field getBaseField() {
        return new BaseField(field);
    }

    public String getId() {
        return field.getName();
    }

    /**
     * Id and name are the same underlying value; setId and setName both rename the wrapped field.
     */
    public void setId(String id) {
        field.setName(id);
    }

    public String getAlias() {
        return field.getAlias();
    }

    public String getType() {
        return field.getType();
    }

    public void setType(String type) {
        field.setType(type);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getLabel() {
        return field.getDisplay();
    }

    public void setLabel(String label) {
        field.setDisplay(label);
    }

    public Field.Kind getKind() {
        return field.getKind();
    }

    /**
     * Field.Kind.valueOf throws IllegalArgumentException for a name that is not a constant.
     */
    public void setKind(String kind) {
        field.setKind(Field.Kind.valueOf(kind));
    }

    public List<String> getAvailableSummaries() {
        return availableSummaries;
    }

    /**
     * Replaces the list and maps each entry to client names, so ["Sum", "Highest"] is stored as
     * ["Sum", "Maximum"].
     */
    public void setAvailableSummaries(List<String> availableSummaries) {
        this.availableSummaries = new ArrayList<String>();
        for (String func : availableSummaries) {
            this.availableSummaries.add(mapSummaryFunction(func));
        }
    }

    /**
     * Field to client name: Highest becomes Maximum, Lowest becomes Minimum, and any other value,
     * null included, is returned unchanged.
     */
    public static String mapSummaryFunction(String func) {
        if ("Highest".equals(func)) { return "Maximum"; }
        if ("Lowest".equals(func)) { return "Minimum"; }
        return func;
    }

    public String getSummaryFunction() {
        return mapSummaryFunction(field.getAggregateFunction());
    }

    /**
     * Inverse of mapSummaryFunction, so setting "Maximum" stores "Highest" and getSummaryFunction
     * returns "Maximum" again.
     */
    public void setSummaryFunction(String func) {
        if ("Maximum".equals(func)) { func = "Highest"; }
        if ("Minimum".equals(func)) { func = "Lowest"; }
        field.setAggregateFunction(func);
    }

    public String getSummaryParameter() {
        return field.getAggregateArg();
    }

    public void setSummaryParameter(String summaryParameter) {
        field.setAggregateArg(summaryParameter);
    }

    public String getSummaryExpression() {
        return summaryExpression;
    }

    public void setSummaryExpression(String summaryExpression) {
        this.summaryExpression = summaryExpression;
    }

    public String getName() {
        return field.getName();
    }

    public void setName(String name) {
        field.setName(name);
    }

    public String getDisplay() {
        return field.getDisplay();
    }

    public void setDisplay(String label) {
        field.setDisplay(label);
    }

    /**
     * Held here, not on the wrapped field, so getField does not carry it.
     */
    public boolean isUsed() { return used; }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isAggregate() { return field.isAggregate(); }

    public void setAggregate(boolean aggregate) { field.setAggregate(aggregate); }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
