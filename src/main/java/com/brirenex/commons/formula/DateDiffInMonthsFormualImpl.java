/*
 * Date-difference formula named dateDiffInMonths; arity, result type and calculate come from
 * DateDiffFormulaImpl.
 */
package com.brirenex.commons.formula;

public class DateDiffInMonthsFormualImpl extends DateDiffFormulaImpl {
	
    private String OPERATION_NAME = "dateDiffInMonths";
    
    /** 
     * @see com.brirenex.commons.formula.Formula#getOperatorName()
     */
    public String getOperatorName() {
        return OPERATION_NAME;
    }
}
