package net.sf.jasperreports.engine.analytics.data;

/** Stand-in for the report engine's PropertyValues (the engine is not part of this program): only the members this code calls (none). */
public interface PropertyValues {
}
