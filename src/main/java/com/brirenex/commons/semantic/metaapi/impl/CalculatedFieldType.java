/*
 * Maps each supported fully qualified Java type name to its simple name, the text after the last
 * dot, such as java.lang.Integer to Integer, and a name without a dot maps to itself because
 * lastIndexOf returns -1.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalculatedFieldType {
	
	private Map<String, String> javaTypeToCalcFieldType = new HashMap<String, String>();
	
	public CalculatedFieldType(List<String> supportedJavaTypes) {
		for (String javaType : supportedJavaTypes) {
			String calcFieldType = javaType.substring(javaType.lastIndexOf(".") + 1, javaType.length());
			javaTypeToCalcFieldType.put(javaType, calcFieldType);
		}		
	}

	public Map<String, String> getJavaTypeToCalcFieldType() {
		return javaTypeToCalcFieldType;
	}	
}
