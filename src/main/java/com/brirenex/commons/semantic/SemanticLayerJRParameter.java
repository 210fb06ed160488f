/*
 * Builds a JasperReports report parameter that is marked for prompting and not system defined. Its
 * name, value class, nested type name and default value expression come from the constructor
 * arguments.
 */
package com.brirenex.commons.semantic;

import net.sf.jasperreports.engine.base.JRBaseExpression;
import net.sf.jasperreports.engine.base.JRBaseParameter;

public class SemanticLayerJRParameter extends JRBaseParameter {

    public static final String BEGIN_RANGE_SUFFIX = "_1";
    public static final String END_RANGE_SUFFIX = "_2";

    public SemanticLayerJRParameter(String name, String type, String nestedTypeName, JRBaseExpression expression) {
		super();
		this.name = name;
		valueClassName = type;
		defaultValueExpression = expression;
		isSystemDefined = false;
		isForPrompting = true;
        this.nestedTypeName = nestedTypeName;
	}
}
