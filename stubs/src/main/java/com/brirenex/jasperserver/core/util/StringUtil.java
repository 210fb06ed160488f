package com.brirenex.jasperserver.core.util;

/**
 * Stand-in for the host server's StringUtil (the server is not part of this program): only the members this code calls.
 */
public class StringUtil {

    /**
     * Escapes text for a single-quoted Groovy string literal: backslash, quote and line breaks.
     */
    public static String escapeGroovy(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
