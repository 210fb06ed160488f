package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRCloneable (the report engine is not part of this program): only the members this code calls. */
public interface JRCloneable extends Cloneable {

	Object clone();
}
