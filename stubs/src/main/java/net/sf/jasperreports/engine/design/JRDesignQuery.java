package net.sf.jasperreports.engine.design;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRQuery;

/** Stand-in for the report engine's JRDesignQuery (the report engine is not part of this program): only the members this code calls. */
public class JRDesignQuery implements JRQuery, Serializable {

	private static final long serialVersionUID = 1L;

	private String text;
	private String language = "sql";

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
