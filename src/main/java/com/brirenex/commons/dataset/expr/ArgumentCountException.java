/*
 * FieldException fixed to INCORRECT_ARG_COUNT, carrying no further detail.
 */
package com.brirenex.commons.dataset.expr;

public class ArgumentCountException extends FieldException
{
  public ArgumentCountException()
  {
    super(Type.INCORRECT_ARG_COUNT);
  }
}
