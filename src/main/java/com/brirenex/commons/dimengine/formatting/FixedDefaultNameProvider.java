package com.brirenex.commons.dimengine.formatting;

import java.util.Locale;

import org.joda.time.tz.DefaultNameProvider;

/**
 * Joda's default time zone name provider, except that a zone it has no name for (such as a fixed
 * offset zone) is named by its id instead of by nothing, so a zone pattern in a time mask always
 * prints.
 */
public class FixedDefaultNameProvider extends DefaultNameProvider {

	@Override
	public String getShortName(Locale locale, String id, String nameKey) {
		return orId(super.getShortName(locale, id, nameKey), id);
	}

	@Override
	public String getName(Locale locale, String id, String nameKey) {
		return orId(super.getName(locale, id, nameKey), id);
	}

	@Override
	public String getShortName(Locale locale, String id, String nameKey, boolean standardTime) {
		return orId(super.getShortName(locale, id, nameKey, standardTime), id);
	}

	@Override
	public String getName(Locale locale, String id, String nameKey, boolean standardTime) {
		return orId(super.getName(locale, id, nameKey, standardTime), id);
	}

	private static String orId(String name, String id) {
		return name != null ? name : id;
	}
}
