/*
 * Describes a query axis by its name, visible levels and toggled node names.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.query.AxisName;

import java.util.List;
import java.util.Set;

public interface QueryAxis {
	AxisName getAxisName();

	List<? extends QueryLevel> getVisibleLevels();

	Set<String> getToggledNodes();
}
