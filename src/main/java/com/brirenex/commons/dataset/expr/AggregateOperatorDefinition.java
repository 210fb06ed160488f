/*
 * Works out the Java result type of sum and average aggregates from their first argument's type,
 * unless a fixed Java type is configured.
 */
package com.brirenex.commons.dataset.expr;

import java.util.List;

public class AggregateOperatorDefinition extends OperatorDefinitionImpl {

    public static final String SUM = "sum";
    public static final String AVERAGE = "average";
    
    @Override
    public String getJavaReturnType(List<Expression> args) {
      
      // A configured Java type always wins over the derived one.
      if (getJavaType() != null)
        return getJavaType();
      
      // More than two arguments is rejected, and every argument is listed in the message. With one
      // or two, only the first argument's type is read.
      if(args.size() > 2) {
          
          StringBuilder sb = new StringBuilder();
          for(Object o : args) {
            sb.append(o.toString() + ", ");
          }
          
          throw new java.lang.IllegalArgumentException("AggregateOperatorDefinition found: " + args.size() 
              + " args but assuming no more than 2 args, args are " + sb.toString());
      }
      
      String argType = args.get(0).getJavaType();
      // Average: big types give BIG_DECIMAL, Float stays FLOAT, and anything else, such as
      // Integer, gives DOUBLE.
      if (getName().equalsIgnoreCase(AVERAGE)) {
          
           if (isBigType(argType))
              return BIG_DECIMAL;
           if (argType.equals(Float.class.getName()))
              return FLOAT;
           else 
              return DOUBLE;
        }
      else if (getName().equalsIgnoreCase(SUM)) {
          // small integer types are summed as Long, since a sum can grow
          // beyond the range of the argument type
          if (argType.equals(BYTE) || argType.equals(SHORT) || argType.equals(INTEGER))
            return LONG;
          else
            return getObjectTypeMapper().getNextBiggestType(argType);
      }
      
      // Names other than sum and average get the base definition's type.
      return super.getJavaReturnType(args);
    }
}
