package net.sf.jasperreports.engine.analytics.data;

import java.util.List;

/** Stand-in for the report engine's MultiAxisDataSource (the engine is not part of this program): only the members this code calls. */
public interface MultiAxisDataSource {

	List<? extends AxisLevel> getAxisLevels(Axis axis);

	List<? extends Measure> getMeasures();

	AxisLevelNode getAxisRootNode(Axis axis);

	List<? extends MeasureValue> getMeasureValues(AxisLevelNode... nodes);
}
