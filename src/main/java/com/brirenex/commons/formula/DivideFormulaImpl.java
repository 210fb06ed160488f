/*
 * Divides the first of exactly two arguments by the second. getType settles the result type once,
 * and getMiniCalc builds and caches a strategy for it. calculate returns null if either argument
 * is null, then delegates to that strategy. Every strategy returns zero when the numerator or the
 * denominator is zero instead of dividing, so a zero divisor yields 0 rather than an exception or
 * infinity.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.introspect.TypeUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

public class DivideFormulaImpl extends FormulaAdaptor {
  private FormulaAdaptor.MiniCalc miniCalc;
  
  /**
   * Branch is picked from getType on first call and the strategy is reused afterwards.
   */
  private FormulaAdaptor.MiniCalc getMiniCalc() {
    if (miniCalc == null) {
      if (getType().equals("java.math.BigDecimal")) {
        miniCalc = new FormulaAdaptor.MiniCalc() {
          /**
           * @see com.brirenex.commons.formula.FormulaAdaptor.MiniCalc#calculate(java.lang.Object[])
           */
          public Object calculate(Object[] args) {
            // The numerator is checked first, so a zero numerator skips converting the
            // denominator; 0/5 and 5/0 both give 0.
            BigDecimal a1 = getBigDecimal(args[0]);
            // prevent divide by zero. If the numerator is zero the answer is zero
            if (a1.signum() == 0) {
              return BigDecimal.ZERO;
            }
            BigDecimal a2 = getBigDecimal(args[1]);
            // if the denominator is zero the answer is zero
            if (a2.signum() == 0) {
              return BigDecimal.ZERO;
            }
            // DECIMAL64 rounds to 16 significant digits with half-even rounding, which keeps
            // non-terminating quotients from throwing; 1/3 gives 0.3333333333333333.
            return a1.divide(a2, MathContext.DECIMAL64);
          }
        };
      } else if (getType().equals("java.math.BigInteger")) {
        miniCalc = new FormulaAdaptor.MiniCalc() {
          /**
           * @see com.brirenex.commons.formula.FormulaAdaptor.MiniCalc#calculate(java.lang.Object[])
           */
          public Object calculate(Object[] args) {
            BigInteger a1 = getBigInteger(args[0]);
            if (BigInteger.ZERO.equals(a1)) {
              return BigInteger.ZERO;
            }
            BigInteger a2 = getBigInteger(args[1]);
            if (BigInteger.ZERO.equals(a2)) {
              return BigInteger.ZERO;
            }
            // BigInteger division truncates toward zero, so 7/2 gives 3.
            return a1.divide(a2);
          }
        };
      } else if (TypeUtil.isDecimalType(getType())) {
        miniCalc = new FormulaAdaptor.MiniCalc() {
          /**
           * @see com.brirenex.commons.formula.FormulaAdaptor.MiniCalc#calculate(java.lang.Object[])
           */
          public Object calculate(Object[] args) {
            double a1 = ((Number) args[0]).doubleValue();
            // Comparing with 0.0 also matches -0.0, so both signed zeros return 0.
            if (0.0 == a1) {
              return new Double(0);
            }
            double a2 = ((Number) args[1]).doubleValue();
            if (0.0 == a2) {
              return new Double(0);
            }
            return new Double(a1 / a2);
          }
        };
      } else {
        miniCalc = new FormulaAdaptor.MiniCalc() {
          /**
           * @see com.brirenex.commons.formula.FormulaAdaptor.MiniCalc#calculate(java.lang.Object[])
           */
          public Object calculate(Object[] args) {
            long a1 = ((Number) args[0]).longValue();
            if (0L == a1) {
              return new Long(0L);
            }
            long a2 = ((Number) args[1]).longValue();
            if (0L == a2) {
              return new Long(0L);
            }
            // Long division truncates toward zero, so -7/2 gives -3.
            return new Long(a1 / a2);
          }
        };
        
      }
    }
    return miniCalc;
  }
  
  /**
   * @see com.brirenex.commons.formula.Formula#getType()
   */
  public String getType() {
    // Both big types map to BigDecimal and everything else to Double, so integer inputs get a
    // fractional quotient; 7 and 2 give 3.5.
    if (type == null) {
      String determinedType = determineType();
      if (determinedType.equals("java.math.BigDecimal") || determinedType.equals("java.math.BigInteger")) {
        type = "java.math.BigDecimal";
      } else {
        type = "java.lang.Double";
      }
    }
    return type;
  }

  /**
   * @see com.brirenex.commons.formula.Formula#calculate(java.lang.Object[])
   */
  public Object calculate(Object[] args) {
    // A null in either position makes the result null.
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
    // Two-argument form only; the strategies read args[0] and args[1] and ignore anything beyond.
    return BIT_TWO;
  }

  /**
   * @see com.brirenex.commons.formula.FormulaAdaptor#getInfixOperator()
   */
  protected String getInfixOperator() {
    return "/";
  }

  /**
   * @see com.brirenex.commons.formula.Formula#getOperatorName()
   */
  public String getOperatorName() {
    return "divide";
  }
}
