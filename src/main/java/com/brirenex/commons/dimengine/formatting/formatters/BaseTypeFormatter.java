/*
 * Shared base for the value formatters: each subclass sends a null input to formatNull, which
 * returns null when allowed and an empty string otherwise.
 */
package com.brirenex.commons.dimengine.formatting.formatters;

import com.brirenex.jasperserver.api.common.util.Formatter;

public abstract class BaseTypeFormatter implements Formatter {
    private boolean allowNullAsFormattedValue;

    public BaseTypeFormatter(boolean allowNullAsFormattedValue) {
        this.allowNullAsFormattedValue = allowNullAsFormattedValue;
    }

    protected String formatNull() {
        return allowNullAsFormattedValue ? null : "";
    }
}
