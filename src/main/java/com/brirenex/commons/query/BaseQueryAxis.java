/*
 * Holds one query axis: its name, visible levels, paths of toggled nodes and an optional
 * transformation. The copy constructor shares the other axis's set, list and transformation
 * instead of copying them, so changes made through either axis show in both. setTransform links
 * the transformation back to its axis, and hasTopNBottomNTransform inspects it.
 */
package com.brirenex.commons.query;

import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseQueryAxis implements QueryAxis, Serializable {

    private AxisName axisName;

    private List<QueryLevel> visibleLevels;

    /**
     *  Paths of the nodes toggled on this axis.
     */
    private Set<String> toggledNodes;

    private AxisTransformation transform;

    /**
     * Assigns the same references as the source axis and bypasses setTransform, so the shared
     * transformation's axis is not reset to this one.
     */
    public BaseQueryAxis(BaseQueryAxis queryAxis){
        this.toggledNodes = queryAxis.getToggledNodes();
        this.axisName = queryAxis.getAxisName();
        this.transform = queryAxis.getTransformation();
        this.visibleLevels = queryAxis.getVisibleLevels();
    }

    /**
     * visibleLevels and transform stay null until set; toggledNodes starts as an empty mutable
     * set.
     */
    public BaseQueryAxis(AxisName axisName) {
    	this.axisName = axisName;
        this.toggledNodes = new HashSet<String>();
    }

    public Set<String> getToggledNodes() {
		return toggledNodes;
	}

    public void setToggledNodes(Set<String> toggledNodes) {
		this.toggledNodes = toggledNodes;
	}

	public AxisName getAxisName(){
		return axisName;
	}

    
    public void setVisibleLevels(List<QueryLevel> visibleLevels) {
		this.visibleLevels = visibleLevels;
	}

    
    public List<QueryLevel> getVisibleLevels() {
		return visibleLevels;
	}

	public AxisTransformation getTransformation() {
		return transform;
	}
	
	/**
	 * Calls setAxis so the transformation knows its owning axis; passing null clears it with no
	 * callback.
	 */
	protected void setTransform(AxisTransformation transform) {
		this.transform = transform;
		if (this.transform != null) {
			this.transform.setAxis(this);
		}
	}

	/**
	 * True for a TopOrBottomN, or a MultiTransform holding one among its direct transformations;
	 * nested MultiTransforms are not searched.
	 */
	public boolean hasTopNBottomNTransform() {
		if (transform != null) {
			if (transform instanceof TopOrBottomN) {
				return true;
			} else if (transform instanceof MultiTransform){
				for (AxisTransformation xform: ((MultiTransform)transform).getTransformations()){
					if (xform instanceof TopOrBottomN){
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("BaseQueryAxis{");
		sb.append("axisName=").append(axisName);
		sb.append(", toggledNodes=").append(toggledNodes);
		sb.append(", transform=").append(transform);
		sb.append(", visibleLevels=").append(visibleLevels);
		sb.append('}');
		return sb.toString();
	}




}
