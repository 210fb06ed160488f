package net.sf.jasperreports.engine.util;

/** Stand-in for the report engine's JRQueryChunkHandler (the report engine is not part of this program): the callbacks JRQueryParser makes. */
public interface JRQueryChunkHandler {

	void handleTextChunk(String text);

	void handleParameterChunk(String text);

	void handleParameterClauseChunk(String text);

	void handleClauseChunk(String[] tokens, char tokenSeparator);
}
