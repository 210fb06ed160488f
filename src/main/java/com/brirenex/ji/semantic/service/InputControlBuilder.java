/*
 * Turns the parameter-flagged filtering rules of a semantic-layer query into report parameters and
 * repository input controls, each built through the injected services.
 * createParametersWithControls makes two passes over the rules: the first counts how often each
 * field is used, and the second builds one or two parameters and their controls per rule, picking
 * the control type from the comparison and rule type. One usage map shared with getParameterName
 * and getInputControlLabel gives names and labels numeric suffixes, so repeated fields stay
 * distinct. For pick-list controls, find runs a capped value lookup first, and a too-many-rows
 * exception switches to a simpler control. The repository, semantic layer factory, configuration
 * and engine service arrive through setters; messages and the expression builder factory are
 * autowired.
 */
package com.brirenex.ji.semantic.service;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.ExpressionBuilder;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SemanticLayerJRExpression;
import com.brirenex.commons.semantic.SemanticLayerJRExpressionChunk;
import com.brirenex.commons.semantic.SemanticLayerJRParameter;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.rule.Comparison;
import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.util.JRQueryExecuterAdapter;
import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ListOfValuesItemImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFillObjectFactory;
import net.sf.jasperreports.engine.fill.JRFillParameter;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

/**
 * InputControlBuilder helper for parametrized report execution
 */
public class InputControlBuilder {

    /**
     * getClass() ties the log category to the runtime class, so a subclass logs under its own
     * name.
     */
    protected final Log log = LogFactory.getLog(getClass());
    /**
     * Source of the localized words appended to control labels; createParamsLabelsSuffixMap
     * resolves every key with the execution context's locale.
     */
    @Autowired
    @Qualifier("messageSource")
    private MessageSource messages;
    /**
     * Produces the Java expression text used as parameter default values, both per class in
     * createValueText and as a collection expression for one-of rules.
     */
    @Autowired
    @Qualifier("expressionBuilderFactory")
    private ExpressionBuilderFactory expressionBuilderFactory;

    /**
     * Acts as the factory for every new Query, InputControl, ListOfValues and DataType resource
     * through newResource; runQuery also loads data sources from it.
     */
    private RepositoryService repository;
    private SemanticLayerFactory semanticLayerFactory;
    /**
     * Supplies the limits find applies: maximum execution time, maximum result set rows and
     * maximum number of available values.
     */
    private ConfigurationObject slConfig;
    /**
     * runQuery uses it to create the service that opens and closes the data source connection.
     */
    private EngineService engineService;
    private ObjectTypeMapper objectTypeMapper;

    /**
     * createParametersWithControls
     * @param exContext - execution context
     * @param schema - schema
     * @param queryList - tree of QueryField-s
     * @param rulesList
     * @param fieldsList
     * @param dataSourceUri - uri of DataSource
     * @return parameters, input controls and rule-to-parameters maps
     * @throws Exception
     */
    public Map[] createParametersWithControls(ExecutionContext exContext, Schema schema, List queryList,
                                             List<PresentationRule> rulesList, List fieldsList,  String dataSourceUri) throws Exception {
        // Maps Java class names to DataType resources; a rule whose field type is not a key here
        // makes the method throw further down.
        Map icDataTypes = createDataTypes();
        // Keyed by field name, yet read with item.getFullId(), so a field's name must equal the
        // full id of its item for its type to be found.
        Map fieldTypesMap = getFieldTypesMap(fieldsList); 
        // All non-null field names; getParameterName skips any generated name found in this set,
        // so a parameter never takes an existing field's name.
        Set<String> fieldNames =
                (Set)fieldsList.stream().map((field) -> ((BaseField)field).getName())
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
        
        // Insertion-ordered, so parameters and controls come out in the same order as the rules
        // that produced them.
        Map paramMap = new LinkedHashMap();
        Map inputControlsMap = new LinkedHashMap();
        // Maps each parameter rule to the array of parameter names created for it: one name, or
        // two for ranges.
        Map rule2paramsMap = new HashMap();

        //map for storing used fieldId and its count; it is used to determine controls labels
        //and to prevent duplication of parameters names 
        Map<String, Integer> usedFieldsMap = new HashMap();
        
        //here will be stored IDs of fields that are used only once
        List fieldsUsedOnce = new LinkedList();
        
        // and fields that are used 2 or more times
        Set fieldsUsedManyTimes = new HashSet();
        
        // Localized words keyed by comparison name plus begins, ends and not; a key that is absent
        // yields null, which StringBuffer.append writes as the text "null".
        Map suffixMap = createParamsLabelsSuffixMap(exContext);

        // Flattened view of the query tree keyed by field id; a parameter rule whose id is absent
        // gets a null item, and item.getId() then throws NullPointerException.
        Map itemsMap = SemanticDataService.getTreeAsMap(queryList);
 
        
        // check total number of usage of each field in filtering rules
        // to determine possible conflicts of names and labels
        for (PresentationRule rule : rulesList) {
            // First pass: an id seen once goes into fieldsUsedOnce; on its second sighting it
            // moves to fieldsUsedManyTimes and stays there. For rules on A, A, A, B the result is
            // once=[B], many={A}. Rules that are not parameters are ignored.
            String id = rule.getFieldId();
            if (rule.isParameter()) {            
                if (!fieldsUsedOnce.contains(id)){
                    if (!fieldsUsedManyTimes.contains(id)) 
                        fieldsUsedOnce.add(id);
                } else {
                    fieldsUsedOnce.remove(id);
                    fieldsUsedManyTimes.add(id);
                }
            }
        }
        log.debug("createParametersWithControls");
        // Second pass; only rules flagged as parameters produce anything, so the returned maps may
        // be empty.
        for (Iterator ruleIterator = rulesList.iterator(); ruleIterator.hasNext();) {
            PresentationRule rule = (PresentationRule) ruleIterator.next();            
            if (rule.isParameter()) {
                Item item = (Item) itemsMap.get(rule.getFieldId());
                String fieldName = item.getId();
                // The field's declared class; className may be rewritten later (to Collection or
                // BigInteger), but the data type is always looked up with this original value.
                String origClassName = (String) fieldTypesMap.get(item.getFullId());
                String className = origClassName;
                
                log.debug("Field: " + fieldName + ", class: " + className);
                
                List ruleValues = rule.getValues();
                String ruleType = rule.getRuleType();
                String ruleComparison = rule.getComparison();
                Object firstRuleValue = null;
                Object secondRuleValue = null;
                
                //Get name for parameter using method of SemanticDataService.
                //It is assumed that fieldId-s from rulesList correspond to existing nodes of queryTree
                String paramName = getParameterName(fieldName, usedFieldsMap, fieldNames);

                // A field that appears in just one parameter rule keeps the rule's field label
                // unchanged; repeated fields get a usage number added.
                StringBuffer paramLabel = new StringBuffer();
                // If field ID is used only once, set label of input control to be equal to label of field
                // represented by this ID
                if (fieldsUsedOnce.contains(rule.getFieldId())) {
                    paramLabel.append(rule.getFieldName());
                } else {

                    // With an empty suffix the label reads "Sales 2 " for label Sales and count 2;
                    // the count is added only when fieldName itself is a key of usedFieldsMap,
                    // whose keys are the ids as formatted by getParameterName.
                    String suffix = "";  
                    paramLabel.append(getInputControlLabel(usedFieldsMap, fieldName, rule.getFieldName(), suffix));
                }
                
                // Checked before anything is added for this rule; the exception leaves the method,
                // and the partly filled maps are not returned.
                DataType dType = (DataType) icDataTypes.get(origClassName);
                if (dType == null) {
                    throw new IllegalArgumentException("Data type \"" + className + "\" not supported.");
                }
                
                // Range comparisons yield two parameters, paramName_1 and paramName_2 (for example
                // F_1_1 and F_1_2), each with a single-value control; only the first label carries
                // the field label.
                if (Comparison.isRange(( rule).getComparison())) {
                    String[] names = new String[2];
                    String[] labels = new String[2];
                    String[] valueTexts = new String[2];
                    names[0] = paramName + "_1";
                    names[1] = paramName + "_2";
                    // During-style rules take both bounds from the first rule value alone;
                    // createValueText does not read its start flag, so the two default texts come
                    // out identical.
                    if ( ruleComparison.equals("isDuring") || ruleComparison.equals("isNotDuring")) {
                        labels[0] = new StringBuffer()
                                        .append(paramLabel)
                                        .append(' ').
                                        append(suffixMap.get("begins")).toString();
                        labels[1] = new StringBuffer().append(suffixMap.get("ends")).toString();

                        // With no rule values the value stays null and both bounds get the null
                        // expression.
                        if (!ruleValues.isEmpty()) { 
                            firstRuleValue = ruleValues.get(0);
                        }
                        valueTexts[0] = createValueText(exContext, className, firstRuleValue, true);
                        valueTexts[1] = createValueText(exContext, className, firstRuleValue, false);

                    } else {
                        // Number ranges use between/and wording; a range comparison other than
                        // these two, or a rule type other than number, date or time, leaves both
                        // labels null.
                        if (ruleType.equals("number")) {
                            
                            if (ruleComparison.equals("isBetween")) {                                
                                labels[0] = new StringBuffer()
                                                .append(paramLabel)
                                                .append(' ').append(suffixMap.get("isBetween"))
                                                .toString();
                                labels[1] = new StringBuffer().append(suffixMap.get("isBetweenAnd")).toString();
                                
                            } else if (ruleComparison.equals("isNotBetween")) {
                                labels[0] = new StringBuffer()
                                                .append(paramLabel)
                                                .append(' ')
                                                .append(suffixMap.get("isNotBetween"))
                                                .toString();
                                labels[1] = new StringBuffer().append(suffixMap.get("isNotBetweenAnd")).toString();
                            }
                            
                        } else if (ruleType.equals("date") || ruleType.equals("time")) {
                            if (ruleComparison.equals("isBetween")) {
                                labels[0] = new StringBuffer()
                                                .append(paramLabel)
                                                .append(' ')
                                                .append(suffixMap.get("begins"))
                                                .toString();
                                labels[1] = new StringBuffer().append(suffixMap.get("ends")).toString();

                            } else if (ruleComparison.equals("isNotBetween")) {
                                labels[0] = new StringBuffer()
                                                .append(paramLabel)
                                                .append(' ')
                                                .append(suffixMap.get("not"))
                                                .append(' ')
                                                .append(suffixMap.get("begins"))
                                                .toString();
                                labels[1] = new StringBuffer().append(suffixMap.get("ends")).toString();
                            }
                        }

                        // Both bounds are filled only when there are at least two values; with a
                        // single value both stay null and neither bound gets a default.
                        if (ruleValues.size() > 1) {
                            firstRuleValue = ruleValues.get(0);
                            secondRuleValue = ruleValues.get(1);
                        }
                        valueTexts[0] = createValueText(exContext, className, firstRuleValue, true);
                        valueTexts[1] = createValueText(exContext, className, secondRuleValue, false);
                    }

                     // Each bound gets a parameter of the field's own class and a single-value
                     // control under the same name, so both maps share keys.
                     for(int i = 0; i < names.length; i++) {
                        paramMap.put(names[i],
                            createJRParameter(names[i], className, valueTexts[i]));
                        inputControlsMap.put(names[i], 
                            createInputControl(exContext, names[i], labels[i], InputControl.TYPE_SINGLE_VALUE, dType, null, null, null));
                    }
                    // Names are stored lower bound first, matching index 0 and 1 of the arrays
                    // above.
                    rule2paramsMap.put(rule, names);

                } else if (ruleComparison.equals("isOneOf") || ruleComparison.equals("isNotOneOf")) {
                    // Mutates paramLabel as well, so for isNotOneOf the query label built below
                    // also ends with the not word and a trailing space.
                    String controlLabel = ruleComparison.equals("isNotOneOf")? paramLabel.append(' ').append(suffixMap.get("not")).append(' ').toString() : paramLabel.toString();

                    // The default value is one collection expression holding all the rule values,
                    // in their list order.
                    String valueText = expressionBuilderFactory.getCollectionExpressionBuilder().getExpression(ruleValues);
                    // Only the parameter becomes a Collection; dType still comes from the field's
                    // class, so the control's values keep the field's data type.
                    className = "java.util.Collection";
                    
                    paramMap.put(paramName, 
                            createJRParameter(paramName, className, valueText.toString()));
                    ResourceReference query;
                    try {
                        // A startsWith lookup with % serves only as a size probe; its list is not
                        // kept. Going over the configured maximum throws
                        // QueryExecutionTooManyRowsException, which picks the fallback, while
                        // other exceptions leave the method.
                        find(rule.getFieldId(), "startsWith", "%", (SchemaImpl)schema, queryList);    //try to run query
                        // The query control lists the values of this single item, with the item's
                        // full id as its value column.
                        query = createQuery(paramName, paramLabel.toString(), item, dataSourceUri);
                        inputControlsMap.put(paramName, 
                                             createInputControl(exContext, paramName, controlLabel, InputControl.TYPE_MULTI_SELECT_QUERY, dType, null, query, item.getFullId()));
                    } catch (QueryExecutionTooManyRowsException ex) {   // too many values; fall back to a list of the rule values
                        // Fallback: a multi-select list built only from the values already in the
                        // rule.
                        inputControlsMap.put(paramName, 
                                createInputControl(exContext, paramName, controlLabel, InputControl.TYPE_MULTI_SELECT_LIST_OF_VALUES, dType, ruleValues, null, null));
                    }                         
                    
                    rule2paramsMap.put(rule, new String[] {paramName});

                } else {

                    // Single-value comparisons: the two not-equal forms add the not word, equals
                    // adds nothing, and any other comparison adds its own localized word from
                    // suffixMap.
                    if ((ruleComparison.equals("isNotEqualTo")) || (ruleComparison.equals("doesNotEqual"))) {
                         
                        paramLabel.append(' ').append(suffixMap.get("not"));
                    } else if (!ruleComparison.equals("equals")) {
                        paramLabel.append(' ').append(suffixMap.get(ruleComparison));
                    }
                    // Only the first rule value becomes the default; an empty value list gives the
                    // null expression.
                    StringBuffer valueText = new StringBuffer();
                    Object value = null;
                    if (!ruleValues.isEmpty()) { 
                        value = ruleValues.get(0); 
                    }
                    // An Integer field whose first value prints longer than nine characters
                    // switches to BigInteger: 999999999 stays Integer, while 3000000000 (ten
                    // characters) becomes BigInteger because it exceeds Integer's maximum of
                    // 2147483647.
                    if (ruleType.equals("number")){
                        if (className.equals("java.lang.Integer") && value != null && value.toString().length()>9)
                            className = "java.math.BigInteger";
                    }
                    valueText.append(createValueText(exContext, className, value, false));

                    paramMap.put(paramName, 
                            createJRParameter(paramName, className, valueText.toString()));
                    ResourceReference query;  
                    // String equality rules get a single-select query control, probed the same way
                    // as one-of rules; too many values falls back to a plain single-value control.
                    if (ruleType.equals("string") && (ruleComparison.equals("equals") || ruleComparison.equals("doesNotEqual"))) {
                        try {
                            find(rule.getFieldId(), "startsWith", "%", (SchemaImpl)schema, queryList);    // try to run query
                            query = createQuery(paramName, paramLabel.toString(), item, dataSourceUri);
                            inputControlsMap.put(paramName, 
                                               createInputControl(exContext, paramName, paramLabel.toString(), InputControl.TYPE_SINGLE_SELECT_QUERY, dType, null, query, item.getFullId())); 
                        } catch (QueryExecutionTooManyRowsException ex) {  // too many values; fall back to a plain value control
                            inputControlsMap.put(paramName, 
                            createInputControl(exContext, paramName, paramLabel.toString(), InputControl.TYPE_SINGLE_VALUE, dType, null, null, null));
                        }
                    } else if (ruleType.equals("boolean")) {
                        inputControlsMap.put(paramName, 
                                createInputControl(exContext, paramName, paramLabel.toString(), InputControl.TYPE_BOOLEAN, dType, null, null, null));
                    }
                    else {
                        inputControlsMap.put(paramName, 
                            createInputControl(exContext, paramName, paramLabel.toString(), InputControl.TYPE_SINGLE_VALUE, dType, null, null, null));
                    }
                    rule2paramsMap.put(rule, new String[] {paramName});
                }                  
            }
        }
        // The fixed array order is parameters, controls, then rule-to-names; callers depend on
        // these positions.
        return new Map[]{paramMap, inputControlsMap, rule2paramsMap};
    }
    
    
    
    /**
     * createParamsLabelsSuffixMap
     * @param exContext
     * @return
     */
    public Map createParamsLabelsSuffixMap(ExecutionContext exContext){
        
        // Keys are the comparison names used by the rules; isNotEqualTo reuses the doesNotEqual
        // message, so both read alike. Spring's MessageSource.getMessage without a default throws
        // NoSuchMessageException when a code is missing for the locale.
        Map labels = new HashMap();
        
        labels.put("equals", messages.getMessage("QB_062_RE_COMPARISON_EQUALS", null, exContext.getLocale()));
        labels.put("isOneOf" , messages.getMessage("QB_063_RE_COMPARISON_IS_ONE_OF", null, exContext.getLocale()));
        labels.put("contains", messages.getMessage("QB_064_RE_COMPARISON_CONTAINS", null, exContext.getLocale()));
        labels.put("startsWith", messages.getMessage("QB_065_RE_COMPARISON_STARTS_WITH", null, exContext.getLocale()));
        labels.put("endsWith", messages.getMessage("QB_066_RE_COMPARISON_ENDS_WITH", null, exContext.getLocale()));
        labels.put("doesNotEqual", messages.getMessage("QB_067_RE_COMPARISON_DOES_NOT_EQUAL", null, exContext.getLocale()));
        labels.put("isNotOneOf", messages.getMessage("QB_068_RE_COMPARISON_IS_NOT_ONE_OF", null, exContext.getLocale()));
        labels.put("doesNotContain", messages.getMessage("QB_069_RE_COMPARISON_DOES_NOT_CONTAIN", null, exContext.getLocale()));
        labels.put("doesNotStartWith", messages.getMessage("QB_070_RE_COMPARISON_DOES_NOT_START_WITHF", null, exContext.getLocale()));
        labels.put("doesNotEndWith", messages.getMessage("QB_071_RE_COMPARISON_DOES_NOT_END_WITH", null, exContext.getLocale()));
        labels.put("isNotEqualTo", messages.getMessage("QB_067_RE_COMPARISON_DOES_NOT_EQUAL", null, exContext.getLocale()));
        labels.put("isGreaterThan", messages.getMessage("QB_073_RE_COMPARISON_IS_GREATER_THAN", null, exContext.getLocale()));
        labels.put("lessThan", messages.getMessage("QB_074_RE_COMPARISON_LESS_THAN", null, exContext.getLocale()));
        labels.put("isGreaterThanOrEqualTo", messages.getMessage("QB_075_RE_COMPARISON_IS_GREATER_THAN_OR_EQUAL_TO", null, exContext.getLocale()));
        labels.put("isLessThanOrEqualTo" , messages.getMessage("QB_076_RE_COMPARISON_IS_LESS_THAN_OR_EQUAL_TO", null, exContext.getLocale()));
        labels.put("isBetween", messages.getMessage("QB_077_RE_COMPARISON_IS_BETWEEN", null, exContext.getLocale()));
        labels.put("isBetweenAnd", messages.getMessage("QB_089_RE_COMPARISON_IS_BETWEEN_AND", null, exContext.getLocale()));
        labels.put("isAfter", messages.getMessage("QB_078_RE_COMPARISON_IS_AFTER", null, exContext.getLocale()));
        labels.put("isBefore", messages.getMessage("QB_079_RE_COMPARISON_IS_BEFORE", null, exContext.getLocale()));
        labels.put("isOnOrAfter", messages.getMessage("QB_080_RE_COMPARISON_IS_ON_OR_AFTER", null, exContext.getLocale()));
        labels.put("isOnOrBefore", messages.getMessage("QB_081_RE_COMPARISON_IS_ON_OR_BEFORE", null, exContext.getLocale()));
        labels.put("isDuring", messages.getMessage("QB_082_RE_COMPARISON_IS_DURING", null, exContext.getLocale()));
        labels.put("isNotDuring" , messages.getMessage("QB_083_RE_COMPARISON_IS_NOT_DURING", null, exContext.getLocale()));
        labels.put("isNotBetween", messages.getMessage("QB_084_RE_COMPARISON_IS_NOT_BETWEEN", null, exContext.getLocale()));
        labels.put("isNotBetweenAnd", messages.getMessage("QB_090_RE_COMPARISON_IS_NOT_BETWEEN_AND", null, exContext.getLocale()));

        // Extra words used for range bounds and negation rather than for one comparison.
        labels.put("begins", messages.getMessage("QB_130_OB_DATE_RANGE_BEGIN_LABEL_SUFFIX", null, exContext.getLocale()));
        labels.put("ends", messages.getMessage("QB_131_OB_DATE_RANGE_END_LABEL_SUFFIX", null, exContext.getLocale()));
        labels.put("not", messages.getMessage("QB_132_OB_NOT_LABEL", null, exContext.getLocale()));
        
        
        return labels;
    }
    
    /**calls formatParameterName to get parameter name
     * and then checks whether this parameter already exists.
     * If it exists, some suffix is added to its name
     * to make it unique.
     * @param id - String; init string for parameter name
     * @param usedFieldsMap - Map; contains info about usage of certain parameters
     * @param fieldsNames - list of names used in bl
     * @return - String
     */
    public String getParameterName(String id, Map<String, Integer> usedFieldsMap, Set<String> fieldsNames) {
        
        // The count starts at 1 for an unseen id, or one past the stored count. If F is stored as
        // 1 and fields contain F_2, the loop moves on to F_3 and stores 3, so the next call starts
        // at F_4.
        String formattedId = SemanticDataService.formatParameterName(id);  
        
        int usedTimes = 1;
       
        if (usedFieldsMap.containsKey(formattedId)) {
            usedTimes = usedFieldsMap.get(formattedId) + 1;           
        }        
        
        String parameterName = formattedId + "_" + usedTimes;
        
        // Skips every suffix that collides with a field name, so the result is never equal to an
        // existing field name.
        while (fieldsNames.contains(parameterName)) {
            parameterName = formattedId + "_" + ( ++usedTimes);
        }
        
        // Stores the suffix actually used, not just the incremented one, so numbering continues
        // after any skipped values.
        usedFieldsMap.put(formattedId, usedTimes);
        return parameterName;
    }    

    /** getInputControlLabel returns String that will be used as label of corresponding
     * input control. So this String is result of concatenation of fieldLabel, suffix and 
     * usage number if current fieldId was used more than once
     * @param fieldsMap - Map
     * @param fieldId - String
     * @param fieldLabel - String
     * @param suffix - String
     * @return - String
     */
    public String getInputControlLabel(Map fieldsMap, String fieldId, String fieldLabel, String suffix){
        // Result is fieldLabel, a space, then the usage count and a space when fieldId is a key,
        // then suffix; "Sales" with count 3 and an empty suffix gives "Sales 3 ".
        StringBuffer label = new StringBuffer();
        // get label of corresponding field (ruleFieldName)
        label.append(fieldLabel).append(' ');
        Set keys = fieldsMap.keySet();
        // The key loop below amounts to a lookup of fieldId; when fieldId is absent, only the
        // label, a space and the suffix are returned.
        if (fieldsMap.containsKey(fieldId)) {
            
            for (Iterator ii = keys.iterator(); ii.hasNext();) {
                String key = (String) ii.next();

                if (key.equals(fieldId)) {
                    // Values are the Integer counts written by getParameterName, so the cast and
                    // unboxing hold for maps filled that way.
                    int used = (Integer) fieldsMap.get(key);
                    label.append(used).append(' ');
                    break;
                }
            }
        }
        label.append(suffix);
        return label.toString();
    }
    
    /**
     * createJRParameter
     * @param name
     * @param className
     * @param valueText
     * @return
     */
    public JRParameter createJRParameter(String name, String className, String valueText){
        // Same as the four-argument form, with no nested type.
        return createJRParameter(name,className,null,valueText);
    }

    /**
     * createJRParameter
     * @param name
     * @param className
     * @param nestedTypeName
     * @param valueText
     * @return
     */
    public JRParameter createJRParameter(String name, String className, String nestedTypeName, String valueText){
        // The whole expression is one text chunk holding the Java source produced by
        // createValueText; className serves as both the expression's class and the parameter's
        // value class.
        SemanticLayerJRExpressionChunk chunk = new SemanticLayerJRExpressionChunk(JRExpressionChunk.TYPE_TEXT, valueText);      
        SemanticLayerJRExpression expression = new SemanticLayerJRExpression(className, new SemanticLayerJRExpressionChunk[] {chunk});
        return new SemanticLayerJRParameter(name, className,nestedTypeName, expression);
    }

    /**
     * createQuery
     * @param name
     * @param label
     * @param item
     * @param dataSourceUri
     * @return
     * @throws Exception
     */
    private ResourceReference createQuery(String name, String label, Item item, String dataSourceUri) throws Exception {
        
        // Builds an unsaved query resource in the domain language; no execution context is passed
        // to newResource.
        Query q = (Query)getRepository().newResource(null, Query.class);
        q.setCreationDate(new Date());
        q.setName(name);
        q.setLabel(label);
        q.setLanguage("domain");
        q.setDataSourceReference(dataSourceUri);

        
        QueryImpl query = new QueryImpl();
        
        List items = new ArrayList();
        items.add(item);
        
        // The semantic query selects just this one item, and the grouping and sort on its first
        // query field below give one ordered row per distinct value.
        query.setFromPresentationObjects(items);

        // Relies on setFromPresentationObjects having created at least one query field; otherwise
        // get(0) throws.
        query.addGroup(query.getQueryFields().get(0).getId(), true);
        query.addSortOrder(query.getQueryFields().get(0).getId(),true);
        
        // The query text is the semantic layer's XML form of the query, stored where SQL would go.
        q.setSql(semanticLayerFactory.getXMLFromQuery(query, true));
        
        return new ResourceReference(q);
    }    
    
    /**
     * Same query shell as the private overload, but the caller supplies the query text and
     * language verbatim.
     */
    public ResourceReference createQuery(String name, String label,  String dataSourceUri, String query, String lang) throws Exception {
        
        Query q = (Query)getRepository().newResource(null, Query.class);
        q.setCreationDate(new Date());
        q.setName(name);
        q.setLabel(label);
        q.setLanguage(lang);
        q.setDataSourceReference(dataSourceUri);
        q.setSql(query);
        
        return new ResourceReference(q);
    }

    /**
     * createInputControl
     * @param name
     * @param label
     * @param controlType
     * @param dataType
     * @param values - list of allowed values (for list of values controls)
     * @param query
     * @param valueColumn - id of field in query that is used as the value column of the control
     * @return
     */
    public InputControl createInputControl(ExecutionContext exContext, String name, String label, byte controlType, DataType dataType, List values, ResourceReference query, String valueColumn) {
        // Every control built here is optional, visible and editable; values are read only by
        // list-of-values types, and query and valueColumn only by query types.
        InputControl control = (InputControl)getRepository().newResource(exContext, InputControl.class);
        control.setName(name);
        control.setLabel(label);
        control.setCreationDate(new Date());
        control.setMandatory(false);
        control.setVisible(true);
        control.setReadOnly(false);
        
        control.setInputControlType(controlType);
        control.setDataType(dataType);
        
        // Both list-of-values types build a fresh list from values, which must not be null here,
        // or createListOfValues throws NullPointerException.
        if ((controlType == InputControl.TYPE_MULTI_SELECT_LIST_OF_VALUES) || (controlType == InputControl.TYPE_MULTI_SELECT_LIST_OF_VALUES_CHECKBOX)) {
            control.setListOfValues(createListOfValues(name, label, values));
        } else if ((controlType == InputControl.TYPE_SINGLE_SELECT_QUERY) || (controlType == InputControl.TYPE_MULTI_SELECT_QUERY)) {
            // Query controls take the value column as their only visible column too; the cast
            // requires the repository to return an InputControlImpl.
            control.setQuery(query);    // set query for control            
            control.setQueryValueColumn(valueColumn);   // and valueColumn
            ((InputControlImpl)control).addQueryVisibleColumn(valueColumn); // add valueColumn as visible column
        }     
        
        return control;
    }
    
    /**
     * createListOfValues
     * @param name
     * @param label
     * @param values
     * @return
     */
    private ListOfValues createListOfValues(String name, String label, List values){
        // One item per value, in list order; a null element makes toString throw in
        // createListOfValuesItem.
        ListOfValues lov = (ListOfValues)getRepository().newResource(null, ListOfValues.class);
        lov.setCreationDate(new Date());
        lov.setName(name);
        lov.setLabel(label);
        for (int i = 0 ; i < values.size(); i++) {            
            lov.addValue(createListOfValuesItem(values.get(i)));
        }        
        
        return lov;
    }

    /**
     * createListOfValuesItem
     * @param value
     * @return
     */
    private ListOfValuesItem createListOfValuesItem(Object value) {
        ListOfValuesItem item = new ListOfValuesItemImpl();
        // The label is the value's string form, while the stored value keeps the original object
        // and its type.
        item.setLabel(value.toString());
        item.setValue(value);
        return item;
    }

    
    @SuppressWarnings({"unchecked"})
    private Map getFieldTypesMap(List fieldList) throws Exception {
        // Field name to type class name; with duplicate names the later field's type replaces the
        // earlier one.
        Map map = new HashMap();
        
        log.debug("getFieldTypesMap");
        
        for (Iterator fi = fieldList.iterator(); fi.hasNext();) {
            BaseField f = (BaseField) fi.next();    
            map.put(f.getName(), f.getType());
            log.debug("Field: " + f.getName() + ", type: " + f.getType());
        }        
        return map;
    }

    /**
     * createDataTypes
     * @return
     */
    public Map<String, DataType> createDataTypes(){
        // Creates five new DataType resources on every call, then maps class names onto them;
        // several classes share one DataType instance.
        Map<String, DataType> dataTypes = new HashMap();
        String[] dtNames = {"number","text","date","timestamp","time"};
        String[] dtLabels = {"Number","Text","Date","Timestamp","time"};
        byte[] dtTypes = {DataType.TYPE_NUMBER,
                          DataType.TYPE_TEXT,
                          DataType.TYPE_DATE,
                          DataType.TYPE_DATE_TIME,
                          DataType.TYPE_TIME};
        
        for (int i = 0; i < dtNames.length; i++) {
            DataType dt = (DataType)getRepository().newResource(null, DataType.class);
            dt.setName(dtNames[i]);
            dt.setDataTypeType(dtTypes[i]);
            dt.setLabel(dtLabels[i]);
            dataTypes.put(dtNames[i], dt);

        }

        // Keys are fully qualified class names as they appear in field types; a class not listed
        // here, such as java.lang.Character, is unsupported for parameters.
        Map<String, DataType> classDataTypes = new HashMap();
        classDataTypes.put("java.lang.Integer", dataTypes.get("number"));
        classDataTypes.put("java.lang.String", dataTypes.get("text"));
        classDataTypes.put("java.util.Date", dataTypes.get("date"));
        classDataTypes.put("java.sql.Date", dataTypes.get("date"));
        classDataTypes.put("java.sql.Time", dataTypes.get("time"));
        classDataTypes.put("java.sql.Timestamp", dataTypes.get("timestamp"));
        classDataTypes.put("net.sf.jasperreports.types.date.DateRange", dataTypes.get("date"));
        classDataTypes.put("net.sf.jasperreports.types.date.TimestampRange", dataTypes.get("timestamp"));
        // Booleans use the text data type; the rule branch gives them a boolean control
        // regardless.
        classDataTypes.put("java.lang.Boolean", dataTypes.get("text"));
        classDataTypes.put("java.lang.Byte", dataTypes.get("number"));
        classDataTypes.put("java.lang.Double", dataTypes.get("number"));
        classDataTypes.put("java.lang.Float", dataTypes.get("number"));
        classDataTypes.put("java.lang.Long", dataTypes.get("number"));
        classDataTypes.put("java.lang.Short", dataTypes.get("number"));
        classDataTypes.put("java.math.BigDecimal", dataTypes.get("number"));
        classDataTypes.put("java.math.BigInteger", dataTypes.get("number"));        
        
        return classDataTypes;
    }

    /**
     * A DateValue is unwrapped to its other date before the builder for className renders it;
     * exContext and start are not read. A null value goes to the null expression builder.
     */
    public String createValueText(ExecutionContext exContext, String className, Object value, boolean start) {
        if (value != null) {
            Object supportedValue = value;
            if( value instanceof DateValue) {
                supportedValue = ((DateValue)value).getOtherDate();
            }

            ExpressionBuilder builder = expressionBuilderFactory.getExpressionBuilderForClass(className);
            return builder.getExpression(supportedValue);
        }else {
            return expressionBuilderFactory.getNullExpressionBuilder().getExpression(value);
        }
    }

    /**
     *
     * @param exContext exContext
     * @param className className
     * @param value value
     * @param start start
     * @return value text repr
     */
    public String _createValueText(ExecutionContext exContext, String className, Object value, boolean start){
        
        // Writes Java source by hand: dates become GregorianCalendar constructors, times a
        // java.sql.Time constructor, strings an escaped literal, and other classes a
        // string-argument constructor.
        StringBuffer valueText = new StringBuffer();
        
        if (value != null) {
            if (className.equals("java.util.Date") 
                    || className.equals("java.sql.Date") 
                    || className.equals("java.sql.Timestamp")) {
                
                // A plain Date is wrapped into a DateValue; any other object that is not a
                // DateValue throws ClassCastException.
                DateValue dateValue = (value instanceof Date) ? new DateValue("otherDate", (Date)value) : (DateValue)value;
                StringBuffer otherDateConstructor = new StringBuffer();

                // Calendar fields are read in the JVM default time zone; month is zero-based,
                // which is what the GregorianCalendar constructor expects, so year Y, month M and
                // day D give new java.util.GregorianCalendar(Y,M,D).getTime().
                if (dateValue.getOtherDate() != null) {
                    
                    Calendar c = Calendar.getInstance();
                    c.setTime(dateValue.getOtherDate());

                    otherDateConstructor.append(c.get(Calendar.YEAR)).append(",");
                    otherDateConstructor.append(c.get(Calendar.MONTH)).append(",");
                    otherDateConstructor.append(c.get(Calendar.DAY_OF_MONTH));
                    
                    // Timestamps add hour, minute and second and are wrapped as new
                    // java.sql.Timestamp(...getTimeInMillis()); the closing parenthesis appended
                    // below matches this opening.
                    if (className.equals("java.sql.Timestamp")) {
                        valueText.append("new java.sql.Timestamp(");
                        otherDateConstructor.append(",");
                        otherDateConstructor.append(c.get(Calendar.HOUR_OF_DAY)).append(",");
                        otherDateConstructor.append(c.get(Calendar.MINUTE)).append(",");
                        otherDateConstructor.append(c.get(Calendar.SECOND));
                    }
                }

                valueText.append("new java.util.GregorianCalendar(");
                valueText.append(otherDateConstructor).append(")");
                
                if (className.equals("java.sql.Timestamp")) {
                    valueText.append(".getTimeInMillis())");
                } else {
                    valueText.append(".getTime()");
                }

            } else if (className.equals("java.sql.Time")) {
                // Times keep only hour, minute and second, giving for example new
                // java.sql.Time(H,M,S).
                DateValue dateValue = (value instanceof Date) ? new DateValue("otherDate", (Date)value) : (DateValue)value;

                StringBuffer otherDateConstructor = new StringBuffer();
                if (dateValue.getOtherDate() != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(dateValue.getOtherDate());
                    otherDateConstructor.append(c.get(Calendar.HOUR_OF_DAY)).append(",");
                    otherDateConstructor.append(c.get(Calendar.MINUTE)).append(",");
                    otherDateConstructor.append(c.get(Calendar.SECOND));
                }

                String wrapper = "new java.sql.Time(";
                valueText.append(wrapper);

                valueText.append(otherDateConstructor).append(")");

            } else if (className.equals("java.lang.String")) {
                // Backslashes are doubled before quotes are escaped, so the backslash added before
                // a quote is not doubled again: a"b becomes a\"b, and a\b becomes a\\b.
                valueText.append("\"");
                if (value instanceof String) {
                    String v = (String)value;
                    v = v.replaceAll("\\\\", "\\\\\\\\");
                    v = v.replaceAll("\\\"", "\\\\\"");
                    valueText.append(v);
                } else {
                    valueText.append(value);
                }
                valueText.append('"');
            
            } else {
                // Other classes get their string constructor: Integer 42 yields new
                // java.lang.Integer("42"); the value text is not escaped.
                valueText.append("new ").append(className).append('(').append("\"").append(value).append("\"").append(')');
            }
        } else {
            // A null value renders as the Java literal null.
            valueText.append("null");
        }
        return valueText.toString();
    }

    /**
     * find
     * @param itemId
     * @param limitType
     * @param searchWord
     * @param schema
     * @param qList
     * @return
     * @throws Exception
     */
    public List<String> find(String itemId, String limitType, String searchWord, SchemaImpl schema,  List qList) throws Exception {
        // Without a schema, no query runs and the result is an empty list, so callers treat the
        // field as having few values.
        if (schema == null) {
            return new ArrayList<String>();
        }

        DataSetIterator vi = null;
        try {
            // The item is looked up by id among the schema's presentation objects; an unknown id
            // leaves item null, and item.getId() below throws.
            Item item = (Item) schema.getPresentationObjectsHolder().getPresentationObjectById(itemId); 

            getItemList(qList);
            
            // Value dataset for the item restricted by limitType and searchWord; with startsWith
            // and % it covers every value of the field.
            AbstractSemanticLayerDataSet valueds = schema.resolveValueDataSet(item.getId(), limitType, searchWord);

            valueds = valueds.resolveReferencesEntry();
            Map parameterValues = new LinkedHashMap();
            // The configured limits are passed as fill parameters carrying their values, alongside
            // a raw Boolean flag.
            parameterValues.put("maxQueryExecutionTimeSec",
                createGoverningParameter("maxQueryExecutionTimeSec", new Integer(getSlConfig().getMaxExecutionTimeSec())));
            parameterValues.put("maxResultSetRows",
                createGoverningParameter("maxResultSetRows", new Integer(getSlConfig().getMaxResultSetRows())));
            parameterValues.put("LEAVE_ORIGINAL_CASE_FOR_IDS", true);
            valueds.setParameterValues(parameterValues);
            // The row cap bounds what the iterator can return; maxAvailableValues is a separate,
            // usually smaller, check below.
            valueds.setMaxRows(slConfig.getMaxResultSetRows());
            vi = valueds.getIterator();
            List<String> values = new ArrayList<String>();
            // The first column must be a String or the cast throws. With a maximum of 100
            // available values, the 101st row throws QueryExecutionTooManyRowsException.
            while (vi.next()) {
                values.add(escapeString((String)vi.getObject(0)));
                if (values.size() > slConfig.getMaxAvailableValues()){
                    throw new QueryExecutionTooManyRowsException(values.size());
                }
            }
            return values;                    
        } finally {
            // Runs on every exit, including the too-many-rows exception, so the iterator and data
            // source services are always closed before returning or propagating.
            if (vi != null) {
                vi.close();
            }
            if (schema != null) {
                schema.closeDataSourceServices();
            }
        }
    }

    /**
     *
     * @param exContext exContext
     * @param fieldId fieldId
     * @param dsURI dsURI
     * @param query query
     * @param queryLang queryLang
     * @param reportParameters reportParameters
     * @return results
     */
    public OrderedMap runQuery(ExecutionContext exContext, String fieldId, String dsURI, String query, String queryLang, Map reportParameters) throws Exception {
        // Swaps in the runtime execution context before the data source is loaded from the
        // repository by its URI.
        exContext = EngineServiceImpl.getRuntimeExecutionContext(exContext) ;
        ReportDataSource dataSource = (ReportDataSource) repository.getResource(exContext, dsURI);        
        ReportDataSourceService dataSourceService = engineService.createDataSourceService(dataSource);

        Query jsQuery = new com.brirenex.jasperserver.api.metadata.common.domain.client.QueryImpl();
        jsQuery.setLanguage(queryLang);
        jsQuery.setSql(query);
        // The field id is both the key column and the only column requested from the query.
        String[] cols = new String[]{fieldId};

        // The flag makes closeConnection run once: in the try block after a successful query, or
        // in the finally block if executeQuery throws.
        boolean dsClosing = false;
        OrderedMap jdbcresult = null;
        try {
            // The service and the query receive this copy, not the caller's map.
            Map parameters = new HashMap(reportParameters);
            dataSourceService.setReportParameterValues(parameters);

            jdbcresult = JRQueryExecuterAdapter.executeQuery(jsQuery, fieldId, cols, parameters);
            dsClosing = true;
            if (dataSourceService  != null) {
                dataSourceService.closeConnection();
                dataSourceService = null;
            }
        }  finally {
            if (!dsClosing && dataSourceService != null) {
              dataSourceService.closeConnection();
            }
        }

        return jdbcresult;
    }

    /**
     * escapeString
     * @param s
     * @return
     */
    private String escapeString(String s) {
        // Same escaping as string literals in _createValueText, doubling backslashes before
        // escaping quotes; null passes through unchanged.
        if (s == null) return null;
        
        String res = s;
        res = res.replaceAll("\\\\", "\\\\\\\\");
        res = res.replaceAll("\\\"", "\\\\\"");
        return res;
    }  
    
    /**
     * getItemList
     * @param qList
     * @return
     */
    private List getItemList(List qList) {
        // Flattens the top-level list, descending into groups; an element that is neither an
        // ItemGroup nor an Item throws ClassCastException.
        List itemList = new ArrayList();
        for (int i = 0; i < qList.size(); i++) {
            PresentationObject po = (PresentationObject) qList.get(i);
            if (po instanceof ItemGroup) {                
                ItemGroup gr = (ItemGroup) po;   
                addItemsToList(itemList, gr);
            } else {
                Item it = (Item) po;
                itemList.add(it);
            }
        }
        return itemList;
    }
    
    /**
     * addItemsToList
     * @param itemList
     * @param group
     */
    private void addItemsToList(List itemList, ItemGroup group) {     
        // Depth-first: a group's direct items come first, then each subgroup's items in turn; null
        // item or group lists are skipped.
        List items = group.getItems();
        if (items != null) {
            itemList.addAll(items);
        }
        List groups = group.getItemGroups();
        if (groups != null) {
            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                ItemGroup gr = (ItemGroup) iter.next();                
                addItemsToList(itemList, gr);                
            }
        }
    }

    /**
     * createGoverningParameter
     * @param name
     * @param value
     */
    private JRValueParameter createGoverningParameter(String name, Object value) {
        // Builds a fill parameter outside any report fill, using a factory with no filler; the
        // design parameter takes the value's class, and a null value leaves the class unset.
        JRFillObjectFactory fof = new JRFillObjectFactory((JRBaseFiller) null, null);

        JRDesignParameter dp = new JRDesignParameter();
        dp.setName(name);
        if( value != null ){
            dp.setValueClass(value.getClass());
            dp.setValueClassName(value.getClass().getName());
        }
        JRFillParameter param = new JRFakeFillParameter(dp, fof);

        param.setValue(value);

        return param;
    }
    /**
     * Subclass whose constructor calls JRFillParameter's, which lets createGoverningParameter
     * create one directly.
     */
    private static class JRFakeFillParameter extends JRFillParameter {
        protected JRFakeFillParameter(JRParameter param, JRFillObjectFactory fillfac) {
            super(param, fillfac);
        }
    }

    /**
     * getMessages
     * @return
     */
    public MessageSource getMessages() {
        return messages;
    }

    /**
     * setMessages
     * @param messages
     */
    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    /**
     * Must be set before any create method runs, since every resource here comes from the
     * repository's newResource.
     */
    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }
    
    public RepositoryService getRepository() {
        return repository;
    }

    public ConfigurationObject getSlConfig() {
        return slConfig;
    }

    /**
     * find reads these limits through the getter and, for row caps, the field directly.
     */
    public void setSlConfig(ConfigurationObject slConfig) {
        this.slConfig = slConfig;
    }

    public SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    public EngineService getEngineService() {
        return engineService;
    }

    public void setEngineService(EngineService engineService) {
        this.engineService = engineService;
    }

    public ObjectTypeMapper getObjectTypeMapper() {
        return objectTypeMapper;
    }

    public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
        this.objectTypeMapper = objectTypeMapper;
    }

    public ExpressionBuilderFactory getExpressionBuilderFactory() {
        return expressionBuilderFactory;
    }

    /**
     * Replaces the autowired factory used by createValueText and the one-of branch.
     */
    public void setExpressionBuilderFactory(ExpressionBuilderFactory expressionBuilderFactory) {
        this.expressionBuilderFactory = expressionBuilderFactory;
    }
}
