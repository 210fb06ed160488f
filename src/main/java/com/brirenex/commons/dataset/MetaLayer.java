/*
 * A metadata holder whose children are MetaLayerElement instances.
 */
package com.brirenex.commons.dataset;

public interface MetaLayer extends MetaHolder<MetaLayerElement>{
	
}
