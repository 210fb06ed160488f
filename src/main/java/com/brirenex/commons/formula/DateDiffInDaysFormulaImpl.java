/*
 * Date-difference formula named dateDiffInDays; arity, result type and calculate come from
 * DateDiffFormulaImpl.
 */
package com.brirenex.commons.formula;

public class DateDiffInDaysFormulaImpl extends DateDiffFormulaImpl {
	
    private String OPERATION_NAME = "dateDiffInDays";
    
    /** 
     * @see com.brirenex.commons.formula.Formula#getOperatorName()
     */
    public String getOperatorName() {
        return OPERATION_NAME;
    }
}
