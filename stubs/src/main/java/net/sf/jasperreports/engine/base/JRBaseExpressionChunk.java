package net.sf.jasperreports.engine.base;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRExpressionChunk;

/** Stand-in for the report engine's JRBaseExpressionChunk (the report engine is not part of this program): only the members this code uses. */
public class JRBaseExpressionChunk implements JRExpressionChunk, Serializable {

	private static final long serialVersionUID = 1L;

	protected byte type = TYPE_TEXT;
	protected String text;

	protected JRBaseExpressionChunk() {
	}

	public byte getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
