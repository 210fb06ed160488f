package com.brirenex.commons.dimengine.formatting.formatters;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

public class NumberFormatter extends BaseTypeFormatter {
    private static DecimalFormat decimalFormatter = getDecimalFormatter();

    private String mask;
    private Locale locale;

    public NumberFormatter(String mask, Locale locale, boolean allowNullAsFormattedValue) {
        super(allowNullAsFormattedValue);
        this.mask = mask;
        this.locale = locale;
    }

    @Override
    public String format(Object value) {
        if (value == null) {
            return formatNull();
        }
        // Convert float values to big decimal values via their string form
        // before formatting.
        if (value instanceof Float) value = new BigDecimal(value.toString());
        return getNumberFormatter(mask).format(value);
    }

    /**
     * A null or empty mask uses a copy of the shared plain formatter; any other mask builds a new format for
     * each call.
     */
    private Format getNumberFormatter(String mask) {
        if (mask == null || mask.length() <= 0) {
            return (Format) decimalFormatter.clone();
        }
        return DefaultFormatFactory.createFormatFactory(null).createNumberFormat(mask, locale);
    }

    private static DecimalFormat getDecimalFormatter() {
        // Plain digits with US symbols and no grouping. Up to 340 fraction digits lets a double
        // print in full, e.g. 1.5E-10 prints as 0.00000000015.
        DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        df.setMaximumFractionDigits(340);
        return df;
    }
}
