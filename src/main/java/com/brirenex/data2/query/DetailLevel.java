/*
 * Joins a named Level with the field list of a DetailQuery.
 */
package com.brirenex.data2.query;

public interface DetailLevel extends Level, DetailQuery {

}
