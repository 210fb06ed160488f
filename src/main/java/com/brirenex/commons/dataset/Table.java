/*
 * Marks a meta holder whose elements are TableElement instances.
 */
package com.brirenex.commons.dataset;

public interface Table extends MetaHolder<TableElement>{

}
