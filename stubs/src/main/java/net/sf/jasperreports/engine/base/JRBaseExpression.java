package net.sf.jasperreports.engine.base;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionChunk;

/** Stand-in for the report engine's JRBaseExpression (the report engine is not part of this program): only the members this code uses. */
public class JRBaseExpression implements JRExpression, Serializable {

	private static final long serialVersionUID = 1L;

	protected String valueClassName;
	protected JRExpressionChunk[] chunks;

	protected JRBaseExpression() {
	}

	public String getValueClassName() {
		return valueClassName;
	}

	public JRExpressionChunk[] getChunks() {
		return chunks;
	}

	/** The chunks' texts in order (this code makes text chunks only). */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		if (getChunks() != null) {
			for (JRExpressionChunk chunk : getChunks()) {
				sb.append(chunk.getText());
			}
		}
		return sb.toString();
	}
}
