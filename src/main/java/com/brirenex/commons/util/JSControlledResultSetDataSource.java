/*
 * Wraps a data source, passing field values straight through while counting the rows read with
 * next().
 */
package com.brirenex.commons.util;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * no warrantee about multi threading behaviour - should be ok for report server objects
 * 
 *
 */
public class JSControlledResultSetDataSource implements JRDataSource {

	private JRDataSource dataSource;
	private int maxRows;
	/**
	 * Counts only successful advances; it is never reset, so each wrapper serves one pass.
	 */
	private int rowNumber = 0;
	
	public JSControlledResultSetDataSource(JRDataSource dataSource, int maxRows) {
		this.dataSource = dataSource;
		this.maxRows = maxRows;
	}
	
	public Object getFieldValue(JRField jrField) throws JRException {
		return dataSource.getFieldValue(jrField);
	}

	public boolean next() throws JRException {
		boolean hasNext = dataSource.next();
		if (!hasNext) {
			return false;
		}
		// increment the row number
		rowNumber++;
		// The count is checked after advancing, so with maxRows 100 the 101st successful next()
		// throws. Running out of rows never throws.
		if (rowNumber > maxRows) {
			throw new QueryExecutionTooManyRowsException(maxRows);
		}
		return hasNext;
	}

}
