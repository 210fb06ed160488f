/*
 * Aggregate level: a named Level that is also a flat query.
 */
package com.brirenex.data2.query;

public interface AggregateLevel extends Level, FlatQuery {
   
}
