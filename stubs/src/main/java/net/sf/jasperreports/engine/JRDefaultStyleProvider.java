package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRDefaultStyleProvider (the report engine is not part of this program): a type only. */
public interface JRDefaultStyleProvider {
}
