/*
 * Base for Level and FieldRef: every element reports a name.
 */
package com.brirenex.data2.query;

public interface QueryElement {
     String getName();        
}
