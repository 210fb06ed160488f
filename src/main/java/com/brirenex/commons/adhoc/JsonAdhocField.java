/*
 * Presents an AdhocField in a JSON-friendly shape: most accessors read or write the wrapped field
 * directly, while the expression, summary expression, tooltip and used flag live on this object.
 * The metadata constructor fills the expressions in alias form and works out the used flag and
 * tooltip; getField converts the expressions back to names and writes them into the same field, so
 * edits made between these two calls reach the field. Summary function names are translated
 * between Maximum/Minimum here and Highest/Lowest on the field.
 */
package com.brirenex.commons.adhoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class JsonAdhocField {
    private AdhocField field;
    /**
     * Alias-form copy of the field's expression; it reaches the field only through getField.
     */
    private String expression;
    private String summaryExpression;
    private String tooltip;
    private boolean used;
    private String description;


    /**
     * Holds names already passed through mapSummaryFunction by setAvailableSummaries.
     */
    private List<String> availableSummaries = new ArrayList<String>();

    static private Map<String, String> aggMap = new HashMap<String, String>();
    static{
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
     * Wraps a field with null name and type so the setters have an object to write into.
     */
    public JsonAdhocField() {
        this.field = new AdhocField((String) null, (String) null);
    }

    public JsonAdhocField(AdhocField field, AdhocMetadata metadata, ResourceBundle resourceBundle, ExpressionEvaluator expEvaluator) {
        this.field = field;
        try {
            // Expressions are converted from field names to aliases, and null stays null. If
            // parsing fails, an IllegalArgumentException is thrown.
            this.setExpression(field.getExpression() == null ? null : metadata.namesToAliases(field.getExpression(), expEvaluator));
            this.setSummaryExpression(
                    field.getAggregateExpression() == null ? null : metadata.namesToAliases(field.getAggregateExpression(), expEvaluator));
            // Marks the field used when a descriptor built from its name and type is among the
            // sources collected from the metadata's dependent references.
            this.setUsed(RefSets.collectSources(metadata.getDependentReferences()).contains(
                    SourceDescriptor.of(field.getName(), field.getType())));

            // The tooltip is set only when a bundle is given and it holds the key named by the
            // field's semantic.item.desc.id property; otherwise it stays null.
            String tooltipProp = field.getProperty("semantic.item.desc.id");
            if (resourceBundle != null && tooltipProp != null && resourceBundle.containsKey(tooltipProp))
            {
                this.setTooltip(resourceBundle.getString(tooltipProp));
            }
        } catch (DomELParsingException e) {
         //Should not be there
            throw new IllegalArgumentException(e);
        }
    }

    @JsonIgnore
    public AdhocField getField(AdhocMetadata metadata, ExpressionEvaluator expEvaluator) {

        try {
            // Changes and returns the wrapped field itself, not a copy. On a parsing failure
            // neither expression is changed and an IllegalArgumentException is thrown.
            String newExpression = expression == null ? null : metadata.aliasesToNames(expression, expEvaluator);
            String newAggregateExpression = summaryExpression == null ? null : metadata.aliasesToNames(summaryExpression, expEvaluator);
            field.setExpression(newExpression);
            field.setAggregateExpression(newAggregateExpression);
        } catch (DomELParsingException e) {
            //Should not be there
            throw new IllegalArgumentException(e);
        }

        return field;
    }

    public String getDescription() {
        return field.getDescription();
    }

    public void setDescription(String description) {
        field.setDescription(description);
    }

    /**
     * Id and name are two views of the same field name, as are label and display.
     */
    public String getId() {
        return field.getName();
    }

    public void setId(String id) {
        field.setName(id);
    }

    /**
     * Read-only: the alias has no setter here.
     */
    public String getAlias() {
        return this.field.getAlias();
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
     * The kind string is resolved through Field.Kind.valueOf, so it must name a defined kind.
     */
    public void setKind(String kind) {
        field.setKind(Field.Kind.valueOf(kind));
    }

    public List<String> getAvailableSummaries() {
        return availableSummaries;
    }

    /**
     * Replaces the list with a new one, mapping each entry; the argument must not be null. For
     * example, [Sum, Highest] is stored as [Sum, Maximum].
     */
    public void setAvailableSummaries(List<String> availableSummaries) {
        this.availableSummaries = new ArrayList<String>();
        for (String func : availableSummaries) {
            this.availableSummaries.add(mapSummaryFunction(func));
        }
    }

    /**
     * Translates field-side names to the Maximum/Minimum form; every other name, including null,
     * is returned unchanged.
     */
    public static String mapSummaryFunction(String func) {
        // TODO !!!! :(. Current mappina table msut be validated
        if ("Highest".equals(func))
            return "Maximum";

        if ("Lowest".equals(func))
            return "Minimum";

        return func;
    }

    public String getSummaryFunction() {
        return mapSummaryFunction(field.getAggregateFunction());
    }


    /**
     * Inverse of mapSummaryFunction: setSummaryFunction("Maximum") stores Highest on the field,
     * and getSummaryFunction then returns Maximum again.
     */
    public void setSummaryFunction(String func) {

        if ("Maximum".equals(func))
            func = "Highest";
        else if ("Minimum".equals(func))
            func = "Lowest";

        field.setAggregateFunction(func);
    }

    /**
     * The summary parameter is the field's aggregate argument under another name.
     */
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
        return this.field.getName();
    }

    public void setName(String name) {
        this.field.setName(name);
    }

    public String getDisplay() {
        return this.field.getDisplay();
    }

    public void setDisplay(String label) {
        this.field.setDisplay(label);
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isAggregate() {
        return field.isAggregate();
    }

    public void setAggregate(boolean aggregate) {
        field.setAggregate(aggregate);
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
