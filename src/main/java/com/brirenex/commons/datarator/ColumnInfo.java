/*
 * Holds the metadata for one dataset column on top of BaseField and works out which expression and
 * Java type to use when the column is aggregated. A name with a dot is read as
 * "joinedDataSet.field", and toString prints both parts. Each getAggregateField overload returns
 * an EffectiveAggregateColumnInfo keyed by getBaseFieldName(). The TreeNode overload switches to
 * time-balance handling when isTimeBalance() is true and tags the row and column tree roots. The
 * dataset overload checks the first-level function name instead, and it uses the date-aware
 * expression only when canCalculateTimeBalanceForDataSet accepts the dataset.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.LevelDefinition;
import com.brirenex.commons.dataset.RandomAccessDataSet;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.query.AxisName;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSTimeBalanceException;

import java.util.List;

/**
 * Describes a column in a DataSet.
 * <p>
 * ColumnInfo contains the metadata for a column.
 */
public class ColumnInfo extends BaseField implements Cloneable {

	public ColumnInfo() {
    }

    public ColumnInfo(DataSet dataSet) {
    	setDataSet(dataSet);
    }

    
    public ColumnInfo(String name, String type) {
    	setName(name);
    	setType(type);
    }

    public ColumnInfo(String name, String type, String expression) {
        this(name, type);
        setExpression(expression);
    }
    
    public ColumnInfo(Field field) {
    	this(field.getName(), field.getType(), field.getExpression());
    }

    public String toString() {
        // For name "orders.amount" and type "java.lang.Double" this gives "orders.amount |
        // java.lang.Double | orders | amount"; for a name without a dot the third part prints as
        // "null".
        return getName() + " | " +  getType() + " | " + getJoinedDataSetName() + " | " + getJoinedFieldName();
    }

    public boolean equals(Object o) {
    	// The instanceof test means a plain BaseField is never equal to a ColumnInfo from this
    	// side, even when the inherited comparison would match.
    	return (o instanceof ColumnInfo) && super.equals(o);
    }

    public Object clone() {
        ColumnInfo ci = (ColumnInfo) super.clone();
        // The shallow clone from super.clone() is passed to the inherited copy before it is
        // returned.
        copy(ci);
        return ci;
    }

    public String getJoinedDataSetName() {
        // Splits at the first dot, so "a.b.c" gives dataset "a" and field "b.c", while a name with
        // no dot gives null.
        int dot =  getName().indexOf('.');
        if (dot == -1) {
            return null;
        }
        return getName().substring(0, dot);
    }

    public String getJoinedFieldName() {
        int dot =  getName().indexOf('.');
        if (dot == -1) {
            return getName();
        }
        return getName().substring(dot + 1);
    }

    public static String printColumnInfoList(List<ColumnInfo> l) {
        // A null or empty list gives ""; otherwise every entry, the last one too, is followed by
        // ", \n".
        if (l == null || l.size() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for (ColumnInfo ci : l) {
            sb.append(ci.toString()).append(", \n");
        }
        return sb.toString();
    }
    
    /**
     * Get a unique name for this column that is name combined of expressions and function names.
     */
    public String getBaseFieldName(){
    	// Joined with ":" by string concatenation, so a null expression, type or function appears
    	// as the text "null" in the key.
    	return getExpression()+":"+getType()+":"+getAggregateFirstLevelFunction();
    }
    
    /**
     * Get Aggregate column information depending on if the aggregation is time-balance
     */
    public EffectiveAggregateColumnInfo getAggregateField(TreeNode rowNode, TreeNode columnNode, String dateFieldString, AxisName axis, IntSet baseTimeBalanceSet){
    	String exp;
    	String type;
    	if (isTimeBalance()){
		    // A time-balance measure needs a single date field, so a null date field string stops
		    // here before any tree root is changed.
		    if ((dateFieldString == null)){
		    	throw new JSException("The view can contain only one date field when a Measure has a Time Balance calculation that is not a default.");
		    }
			// The row root and the column root are both tagged with the same key and time-balance
			// set, so later lookups by getBaseFieldName() find the same entry on either axis.
			TreeNode rowRoot = rowNode.getRoot();
			rowRoot.setTimeBalance(getBaseFieldName());
			rowRoot.setTimeBalanceSet(baseTimeBalanceSet, getBaseFieldName());
			TreeNode columnRoot = columnNode.getRoot();
			columnRoot.setTimeBalance(getBaseFieldName());
			columnRoot.setTimeBalanceSet(baseTimeBalanceSet, getBaseFieldName());
			type = getTimeBalanceType();
			// The date-aware first-level expression is used if either the row node or the column
			// node reports it as applicable; otherwise the plain expression is kept.
			if (rowNode.isFirstLevelAggregateApplicable(dateFieldString) || columnNode.isFirstLevelAggregateApplicable(dateFieldString)){
				exp = getFirstLevelExpressionWithDate(dateFieldString);
			} else {
				exp = getExpression();
			}
    	} else {
    		exp = getExpression();
			type = getType();
    	}
		return new EffectiveAggregateColumnInfo(getBaseFieldName(), exp, type);
    }
    
    public boolean isTimeBalance(){
    	// True only when a first-level expression exists, contains "TimeBalance" and does not
    	// contain "TimeBalanceDefault"; a null expression gives false.
    	return ((getFirstLevelExpression() != null) && 
    		(getFirstLevelExpression().contains("TimeBalance")) && !(getFirstLevelExpression().contains("TimeBalanceDefault")));
    }
    
    private String getTimeBalanceType(){
    	String type = getType();
    	// Averaging whole numbers can give fractions, so TimeBalanceAverage over an integer type
    	// is reported as java.lang.Double; every other case keeps the declared type.
    	if (getAggregateFirstLevelFunction() != null && getAggregateFirstLevelFunction().equals("TimeBalanceAverage")
			&& TypeUtil.isIntegerType(getType())){
			type = "java.lang.Double";
    	}
    	return type;
    }

    /**
     * Get the aggregate field depending on whether it is time balance
     */
    public EffectiveAggregateColumnInfo getAggregateField(String dateFieldString, RandomAccessDataSet dataset){
    	String exp;
    	String type;
       	// Unlike isTimeBalance, this test looks for "TimeBalance" in the first-level function
       	// name, while the "TimeBalanceDefault" exclusion still checks the expression.
       	if ((getAggregateFirstLevelFunction() != null) 
			&& (getFirstLevelExpression() != null) 
			&& (getAggregateFirstLevelFunction().contains("TimeBalance")) 
			&& !(getFirstLevelExpression().contains("TimeBalanceDefault"))){     		
    		type = getTimeBalanceType();
			// Only here is a null date field string an error, and only the dataset tree's root
			// gets setTimeBalance, with no time-balance set.
			if(canCalculateTimeBalanceForDataSet(dataset)){
			    if ((dateFieldString == null)){
			    	throw new JSTimeBalanceException("The view can contain only one date field when a Measure has a Time Balance calculation that is not a default.");
			    }
				TreeNode node = dataset.getTreeNode();
				node.getRoot().setTimeBalance(getBaseFieldName());
				exp = getFirstLevelExpressionWithDate(dateFieldString);
			} else {
				//In this case we can not do proper time balance because the dataset does not take into the
				//first level aggregate function
				exp = getExpression();
				// TimeBalanceAverage keeps the type from getTimeBalanceType, so integer columns
				// stay Double; any other function falls back to the declared type.
				if (getAggregateFirstLevelFunction().equals("TimeBalanceAverage")){
				} else {
					type = getType();
				}
			}
    	}else {
			exp = getExpression();
			type = getType();
    	}
		return new EffectiveAggregateColumnInfo(getBaseFieldName(), exp, type);
    }

    
	/**
	 * Determines whether a time balance calculation can be done for the given dataset.
	 */
	private boolean canCalculateTimeBalanceForDataSet(DataSet dataSet) {
		// A RangeDataSet is always accepted. A GroupDataSet is accepted only when it has a level
		// definition that has no next level and an empty column list. Any other dataset is
		// refused.
		if (dataSet instanceof RangeDataSet) {
			return true;
		} else if (dataSet instanceof GroupDataSet) {
			LevelDefinition level = ((GroupDataSet) dataSet).getLevelDefinition();
			return (level != null) && (level.getNextLevel() == null) && (level.getColumnInfoList().isEmpty());
		} else {
			return false;
		}
	}


}
