/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.brirenex.data2.query;

public interface AggregateQuery  {
}
