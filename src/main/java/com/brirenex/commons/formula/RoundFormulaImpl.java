/*
 * Rounds one numeric argument to a whole number, and returns null when any argument is null. The
 * rounding strategy is picked lazily on the first calculate call from the argument's type, then
 * cached. getType caches its result the same way, so both assume the argument list is set before
 * first use.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.introspect.TypeUtil;

import java.math.RoundingMode;

public class RoundFormulaImpl extends FormulaAdaptor {


    /**
     * Cached strategy, built once by getMiniCalc and kept for every later row.
     */
    private MiniCalc miniCalc;

    // picks the rounding strategy once, based on the argument type
    private MiniCalc getMiniCalc() {
        if (miniCalc == null) {
            String argType = getArgumentType(getArguments().get(0));
            if (argType.equals("java.math.BigDecimal")) {
                miniCalc = new MiniCalc() {
                    @Override
                    public Object calculate(Object[] elements) {

                        // HALF_UP sends ties away from zero: 2.5 gives 3 and -2.5 gives -3.
                        long roundedValue = getBigDecimal(elements[0]).setScale(0, RoundingMode.HALF_UP).longValue();
                        return new Long(roundedValue);
                    }
                };
            } else if (TypeUtil.isDecimalType(argType)) {
                miniCalc = new MiniCalc() {
                    @Override
                    public Object calculate(Object[] elements) {
                        double arg = ((Number) elements[0]).doubleValue();
                        // Math.round sends ties toward positive infinity: 2.5 gives 3 but -2.5
                        // gives -2.
                        return new Long(Math.round(arg));
                    }
                };
            } else {
                // integer values are already rounded
                miniCalc = new MiniCalc() {
                    @Override
                    public Object calculate(Object[] elements) {
                        return elements[0];
                    }
                };
            }
        }
        return miniCalc;
    }

    @Override
    public String getType() {
        // Both decimal branches report Long to match the Long values their strategies return;
        // integer inputs keep their own type because they pass through unchanged.
        if (type == null) {
            String argType = getArgumentType(getArguments().get(0));
            if (argType.equals("java.math.BigDecimal"))
                type = "java.lang.Long";
            else if (TypeUtil.isDecimalType(argType))
                type = "java.lang.Long";
            else
                type = argType;
        }
        return type;
    }

    @Override
    public Object calculate(Object[] elements) {
        for (int i = 0; i < elements.length; i++) {
            Object element = elements[i];
            if (element == null) return null;
        }
        return getMiniCalc().calculate(elements);
    }

    @Override
    public String getCategorizerType() {
        return "Numeric";
    }

    /**
     * Maps argument types to result types: BigDecimal to BigInteger, Float to Integer, Double or
     * Number to Long, and integer types unchanged; anything else is rejected.
     */
    @Override
    protected String determineType() {
        String argType = getArgumentType(getArguments().get(0));
        if (argType.equals("java.math.BigDecimal")) {
            return "java.math.BigInteger";
        } else if (argType.equals("java.lang.Float")) {
            return "java.lang.Integer";
        } else if (TypeUtil.isDecimalType(argType)) {
            return "java.lang.Long";
        } else if (TypeUtil.isIntegerType(argType)) {
            return argType;
        } else {
            throw new UnsupportedOperationException("argument " + getArguments().get(0) + " has unsupported type " + argType);
        }
    }

    @Override
    protected int getSupportedMask() {
        return BIT_ONE;
    }

    @Override
    public String getOperatorName() {
        return "round";
    }
}
