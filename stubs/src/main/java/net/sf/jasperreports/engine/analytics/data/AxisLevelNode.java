package net.sf.jasperreports.engine.analytics.data;

import java.util.List;

/** Stand-in for the report engine's AxisLevelNode (the engine is not part of this program): only the members this code calls. */
public interface AxisLevelNode {

	AxisLevel getLevel();

	AxisLevelNode getParent();

	List<? extends AxisLevelNode> getChildren();

	Object getValue();

	String getLabel();

	boolean isTotal();

	PropertyValues getNodePropertyValues();
}
