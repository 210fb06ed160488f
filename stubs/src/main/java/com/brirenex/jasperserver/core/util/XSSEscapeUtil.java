package com.brirenex.jasperserver.core.util;

import org.apache.commons.lang3.StringEscapeUtils;

/** Stand-in for the host server's XSSEscapeUtil (the server is not part of this program): only the members this code calls. */
public class XSSEscapeUtil {
    /** The text with HTML special characters escaped; null stays null. */
    public static String cleanXSS(String text) {
        return text == null ? null : StringEscapeUtils.escapeHtml4(text);
    }
}
