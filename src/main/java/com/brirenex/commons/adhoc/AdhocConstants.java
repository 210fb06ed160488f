/*
 * Shared string constants: keys for report type, adhoc data and view model, and an HTML
 * non-breaking space.
 */
package com.brirenex.commons.adhoc;

public interface AdhocConstants {

	final static public String REPORT_TYPE = "reportType";					//$NON-NLS-1$
	final static public String ADHOC_DATA = "adhocData";					//$NON-NLS-1$
	final static public String VIEW_MODEL = "viewModel";					//$NON-NLS-1$
	final static public String NBSP = "&nbsp;";								//$NON-NLS-1$

}
