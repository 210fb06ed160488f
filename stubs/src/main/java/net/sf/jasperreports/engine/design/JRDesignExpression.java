package net.sf.jasperreports.engine.design;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRExpression;

/** Stand-in for the report engine's JRDesignExpression (the report engine is not part of this program): an expression
 * of a given text, only the members this code calls. */
public class JRDesignExpression implements JRExpression, Serializable {

	private static final long serialVersionUID = 1L;

	private final String text;

	public JRDesignExpression(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
