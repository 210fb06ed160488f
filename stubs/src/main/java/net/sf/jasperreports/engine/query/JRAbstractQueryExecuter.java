package net.sf.jasperreports.engine.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;

/** Stand-in for the report engine's JRAbstractQueryExecuter (the report engine is not part of this program): stores the
 * dataset and the fill parameters, unwraps parameter values and turns the query text into the
 * text to run: $P{name} becomes the subclass's replacement (and the name is collected),
 * $P!{name} is replaced by the parameter's value as text. Only the members this code calls. */
public abstract class JRAbstractQueryExecuter implements JRQueryExecuter {

	private static final Pattern PARAMETER = Pattern.compile("\\$P(!?)\\{([^}]+)\\}");

	protected final JasperReportsContext jasperReportsContext;
	protected final JRDataset dataset;
	private final Map parametersMap;
	private String queryString = "";
	private final List<String> collectedParameters = new ArrayList<String>();

	protected JRAbstractQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset, Map parametersMap) {
		this.jasperReportsContext = jasperReportsContext;
		this.dataset = dataset;
		this.parametersMap = parametersMap;
	}

	/** The text that stands in the query for a $P{name} reference. */
	protected abstract String getParameterReplacement(String parameterName);

	protected JRValueParameter getValueParameter(String parameterName) {
		return (JRValueParameter) parametersMap.get(parameterName);
	}

	/** The parameter's value, whether the map holds (possibly nested) value parameters or the bare value. */
	protected Object getParameterValue(String parameterName) {
		Object p = parametersMap.get(parameterName);
		while (p instanceof JRValueParameter) {
			p = ((JRValueParameter) p).getValue();
		}
		return p;
	}

	protected void parseQuery() {
		collectedParameters.clear();
		String text = (dataset.getQuery() == null) ? null : dataset.getQuery().getText();
		if (text == null) {
			queryString = "";
			return;
		}
		StringBuffer sb = new StringBuffer();
		Matcher m = PARAMETER.matcher(text);
		while (m.find()) {
			String name = m.group(2).trim();
			String replacement;
			if (m.group(1).isEmpty()) {
				collectedParameters.add(name);
				replacement = getParameterReplacement(name);
			} else {
				replacement = String.valueOf(getParameterValue(name));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		queryString = sb.toString();
	}

	protected String getQueryString() {
		return queryString;
	}

	/** Names of the $P{} parameters, in the order they appear in the query. */
	protected List<String> getCollectedParameterNames() {
		return collectedParameters;
	}
}
