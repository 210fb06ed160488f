/*
 * Date-difference formula named dateDiffInQuarters; arity, result type and calculate come from
 * DateDiffFormulaImpl.
 */
package com.brirenex.commons.formula;

public class DateDiffInQuartersFormulaImpl extends DateDiffFormulaImpl {
	
    private String OPERATION_NAME = "dateDiffInQuarters";
    
    /** 
     * @see com.brirenex.commons.formula.Formula#getOperatorName()
     */
    public String getOperatorName() {
        return OPERATION_NAME;
    }
}
