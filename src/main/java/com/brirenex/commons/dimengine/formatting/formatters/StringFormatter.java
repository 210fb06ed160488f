/*
 * Formats any non-null value with its toString; a null input gives null or an empty string, as the
 * base class decides.
 */
package com.brirenex.commons.dimengine.formatting.formatters;

public class StringFormatter extends BaseTypeFormatter {
    public StringFormatter(boolean allowNullAsFormattedValue) {
        super(allowNullAsFormattedValue);
    }

    @Override
    public String format(Object value) {
        if (value == null) {
            return formatNull();
        }
        return value.toString();
    }
}
