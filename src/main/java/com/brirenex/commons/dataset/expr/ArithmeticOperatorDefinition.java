/*
 * Folds the argument Java types left to right into one compatible type for arithmetic. Divide and
 * percentRatio end as DOUBLE, or as BIG_DECIMAL when a big type is involved. Other operations
 * widen the folded type to the mapper's next biggest type.
 */
package com.brirenex.commons.dataset.expr;

import java.util.List;

public class ArithmeticOperatorDefinition extends OperatorDefinitionImpl {
    
  @Override
  public String getJavaReturnType(List<Expression> args) {
      String compatibleType = null;
      for(Expression arg: args) {
          if (compatibleType == null) {
              // first iteration (i.e. performed only once)
              
              compatibleType = arg.getJavaType();
          }
          else {
              // For division each step resets to DOUBLE or BIG_DECIMAL, and the check at the end
              // reapplies this, so Integer / Integer gives DOUBLE.
              if(isDivideOperation()) {
                  boolean containsBigType = isBigType(compatibleType) || isBigType(arg.getJavaType());
                  compatibleType = getDivideCompatibleType(containsBigType);
              } else if(TypeUtil.isDecimalType(arg.getJavaType()) && TypeUtil.isIntegerType(compatibleType)) {
                  if (isBigType(compatibleType) || compatibleType.equals(LONG)) {
                      compatibleType = BIG_DECIMAL;
                  } else {
                      compatibleType = arg.getJavaType();
                  }
              } else if(TypeUtil.isDecimalType(compatibleType) && TypeUtil.isIntegerType(arg.getJavaType())) {
                  if (isBigType(arg.getJavaType()) || arg.getJavaType().equals(LONG)) {
                      compatibleType = BIG_DECIMAL;
                  }
              } else {
                  compatibleType = TypeUtil.getCompatibleType(compatibleType, arg.getJavaType());
              }
          }
      }
      
      if(isDivideOperation()) {
          return getDivideCompatibleType(isBigType(compatibleType));
      }
      
      return getObjectTypeMapper().getNextBiggestType(compatibleType);
    }

    private String getDivideCompatibleType(boolean isBigType) {
        if(isBigType) {
            return BIG_DECIMAL;
        } else {
            return DOUBLE;
        }
    }

    /**
     * Exact string match, the same values as ArithmeticOperator.DIVIDE and PERCENT_FIELD_RATIO.
     */
    private boolean isDivideOperation() {
        return getName().equals("divide") || getName().equals("percentRatio");
    }
}
