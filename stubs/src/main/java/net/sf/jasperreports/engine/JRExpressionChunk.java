package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRExpressionChunk (the report engine is not part of this program): only the members this code uses. */
public interface JRExpressionChunk {

	byte TYPE_TEXT = 1;
	byte TYPE_PARAMETER = 2;
	byte TYPE_FIELD = 3;
	byte TYPE_VARIABLE = 4;
	byte TYPE_RESOURCE = 5;

	byte getType();

	String getText();
}
