package com.brirenex.commons.formula;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.AggregateFactory;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A data set field: a name, a Java type name and string properties, mostly under the keys below.
 * The data set link is neither serialized nor copied.
 */
public class BaseField extends BaseMetaElement implements Field, Cloneable, Serializable  {
    private static final long serialVersionUID = -6617557741557148693L;
    public static final Log log = LogFactory.getLog(BaseField.class);

    /** the all-important property key used for expressions fields */
    public static final String PROP_EXPRESSION = "adhoc.expression";

    /**
     * property key that holds the sql expression that needs to be executed on the first level, for
     * example, when the measure is involved in a calculated expression and it needs to be aggregated
     */
    public static final String PROP_FIRST_LEVEL_EXPRESSION = "adhoc.firstlevel.expression";

    /**
     * property key that holds 1st level aggregation function,
     * typically the same as for top level but in a few cases it is different.
     */
    public static final String PROP_FIRST_LEVEL_FUNCTION = "adhoc.firstlevel.function";

    /**
     * property key to the formula's unique id occurrence if a formula is used
     * more then once, this is the id for a specific addition
     */
    public static final String PROP_FORMULA_ID = "adhoc.formula.id";
    
    /**
     * property key to the semantic layer tree uri (which identifies the field, as opposed to programmatic
     * id) if the field came from the semantic layer
     */
    public static final String PROP_TREE_URI = "adhoc.tree.uri";

    /** property key to the semantic layer uri for this field (points to description of field) */
    public static final String PROP_URI = "semantic.tree.uri";
    /** sort order in the constructing query - saved from tree info object */
    public static final String PROP_SORT_ORDER = "semantic.tree.sort.order";
    
    /** semantic layer description for this field */
    public static final String PROP_DESC = "semantic.item.desc";
    
    /** semantic layer label for this field */
    public static final String PROP_LABEL = "semantic.item.label";

    /**
     * when the users changes the display (say from 'product' to 'my things') for a field, we save original
     * display name in this property so its easy to check
     */
    public static final String PROP_PREVIOUS_DISPLAY = "previous.display";

    /* to determine whether the field came from same expression */
    public static final String PROP_DESC_ID = "semantic.item.desc.id";
    
    public static final String PROP_IS_TABLE_AS_LIST = "slIsTableAsList";

    /**
     * the resource id which this field originates
     */
    public static final String PROP_RESOURCE_ID = "resourceId";

    public static final String PROP_DEFAULT_MASK = "defaultMask";
    public static final String PROP_DEFAULT_MASK_ID = "defaultMaskId";
    public static final String PROP_DIMENSION_OR_MEASURE = "dimensionOrMeasure";
    public static final String PROP_DEFAULT_AGG = "defaultAgg";


	public static final String TIME_BALANCE_DEFAULT = "TimeBalanceDefault"; // this should be the default aggregation for timebalance type measures in report aggregation and by default on UI
	public static final String TIME_BALANCE_FIRST = "TimeBalanceFirst";  // report aggregation only. calc a first level aggregation for each period of time and then a top level aggregation for sum of all sub calcs
	public static final String TIME_BALANCE_LAST = "TimeBalanceLast";  // report aggregation only,  calc a first level aggregation for each period of time and then a top level aggregation for last of all sub calcs
	public static final String TIME_BALANCE_AVERAGE = "TimeBalanceAverage";  // report aggregation only, calc a first level aggregation for each period of time and then a top level aggregation for avg of all sub calcs
	public static final String TIME_BALANCE = "TimeBalance";  // report aggregation only, treated the same as TimeBalanceDefault for aggregation.

    /** the aggregating arg (field id) typically used to aggregate another */
    public static final String PROP_AGGREGATE_ARG = "aggregateArg";

    /** a temporary cached version of the aggregation expression */
    public static final String PROP_AGGREGATE_EXPRESSION = "aggregateExpression";

    /** what the aggregation function is */
    public static final String PROP_AGGREGATE_TYPE = "aggregateType";

    /** the mask used to format for aggregates ONLY - fields have PROP_DEFAULT_MASK */
    public static final String PROP_AGGREGATE_MASK = "aggregateMask";

    /**
     * prop key for which there is an array of all the labels of the semantic layer tree node (which
     * correspond to the PROP_TREE_URIs array)
     */
    public static final String PROP_TREE_TREE_LABELS = "adhoc.tree.labels";

    /** the encoded string representing the rules */
    public static final String PROP_RULES = "qb.filters";

    public static final String PROP_UDDS_MAPPING = "udds_mapping";

    /**
     * prop key for which there is an array of one or (possibly) more uris of the tree nodes
     * from chosen folder path
     */
    public static final String PROP_CHOSEN_TREE_URI = "adhoc.chosen.tree.uri";

    /**
     * prop key for which there is an array of one or (possibly) more labels of the tree nodes
     * from chosen folder path (which correspond to the PROP_CHOSEN_TREE_URI)
     */
    public static final String PROP_CHOSEN_TREE_LABELS = "adhoc.chosen.tree.labels";

    /**
     * prop key for which there is an array of one or (possibly) more orders of the tree nodes of
     * chosen folder path (which correspond to the PROP_CHOSEN_TREE_URI)
     */
    public static final String PROP_CHOSEN_TREE_ORDER = "adhoc.chosen.tree.order";

    /**
     * prop key for which there is an array of one or (possibly) more isFlattened statuses of the
     * tree nodes (which correspond to the PROP_CHOSEN_TREE_URI)
     */
    public static final String PROP_CHOSEN_TREE_IS_FLATTENED =  "adhoc.chosen.tree.is.flattened";
    
    /** PROP_FIELD_ID is unique per field but its display name does not need to be */
    public static final String PROP_FIELD_ID = "fieldId";
    public static final String PROP_JR_DESCRIPTION = "jr.description";

    private String type;
    /**
     * The owner must set this again after deserializing, copying or cloning, since it comes back
     * null.
     */
    @JsonIgnore
    private transient DataSet dataSet;

    private boolean inResultSet = true;

    public BaseField() {
    }

    public BaseField(String name, String type) {
        super(name);
        this.type = type;
    }

    /**
     * Goes through otherField.copy, so the new field starts with no data set or parent. Its name
     * comes from the other field's id, and its properties are held in a HashMap, which does not
     * keep their order.
     */
    public BaseField(BaseField otherField) {
        otherField.copy(this);
    }

    @Override
    @EasyXML.MapToAttribute
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    @Override
    public String getExpression() {
        return getProperty(PROP_EXPRESSION);
    }

    public void setExpression(String expression) {
        setProperty(PROP_EXPRESSION,expression);
    }

	public String getFirstLevelExpression() {
		return getProperty(PROP_FIRST_LEVEL_EXPRESSION);
	}

	/**
	 * Puts the date field and the quoted function name inside the last closing parenthesis. For
	 * example, f(x) with date field d and function Sum gives f(x, d, 'Sum'). The first level
	 * function must be set, and the chosen expression must contain a ')'.
	 */
	public String getFirstLevelExpressionWithDate(String dateField) {
		
		// With TimeBalanceDefault, the stored first level expression is returned unchanged,
		// without the date arguments.
		if (getAggregateFirstLevelFunction().equals(TIME_BALANCE_DEFAULT)) return getFirstLevelExpression(); 
		String exp;
		// Falls back to the main expression when no first level expression is stored.
		if (getFirstLevelExpression() == null) 		exp = getExpression();
		else exp = getFirstLevelExpression();
		
		StringBuffer sb = new StringBuffer(exp);
		// A calculated field whose expression yields no function name is treated as Sum.
		String functionName = (isCalculated() && AggregateFactory.getFunctionName(getExpression()).equals("")) ?
				AggregateCreator.Function.Sum.toString(): AggregateFactory.getFunctionName(getExpression());
		// replace the closing parenthesis with the date field and function arguments
		sb.replace(exp.lastIndexOf(')'), exp.lastIndexOf(')') + 1, ", " + dateField + ", '" + functionName + "')");
		return sb.toString();
	}

	   
	public void setFirstLevelExpression(String expression) {
		setProperty(PROP_FIRST_LEVEL_EXPRESSION,expression);
	}
	
    public String getAggregateFirstLevelFunction() {
        return getProperty(PROP_FIRST_LEVEL_FUNCTION);
    }

    public void setAggregateFirstLevelFunction(String firstLevelFunction) {
        setProperty(PROP_FIRST_LEVEL_FUNCTION, firstLevelFunction);
    }


    @Override
    public boolean isCalculated() {
        // A field counts as calculated exactly when the adhoc.expression property is set.
        return (getExpression() != null);
    }

    @EasyXML.ParentProperty
    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @EasyXML.MapToAttribute
    @EasyXML.DefaultValue("true")
    public boolean isInResultSet() {
        return inResultSet;
    }

    public void setInResultSet(boolean inResultSet) {
        this.inResultSet = inResultSet;
        // Changing membership resets the owning data set's cached result set column info. Any
        // owning data set must be an AbstractDataSet.
        AbstractDataSet ds = (AbstractDataSet)getDataSet();
        if (ds != null) {
            ds.resetResultSetColumnInfo();
        }
    }

    public JRField toJRField() {
        return toJRField(true);
    }

    /**
     * Copies every property into the JRField; jr.description becomes the field description rather
     * than a property.
     */
    public JRField toJRField(boolean resetDisplay) {
        JRDesignField jrf = new JRDesignField();
        jrf.setName(getName());
        jrf.setValueClassName(getType());
        for (Iterator<String> pi = getPropertyMap().keySet().iterator(); pi.hasNext(); ) {
            String pname = pi.next();
            String pvalue = getPropertyMap().get(pname);
            if (pname.equals(PROP_JR_DESCRIPTION)) {
                jrf.setDescription(pvalue);
            } else {
                jrf.getPropertiesMap().setProperty(pname, pvalue);
            }
        }
        String disp = getDisplay();
        if (disp != null && resetDisplay) {
            jrf.getPropertiesMap().setProperty("adhoc.display", disp);
        }
        String expr = getExpression();
        if (expr != null) {
            jrf.getPropertiesMap().setProperty(PROP_EXPRESSION, expr);
        }

        return jrf;
    }

    @Override
    public Kind getKind() {
        return Kind.ANY;
    }

    @Override
    public String toString() {
        return getName() + " | " + getType();
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs the same name and properties, checked in the superclass, plus the same
        // type and inResultSet.
        if (!super.equals(o)) return false;
        if (!(o instanceof BaseField)) return false;
        BaseField baseField = (BaseField) o;
        return Objects.equals(this.type, baseField.type) && inResultSet == baseField.inResultSet;
    }

    @Override
    protected List<String> doDiff(BaseMetaElement dat) {
        List<String> diffList = super.doDiff(dat);
        // diff only calls this with an instance of this class, so the cast holds.
        BaseField that = (BaseField) dat;
        if (!Objects.equals(type, that.type)) {
            diffList.add("field type of this is " + type + " but field type of that is " + that.type);
        }
        if (inResultSet != that.inResultSet) {
            diffList.add("inResultSet of this is " + inResultSet + " but inResultSet of that is " + that.inResultSet);
        }
        return diffList;
    }

    @Override
    public int hashCode() {
        // inResultSet is left out, which still gives equal fields equal hashes.
        int result = super.hashCode();
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public Expression getExpressionObject() {
        // Plain fields have no parsed expression object, even when they are calculated.
        return null;
    }
    
    /**
     * Copies properties and id into f through the superclass, which also clears f's parent. Then
     * it sets type and inResultSet and clears the data set.
     */
    public void copy(BaseField f) {
        super.copy(f);
        f.dataSet = null; // the data set has to be set later
        f.inResultSet = this.inResultSet;
        f.type = this.type;
    }

    @Override
    public Object clone() {
        // Object.clone copies the dataSet reference; copy below clears it, and it also sets type
        // and inResultSet on the clone.
        BaseField newOne = (BaseField) super.clone();
        copy(newOne);
        return newOne;
    }

	public String getEffectiveAggregateType() {
		// Any first level function other than TimeBalanceDefault reports Double. With no function,
		// or with TimeBalanceDefault, the field's own type is kept.
		if (getAggregateFirstLevelFunction() != null && !getAggregateFirstLevelFunction().equals(TIME_BALANCE_DEFAULT)) return "java.lang.Double"; // doing aggregations should always generate a double in results.
		return this.getType();
	}

}
