/*
 * Marker for metadata elements that can belong to a MetaLayer.
 */
package com.brirenex.commons.dataset;

public interface MetaLayerElement extends MetaElement {
	
}
