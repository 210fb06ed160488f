/*
 * Query element used as a level, adding nothing beyond its name.
 */
package com.brirenex.data2.query;

public interface Level extends QueryElement {
   
}
