/*
 * A holder of MetaLayer instances that also exposes one source layer.
 */
package com.brirenex.commons.dataset;

public interface MetaLayerStack extends MetaHolder<MetaLayer> {

	public MetaLayer getSourceLayer();

}
