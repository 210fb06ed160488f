/*
 * Marker type; getAllBuiltinParameters skips factories implementing it when collecting builtin
 * parameters.
 */
package com.brirenex.commons.datarator.jr;

import net.sf.jasperreports.engine.query.QueryExecuterFactory;

public interface WrappedJRQueryExecuterFactory extends QueryExecuterFactory{
}
