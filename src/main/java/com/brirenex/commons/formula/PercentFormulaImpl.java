/*
 * Gives each row's value of a single field as a percentage of that column's total. evaluate first
 * adds up the column's non-null values into sum, then calls the inherited per-row evaluate, whose
 * calculate calls divide by that sum. For example, values 1 and 3 give a total of 4, so the rows
 * become 25.0 and 75.0.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.introspect.TypeUtil;

public class PercentFormulaImpl extends FormulaAdaptor {

    public PercentFormulaImpl() {}

	public String getType() {
        return "java.lang.Double";
    }
    
    private MiniCalc miniCalc;
    private double sum;
    
    private MiniCalc getMiniCalc() {
    	if (miniCalc == null) {
			miniCalc = new MiniCalc() { public Object calculate(Object[] args) {
				Number arg = (Number)args[0];
				// With a total of zero, the double division gives infinity or NaN instead of
				// throwing.
				return new Double(arg.doubleValue()/sum*100);
			}};
    	}
    	return miniCalc;
    }
    
    public Object calculate(Object[] args) {
       for (int i=0; i<args.length; i++)
         if (args[i] == null) return null;
       return getMiniCalc().calculate(args);
    }
    
    public DataColumn evaluate(WorkingDataSet ds) throws DataSetException {
		// compute summary total
    	Field field = (Field)getArguments().get(0);
		DataColumn col = ds.getColumn(field.getName());
		sum = 0;
		for (int i=0; i < ds.getFullRowCount(); i++) {
			Number val = (Number)col.get(i);
			if(val != null)
				sum += val.doubleValue();
		}
		
		return super.evaluate(ds);

    }

	public String getCategorizerType() { return "Numeric"; }
    
    protected String determineType() {
   	    // Any numeric argument type is reported as Float, and other types throw.
   	    String argType = getArgumentType(getArguments().get(0));
   	    if (TypeUtil.isNumeric(argType))
   	       return "java.lang.Float";
   	    throw new UnsupportedOperationException("argument "+getArguments().get(0)+" has unsupported type "+argType);
    }
    
    protected int getSupportedMask() { return BIT_ONE; }
    
    public String getOperatorName() { return "percent"; }
}
