/*
 * Read-only view of one query level's settings and flags.
 */
package com.brirenex.commons.dimengine;

public interface QueryLevel {
	String getName();
	boolean isExpanded();
	String getCategorizerName();
    String getMask();
    boolean isMeasuresLevel();
	boolean isIncludeAll();
}
