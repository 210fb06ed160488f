package com.brirenex.commons.dataset.expr;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each distinct expression (by its printed text) a field name usable as a variable: the
 * same expression always gets the same name.
 */
public class ExpressionFieldNameGenerator {
	public static final String PREFIX = "_expr";

	private Map<String, String> names = new HashMap<String, String>();

	public String getGeneratedName(Expression expression) {
		String key = expression.toString();
		String name = names.get(key);
		if (name == null) {
			name = PREFIX + (names.size() + 1);
			names.put(key, name);
		}
		return name;
	}
}
