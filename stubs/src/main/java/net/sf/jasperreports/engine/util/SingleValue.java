package net.sf.jasperreports.engine.util;

/** Stand-in for the report engine's SingleValue (the engine is not part of this program): only the members this code calls
 * (the type itself, the value type of a multi-axis data source's root level). */
public final class SingleValue {

	private SingleValue() {
	}
}
