package net.sf.jasperreports.engine.analytics.data;

/** Stand-in for the report engine's multi-axis Axis (the engine is not part of this program): only the members this code calls. */
public enum Axis {
	ROWS, COLUMNS;

	public static int axisCount() {
		return values().length;
	}
}
