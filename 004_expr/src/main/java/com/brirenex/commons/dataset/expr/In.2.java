package com.brirenex.commons.dataset.expr;

import java.util.Collections;
import java.util.Set;

/**
 * Binary membership test whose result is always BOOLEAN.
 */
public class In extends AbstractOperator {
  public static final String IN="in";
    
  public In() {
	  super();
	  setName(IN);
  }
  
  public boolean isAnyAry() {
    return false;
  }
  
  public boolean isBinary() {
    return true;
  }
  
  public boolean isUnary() {
    return false;
  }
  
  public ExpressionType getExpressionType() {
    return ExpressionType.IN;
  }
  
  public ObjectType getObjectType() {
    return ObjectType.BOOLEAN;
  }
  
  public static Set getValidNames() {
    return Collections.singleton(IN);
  }
  
  public boolean isValidName(String name) {
	  return IN.equals(name);
  }       
  
  public String toBaseString() {
	  // Renders only operands 0 and 1 as "a in b". Any further operands are ignored.
	  return getOperand(0)+" in "+getOperand(1);
  }
  
  public String toBaseTranslatedString() {
	  return getOperand(0).toTranslatedString()+" in "+getOperand(1).toTranslatedString();
  }

  
}
