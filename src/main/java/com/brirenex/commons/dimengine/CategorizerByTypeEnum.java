/*
 * Maps categorizer names to a kind of time grouping (date, date-time, time or default), so callers
 * can classify a categorizer from its name string alone. find strips DataDiscriminator.POSTFIX
 * first, so "month_with_discriminator" resolves to MONTH.
 */
package com.brirenex.commons.dimengine;

public enum CategorizerByTypeEnum {
	YEAR(Type.DATE, "year"),
	QUARTER(Type.DATE, "quarter"),
	MONTH(Type.DATE, "month"),
	DAY_OF_WEEK(Type.DATE, "day_of_week"),
	DAY(Type.DATE, "day"),
	HOUR_BY_DAY(Type.DATE_TIME, "hour_by_day"),
	MINUTE_BY_DAY(Type.DATE_TIME, "minute_by_day"),
	SECOND_BY_DAY(Type.DATE_TIME, "second_by_day"),
	MILLISECOND_BY_DAY(Type.DATE_TIME, "millisecond_by_day"),
	HOUR(Type.TIME, "hour"),
	MINUTE(Type.TIME, "minute"),
	SECOND(Type.TIME, "second"),
	MILLISECOND(Type.TIME, "millisecond"),
	DEFAULT(Type.DEFAULT, "default");

	private Type type;
	private String name;

	CategorizerByTypeEnum(Type type, String name) {
		this.type = type;
		this.name = name;
	}
	
	public Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}
	
	public String toString() {
		return name;
	}

	/**
	 * Returns null for a null or unknown name. When the name ends with the postfix, replace
	 * removes every occurrence of it, not only the trailing one.
	 */
	public static CategorizerByTypeEnum find(String categorizerName) {
		if (categorizerName == null) {
			return null;
		}
		if (categorizerName.endsWith(DataDiscriminator.POSTFIX)) {
			categorizerName = categorizerName.replace(DataDiscriminator.POSTFIX, "");
		}
		
		for (CategorizerByTypeEnum categorizer : CategorizerByTypeEnum.values()) {
			if (categorizer.getName().equals(categorizerName)) {
				return categorizer;
			}
		}
		return null;
	}

	public static boolean isTimeAndDateTimeCategorizer(String categorizerName) {
		return CategorizerByTypeEnum.isCategorizerTypeOf(categorizerName, Type.TIME, Type.DATE_TIME);
	}

	/**
	 * False for unknown names and when no types are passed; true as soon as one listed type
	 * matches.
	 */
	public static boolean isCategorizerTypeOf(String categorizerName, Type... types) {
		CategorizerByTypeEnum cat = find(categorizerName);
		if (cat == null) {
			return false;
		}
		for (Type type : types) {
			if (cat.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}

	public static enum Type {
		DATE, DATE_TIME, TIME, DEFAULT;
	}
}
