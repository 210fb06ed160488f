package net.sf.jasperreports.engine.xml;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRReport;

/** Stand-in for the report engine's JRXmlWriter (the report engine is not part of this program):
 * writes a report's name, resource bundle, properties, parameters (with their default value
 * expressions), query and fields as JRXML. */
public class JRXmlWriter {

	/**
	 * Only these parts are written; the engine's writer also writes page settings, variables,
	 * styles, bands and the namespace declarations on the root element.
	 */
	public static String writeReport(JRReport report, String encoding) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n");
		sb.append("<jasperReport name=\"").append(escape(report.getName())).append('"');
		if (report.getResourceBundle() != null) {
			sb.append(" resourceBundle=\"").append(escape(report.getResourceBundle())).append('"');
		}
		sb.append(">\n");
		properties(sb, "\t", report.getPropertiesMap());
		for (JRParameter p : report.getParameters()) {
			sb.append("\t<parameter name=\"").append(escape(p.getName())).append("\" class=\"")
					.append(escape(p.getValueClassName())).append('"');
			if (p.getDefaultValueExpression() == null) {
				sb.append("/>\n");
			} else {
				sb.append(">\n\t\t<defaultValueExpression>").append(cdata(p.getDefaultValueExpression().getText()))
						.append("</defaultValueExpression>\n\t</parameter>\n");
			}
		}
		if (report.getQuery() != null) {
			sb.append("\t<queryString language=\"").append(escape(report.getQuery().getLanguage())).append("\">")
					.append(cdata(report.getQuery().getText())).append("</queryString>\n");
		}
		for (JRField f : report.getFields()) {
			sb.append("\t<field name=\"").append(escape(f.getName())).append("\" class=\"")
					.append(escape(f.getValueClassName())).append("\">\n");
			properties(sb, "\t\t", f.getPropertiesMap());
			if (f.getDescription() != null) {
				sb.append("\t\t<fieldDescription>").append(escape(f.getDescription())).append("</fieldDescription>\n");
			}
			sb.append("\t</field>\n");
		}
		sb.append("</jasperReport>\n");
		return sb.toString();
	}

	private static void properties(StringBuilder sb, String indent, JRPropertiesMap props) {
		if (props == null) {
			return;
		}
		for (String name : props.getPropertyNames()) {
			sb.append(indent).append("<property name=\"").append(escape(name)).append("\" value=\"")
					.append(escape(props.getProperty(name))).append("\"/>\n");
		}
	}

	private static String cdata(String s) {
		return "<![CDATA[" + (s == null ? "" : s.replace("]]>", "]]]]><![CDATA[>")) + "]]>";
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
