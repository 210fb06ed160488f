package com.brirenex.commons.dimengine.formatting;

/**
 * Turns a member's value or label into the text shown for it. The argument carries whatever extra
 * input a formatter needs; callers that have none pass null.
 */
public interface Formatter<T> {

	String format(Object value, T arg);
}
