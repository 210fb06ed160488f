/*
 * FieldException of type INCORRECT_ARG_VALUE, carrying the set of values the argument may take,
 * stored as given.
 */
package com.brirenex.commons.dataset.expr;

import java.util.Set;

public class ArgumentValueException extends FieldException
{
  private Set<Object> validValues;

  public ArgumentValueException(Set<Object> values)
  {
    super(Type.INCORRECT_ARG_VALUE);
    validValues = values;
  }

  public Set<Object> getValidValues()
  {
    return validValues;
  }
}
