/*
 * Read view of an axis: name, visible levels, toggled node paths and transformation; only levels
 * can be set.
 */
package com.brirenex.commons.query;

import java.util.List;
import java.util.Set;

public interface QueryAxis {
	
	AxisName getAxisName();
	
	void setVisibleLevels(List<QueryLevel> levels);
	
	List<QueryLevel> getVisibleLevels();
	
	Set<String> getToggledNodes();
	
	AxisTransformation getTransformation();
	
	boolean hasTopNBottomNTransform();
}
