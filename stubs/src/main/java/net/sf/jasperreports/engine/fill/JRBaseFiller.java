package net.sf.jasperreports.engine.fill;

/** Stand-in for the report engine's JRBaseFiller (the report engine is not part of this program): a type only. */
public abstract class JRBaseFiller {
}
