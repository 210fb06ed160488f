/*
 * Multiplies its arguments row by row, with the arithmetic chosen by the result type. getType
 * derives that type from the argument types through determineType and caches it in the inherited
 * type field. getMiniCalc then picks one of four multiplication routines and caches it too, so the
 * arguments must all be added before the first call to either method. calculate returns null as
 * soon as any row value is null, and otherwise hands the values to the cached routine.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.introspect.TypeUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

public class MultiplyFormulaImpl extends FormulaAdaptor {

    public MultiplyFormulaImpl() {}

    private MiniCalc miniCalc;
    
    /**
     * The routine is built once from the cached type, so argument changes made later do not switch
     * it.
     */
    private MiniCalc getMiniCalc() {
    	if (miniCalc == null) {
    		if (getType().equals("java.math.BigDecimal")) {
			miniCalc = new MiniCalc() { public Object calculate(Object[] args) {
				// Starting from one makes the result the product of every argument, for example 2
				// and 3.5 give 1 × 2 × 3.5 = 7.0.
				BigDecimal prod = new BigDecimal(1);
				   for (int i=0; i<args.length; i++)
				       prod = prod.multiply(getBigDecimal(args[i]));
				   return prod;
				}};
    		} else if (getType().equals("java.math.BigInteger")) {
    			miniCalc = new MiniCalc() { public Object calculate(Object[] args) {
    				BigInteger prod = BigInteger.valueOf(1);
    				   for (int i=0; i<args.length; i++)
    				       prod = prod.multiply(getBigInteger(args[i]));
    				   return prod;
    				}};
        		} else if (TypeUtil.isDecimalType(getType())) {
        			miniCalc = new MiniCalc() { public Object calculate(Object[] args) {
        				// The double and long routines start from args[0], so they need at least
        				// one value.
        				double sum = ((Number)args[0]).doubleValue();
        				   for (int i=1; i<args.length; i++)
        				       sum = sum * ((Number)args[i]).doubleValue();
        				   return new Double(sum);
        				}};
    		} else {
    			miniCalc = new MiniCalc() { public Object calculate(Object[] args) {
    				long sum = ((Number)args[0]).longValue();
    				   for (int i=1; i<args.length; i++)
    				       sum = sum * ((Number)args[i]).longValue();
    				   return new Long(sum);
    				}};
    		}
    	}
    	return miniCalc;
    }
    

	// result type is derived from the argument types and cached
	public String getType() {
		if (type == null) {
			String determinedType = determineType();
		    // BigDecimal and BigInteger stay as they are, any other decimal type becomes Double,
		    // and everything else becomes Long.
		    if (determinedType.equals("java.math.BigDecimal"))
		    	type = "java.math.BigDecimal";
		    else if (determinedType.equals("java.math.BigInteger"))
		    	type = "java.math.BigInteger";
		    else if (TypeUtil.isDecimalType(determinedType))
		    	type = "java.lang.Double";
		    else
		    	type = "java.lang.Long";
		}
	    return type;
	}
    
    public Object calculate(Object[] args) {
       for (int i=0; i<args.length; i++)
         if (args[i] == null) return null;
       return getMiniCalc().calculate(args);
    }

	public String getCategorizerType() { return "Numeric"; }
   
	/**
	 * One argument is not accepted, only two or more.
	 */
	protected int getSupportedMask() { return BIT_TWO | BIT_MANY; }
    
    protected String getInfixOperator() { return "*"; }
    
    public String getOperatorName() {
    	return "multiply";
    }

}
