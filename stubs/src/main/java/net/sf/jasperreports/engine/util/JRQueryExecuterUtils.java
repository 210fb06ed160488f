package net.sf.jasperreports.engine.util;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.QueryExecuterFactory;

/** Stand-in for the report engine's JRQueryExecuterUtils (the report engine is not part of this program): finds the factory
 * registered for a query language under "net.sf.jasperreports.query.executer.factory.<language>". */
public class JRQueryExecuterUtils {

	public static final String PROPERTY_QUERY_EXECUTER_FACTORY_PREFIX = "net.sf.jasperreports.query.executer.factory.";

	private final JasperReportsContext context;

	private JRQueryExecuterUtils(JasperReportsContext context) {
		this.context = context;
	}

	public static JRQueryExecuterUtils getInstance(JasperReportsContext context) {
		return new JRQueryExecuterUtils(context);
	}

	public QueryExecuterFactory getExecuterFactory(String language) throws JRException {
		// Only the context property is consulted, and a new factory is built on each call; the
		// engine also looks up factories registered as extensions.
		String className = context.getProperty(PROPERTY_QUERY_EXECUTER_FACTORY_PREFIX + language);
		if (className == null) {
			throw new JRException("No query executer factory registered for the \"" + language + "\" language.");
		}
		try {
			return (QueryExecuterFactory) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new JRException("Could not create query executer factory " + className, e);
		}
	}
}
