/*
 * Subtracts the second argument from the first, and returns null if either one is null. getType
 * derives the result type from determineType: float-like types widen to Double, integer-like ones
 * widen to Long, and BigDecimal and BigInteger are kept. getMiniCalc then picks and caches the
 * matching arithmetic strategy, so the result class follows the reported type.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.introspect.TypeUtil;

public class SubtractFormulaImpl extends FormulaAdaptor {


    private MiniCalc miniCalc;

    // picks the subtraction strategy once, based on the result type
    private MiniCalc getMiniCalc() {
        // The branches follow getType, so the value returned always has the class getType reports:
        // BigDecimal, BigInteger, Double or Long.
        if (miniCalc == null) {
            if (getType().equals("java.math.BigDecimal")) {
                miniCalc = new MiniCalc() {
                    @Override
                    public Object calculate(Object[] elements) {

                        // Adds the negated second value: 5.25 and 2 give 3.25.
                        return getBigDecimal(elements[0]).add(getBigDecimal(elements[1]).negate());
                    }
                };
            } else if (getType().equals("java.math.BigInteger")) {
                miniCalc = new MiniCalc() {
                    @Override
                    public Object calculate(Object[] elements) {

                        return getBigInteger(elements[0]).add(getBigInteger(elements[1]).negate());
                    }
                };
            } else if (TypeUtil.isDecimalType(getType())) {
                miniCalc = new MiniCalc() {
                    @Override
                    public Object calculate(Object[] elements) {
                        return new Double(((Number) elements[0]).doubleValue() - ((Number) elements[1]).doubleValue());
                    }
                };
            } else {
                miniCalc = new MiniCalc() {
                    @Override
                    public Object calculate(Object[] elements) {
                        // Results beyond the long range wrap around, so Long.MAX_VALUE minus -1
                        // gives Long.MIN_VALUE.
                        return new Long(((Number) elements[0]).longValue() - ((Number) elements[1]).longValue());
                    }
                };
            }
        }
        return miniCalc;
    }

    @Override
    public String getType() {
        if (type == null) {
            String determinedType = determineType();
            if (determinedType.equals("java.math.BigDecimal")) {
                type = "java.math.BigDecimal";
            } else if (determinedType.equals("java.math.BigInteger")) {
                type = "java.math.BigInteger";
            } else if (TypeUtil.isDecimalType(determinedType)) {
                type = "java.lang.Double";
            } else {
                // Every non-decimal type that determineType reports widens to Long here; for
                // example, a determined type of Integer or Short becomes Long.
                type = "java.lang.Long";
            }

        }
        return type;
    }

    @Override
    public Object calculate(Object[] elements) {
        for (int i = 0; i < elements.length; i++) {
            Object element = elements[i];
            // A single null operand makes the whole difference null, and the strategy is not
            // consulted for that row.
            if (element == null) return null;
        }
        return getMiniCalc().calculate(elements);
    }

    @Override
    public String getCategorizerType() {
        return "Numeric";
    }

    @Override
    protected int getSupportedMask() {
        return BIT_TWO;
    }

    @Override
    protected String getInfixOperator() {
        return "-";
    }

    @Override
    public String getOperatorName() {
        return "subtract";
    }
}
