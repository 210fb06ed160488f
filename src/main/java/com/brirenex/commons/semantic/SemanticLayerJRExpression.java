/*
 * A JasperReports expression built from a value class name and a prebuilt chunk array; getChunks
 * returns that same array.
 */
package com.brirenex.commons.semantic;

import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.base.JRBaseExpression;

public class SemanticLayerJRExpression extends JRBaseExpression {
	private JRExpressionChunk[] chunks;
	
	public SemanticLayerJRExpression(String type, JRExpressionChunk[] chunks) {
		super();
		valueClassName = type;
		this.chunks = chunks;
	}

	public JRExpressionChunk[] getChunks() {
		return chunks;
	}
}
