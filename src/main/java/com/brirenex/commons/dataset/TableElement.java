package com.brirenex.commons.dataset;

/**
 * the basic interface for elements used to assist in presenting data
 */
public interface TableElement extends MetaElement {

}
