/*
 * Adds two or more arguments. getType settles the result type once from determineType: BigDecimal
 * and BigInteger are kept, other decimal types become Double, and everything else becomes Long.
 * getMiniCalc then builds and caches a summing strategy for that type, and calculate returns null
 * if any argument is null before handing the array to it. Because the strategy is cached on first
 * use, the type must be settled before the first calculation.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.introspect.TypeUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The "add" builtin formula, which adds two or more arguments together
 * 
 */
public class AddFormulaImpl extends FormulaAdaptor {
  private FormulaAdaptor.MiniCalc miniCalc;
  
  /**
   * Built once from getType and reused; a later change to the type does not rebuild it.
   */
  private FormulaAdaptor.MiniCalc getMiniCalc() {
    if (miniCalc == null) {
      if (getType().equals("java.math.BigDecimal")) {
        miniCalc = new FormulaAdaptor.MiniCalc() {
          /**
           * @see com.brirenex.commons.formula.FormulaAdaptor.MiniCalc#calculate(java.lang.Object[])
           */
          public Object calculate(Object[] args) {
            // Starting from zero lets every argument, including the first, go through
            // getBigDecimal.
            BigDecimal sum = new BigDecimal(0);
            for (int i = 0; i < args.length; i++) {
              sum = sum.add(getBigDecimal(args[i]));
            }
            return sum;
          }
        };
      } else if (getType().equals("java.math.BigInteger")) {
        miniCalc = new FormulaAdaptor.MiniCalc() {
          /**
           * @see com.brirenex.commons.formula.FormulaAdaptor.MiniCalc#calculate(java.lang.Object[])
           */
          public Object calculate(Object[] args) {
            BigInteger sum = BigInteger.valueOf(0);
            for (int i = 0; i < args.length; i++) {
              sum = sum.add(getBigInteger(args[i]));
            }
            return sum;
          }
        };
      } else if (TypeUtil.isDecimalType(getType())) {
        miniCalc = new FormulaAdaptor.MiniCalc() {
          /**
           * @see com.brirenex.commons.formula.FormulaAdaptor.MiniCalc#calculate(java.lang.Object[])
           */
          public Object calculate(Object[] args) {
            // Seeds with the first argument, so the array must not be empty; 1 and 2.5 give 3.5.
            double sum = ((Number) args[0]).doubleValue();
            for (int i = 1; i < args.length; i++) {
              sum += ((Number) args[i]).doubleValue();
            }
            return new Double(sum);
          }
        };
      } else {
        miniCalc = new FormulaAdaptor.MiniCalc() {
          /**
           * @see com.brirenex.commons.formula.FormulaAdaptor.MiniCalc#calculate(java.lang.Object[])
           */
          public Object calculate(Object[] args) {
            // Each argument is cut to a long, and long addition wraps silently on overflow.
            long sum = ((Number) args[0]).longValue();
            for (int i = 1; i < args.length; i++) {
              sum += ((Number) args[i]).longValue();
            }
            return new Long(sum);
          }
        };
        
      }
    }
    return miniCalc;
  }
  
  /**
   * The type of this add is the most generic of the incoming arguments' types, or 
   * Long if no decimal types were found.
   * 
   * @see com.brirenex.commons.formula.Formula#getType()
   */
  public String getType() {
    // Cached in type, so determineType runs only once; for example a determined type of
    // java.math.BigInteger stays BigInteger.
    if (type == null) {
      String determinedType = determineType();
      if (determinedType.equals("java.math.BigDecimal")) {
        type = "java.math.BigDecimal";
      } else if (determinedType.equals("java.math.BigInteger")) {
        type = "java.math.BigInteger";
      } else if (TypeUtil.isDecimalType(determinedType)) {
        type = "java.lang.Double";
      } else {
        type = "java.lang.Long";
      }
    }
    return type;
  }

  /**
   * @see com.brirenex.commons.formula.Formula#calculate(java.lang.Object[])
   */
  public Object calculate(Object[] args) {
    // Any null argument makes the whole sum null rather than treating it as zero.
    for (int i = 0; i < args.length; i++) {
      if (args[i] == null) {
        return null;
      }
    }
    return getMiniCalc().calculate(args);
  }

  /**
   * @see com.brirenex.commons.datarator.CalculatedColumn#getCategorizerType()
   */
  public String getCategorizerType() {
    return "Numeric";
  }
  
  /**
   * @see com.brirenex.commons.formula.FormulaAdaptor#getSupportedMask()
   */
  protected int getSupportedMask() {
    // Accepts the two-argument and many-argument forms.
    return BIT_TWO | BIT_MANY;
  }

  /**
   * @see com.brirenex.commons.formula.FormulaAdaptor#getInfixOperator()
   */
  protected String getInfixOperator() {
    return "+";
  }

  /** 
   * @see com.brirenex.commons.formula.FormulaAdaptor#getOperatorName()
   */
  public String getOperatorName() {
    return "add";
  }
}
