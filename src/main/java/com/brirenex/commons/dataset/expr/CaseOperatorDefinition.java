/*
 * Types and validates case operators in two layouts, each ending with an else argument. The
 * conditional layout is condition, result pairs. The other layout is a subject followed by match,
 * result pairs. The return type merges the types of the result arguments, and validate checks the
 * argument count, Boolean conditions, match compatibility with the subject and result
 * compatibility, throwing a FieldException with 1-based argument positions.
 */
package com.brirenex.commons.dataset.expr;

import java.util.List;

import com.brirenex.commons.dataset.expr.FieldException.Type;

public class CaseOperatorDefinition extends OperatorDefinitionImpl
{
  /**
   * Both getJavaReturnType and validate read this flag, so set it before either is used.
   */
  private boolean conditional = false;

  @Override
  public String getJavaReturnType(List<Expression> args)
  {
    // the return type is the least common supercedent of the analysis of all
    // the returning results args. This is incorrect until we get the actual
    // state of the data, so we choose the least at this point.
    if (args.size() < 2)
      return super.getJavaReturnType(args);
    String type = null;
    int firstResultArg;
    // Results sit at odd positions when conditional (1, 3, 5 …) and at even positions from 2
    // otherwise, because position 0 is the subject.
    if (conditional)
      firstResultArg = 1;
    else
      firstResultArg = 2;
    for (int n = firstResultArg; n < args.size(); n+=2)
    {
      if (type == null)
        type = args.get(n).getJavaType();
      else
        type = TypeUtil.getCompatibleTypeOrDefault(type, args.get(n).getJavaType(), type);
    }
    // also check the else arg
    return TypeUtil.getCompatibleTypeOrDefault(type, args.get(args.size()-1).getJavaType(), type);
  }

  @Override
  public void validate(ExpressionEvaluator eval, Operator op) throws FieldException
  {
     List<Expression> args = op.getOperands();
     if (args.size() < 2)
       throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT_MINIMUM, op.getName(), 2);
     int prevArg = 0;
     String firstArgType = args.get(0).getJavaType();
     // Exact string comparison; the condition at position 1 must be java.lang.Boolean.
     if (conditional && !firstArgType.equals("java.lang.Boolean"))
       throw new FieldException(Type.INCORRECT_ARG_TYPE, op.getName(), firstArgType, 1, "java.lang.Boolean");
     String returnType = null;
     for (int n = 1; n < args.size(); n++)
     {
       Expression arg = args.get(n);
       // In the conditional layout, even positions other than the last one are conditions.
       if (conditional && n % 2 == 0 && n != args.size()-1)
       {
         if (!arg.getJavaType().equals("java.lang.Boolean"))
           throw new FieldException(Type.INCORRECT_ARG_TYPE, op.getName(), arg.getJavaType(), n+1, "java.lang.Boolean");
       }
       else if (!conditional && n % 2 == 1 && n != args.size()-1)
       {
         try
         {
           TypeUtil.getCompatibleType(firstArgType, arg.getJavaType());
         }
         catch (IllegalArgumentException ex)
         {
           throw new FieldException(Type.INCOMPATIBLE_ARG_TYPES, op.getName(), 1, n+1);
         }
       }
       else
       {
         // Results and the final else are merged in order; prevArg holds the last merged position
         // for the error message.
         if (returnType == null)
           returnType = args.get(n).getJavaType();
         else
         {
           try
           {
             returnType = TypeUtil.getCompatibleType(returnType, arg.getJavaType());
           }
           catch (IllegalArgumentException ex)
           {
             // Example: [x, 1, "a", 2, 5] merges the result at position 3 with the else at
             // position 5; if TypeUtil rejects that pair, positions 3 and 5 are reported.
             throw new FieldException(Type.INCOMPATIBLE_ARG_TYPES, op.getName(), prevArg + 1, n+1);
           }
         }
         prevArg = n;
       }
     }
  }

  public boolean isConditional() { return conditional; }
  public void setConditional(boolean conditional) { this.conditional = conditional; }

}
