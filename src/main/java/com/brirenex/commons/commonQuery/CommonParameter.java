/*
 * Named query parameter described by a Java type name and a default value, both held as strings.
 */
package com.brirenex.commons.commonQuery;

public interface CommonParameter {
	public String getJavaType();
	public String getDefaultValue();
}
