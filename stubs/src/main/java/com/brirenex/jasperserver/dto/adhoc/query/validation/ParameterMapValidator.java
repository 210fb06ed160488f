package com.brirenex.jasperserver.dto.adhoc.query.validation;

import java.util.regex.Pattern;

/** Stand-in for the host server's ParameterMapValidator (the server is not part of this program): only the members this code calls. */
public class ParameterMapValidator {
    /** One character that may not start a parameter name. */
    public static final Pattern NOT_A_TO_Z_OR_UNDERSCORE_PATTERN = Pattern.compile("[^A-Za-z_]");
    /** One character that may not appear in a parameter name. */
    public static final Pattern NOT_W_PATTERN = Pattern.compile("\\W");
}
