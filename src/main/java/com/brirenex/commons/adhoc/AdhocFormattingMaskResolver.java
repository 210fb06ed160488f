/*
 * Declares mask lookups: presentation masks per display type for a locale and time zone, a mask id
 * from localized mask text, and a table type's default mask.
 */
package com.brirenex.commons.adhoc;

import com.brirenex.commons.dataset.expr.TypeUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public interface AdhocFormattingMaskResolver
{
    Map<TypeUtil.DisplayType, Set<PresentationMask>> getMaskMap(Locale locale, TimeZone timeZone);
    String getMaskIdByLocalizedMask(String tableType, String localizedMask, Locale userLocale);
    String getDefaultMask(String tableType, Locale userLocale);
}
