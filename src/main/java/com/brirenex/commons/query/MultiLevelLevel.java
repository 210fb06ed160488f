package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;

import java.util.List;

/**
 * nextLevel returns null on the last level, so a walk over the stack ends there.
 */
public interface MultiLevelLevel {

	/**
	 * Each level is one of three kinds: all, details or group.
	 */
	public enum MultiLevelType {
		AllLevel, DetailsLevel, GroupLevel
	}

	List<Field> getFieldsOnLevel();
	void setFieldsOnLevel(List<Field> fieldsOnLevel);
	String getName();
	MultiLevelType getType();

	/***
	 * Convenience method to retrieve the next level in the stack
	 * @return The next level or null
	 */
	MultiLevelLevel nextLevel();
}
