package net.sf.jasperreports.engine.base;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRQuery;

/** Stand-in for the report engine's JRBaseQuery (the report engine is not part of this program): a read-only query copy. */
public class JRBaseQuery implements JRQuery, Serializable {

	private static final long serialVersionUID = 1L;

	protected String text;
	protected String language;

	protected JRBaseQuery(JRQuery query, JRBaseObjectFactory factory) {
		text = query.getText();
		language = query.getLanguage();
	}

	public String getText() {
		return text;
	}

	public String getLanguage() {
		return language;
	}
}
