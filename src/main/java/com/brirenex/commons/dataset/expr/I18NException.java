/*
 * Defines the two accessors an exception supplies: a message key and its arguments.
 */
package com.brirenex.commons.dataset.expr;

public interface I18NException
{
	public String getMessageKey();
	public Object[] getArgs(); 
}
