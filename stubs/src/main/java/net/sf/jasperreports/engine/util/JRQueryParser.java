package net.sf.jasperreports.engine.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the report engine's JRQueryParser (the report engine is not part of this program):
 * splits query text into text, $P{name}, $P!{name} and $X{token, token, ...} chunks and hands each
 * to the handler in order. A clause whose content starts with '|' uses '|' between its tokens,
 * otherwise ','. */
public class JRQueryParser {

	private static final JRQueryParser INSTANCE = new JRQueryParser();
	private static final Pattern CHUNK = Pattern.compile("\\$(P!|P|X)\\{([^}]*)\\}");

	public static JRQueryParser instance() {
		return INSTANCE;
	}

	public void parse(String text, JRQueryChunkHandler handler) {
		if (text == null) {
			return;
		}
		Matcher m = CHUNK.matcher(text);
		int end = 0;
		while (m.find()) {
			if (m.start() > end) {
				handler.handleTextChunk(text.substring(end, m.start()));
			}
			String kind = m.group(1);
			String content = m.group(2);
			if ("P".equals(kind)) {
				handler.handleParameterChunk(content.trim());
			} else if ("P!".equals(kind)) {
				handler.handleParameterClauseChunk(content.trim());
			} else {
				char separator = ',';
				if (content.startsWith("|")) {
					separator = '|';
					content = content.substring(1);
				}
				String[] tokens = content.split(Pattern.quote(String.valueOf(separator)), -1);
				for (int i = 0; i < tokens.length; i++) {
					tokens[i] = tokens[i].trim();
				}
				handler.handleClauseChunk(tokens, separator);
			}
			end = m.end();
		}
		if (end < text.length()) {
			handler.handleTextChunk(text.substring(end));
		}
	}
}
