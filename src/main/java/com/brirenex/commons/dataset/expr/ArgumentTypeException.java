/*
 * FieldException that records the Java type an argument actually had and the list of types that
 * would have been accepted; the caller chooses the exception type.
 */
package com.brirenex.commons.dataset.expr;

import java.util.List;

public class ArgumentTypeException extends FieldException
{
  private String incorrectJavaType;
  private List<String> validJavaTypes;

  public ArgumentTypeException(Type type, String incorrectJavaType,
		List<String> validJavaTypes)
  {
    super(type);
    this.incorrectJavaType = incorrectJavaType;
    this.validJavaTypes = validJavaTypes;
  }

  public String getIncorrectJavaType()
  {
    return incorrectJavaType;
  }

  public List<String> getValidJavaTypes()
  {
    return validJavaTypes;
  }
}
