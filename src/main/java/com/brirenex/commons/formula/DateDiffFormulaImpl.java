/*
 * Shared base for date-difference formulas: each accepts exactly two arguments, reports a
 * BigDecimal result type and a Numeric categorizer, and leaves only the operator name to
 * subclasses. Its calculate throws UnsupportedOperationException on every call.
 */
package com.brirenex.commons.formula;

public abstract class DateDiffFormulaImpl extends FormulaAdaptor {
	
	private String DEC_TYPE="java.math.BigDecimal";
	 /**
   * @see com.brirenex.commons.formula.Formula#getOperatorName()
   */
  public abstract String getOperatorName();

  /**
   * @see com.brirenex.commons.formula.Formula#calculate(java.lang.Object[])
   */
  public Object calculate(Object[] obj) {
    throw new UnsupportedOperationException("should not be called");
  }
  
  protected int getSupportedMask(){
      return BIT_TWO;
  }

  /**
   * @see com.brirenex.commons.datarator.CalculatedColumn#getCategorizerType()
   */
  public String getCategorizerType() {
    return "Numeric";
  }
  
  /**
   * @see com.brirenex.commons.formula.Formula#getType()
   */
  public String getType() {
    return DEC_TYPE;
  }

}
