package net.sf.jasperreports.engine.fill;

/** Stand-in for the report engine's JRFillObjectFactory (the report engine is not part of this program): only the members this code calls. */
public class JRFillObjectFactory {

	public JRFillObjectFactory(JRBaseFiller filler, Object expressionEvaluator) {
	}
}
