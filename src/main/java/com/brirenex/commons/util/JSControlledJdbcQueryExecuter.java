/*
 * Runs a JDBC report query with an optional time limit and a row cap, both read from the report
 * parameters. The constructor first audits the query, then looks up each limit in params and,
 * failing that, in the nested report parameters map. createDatasource runs the query inline when
 * the timeout is not positive. Otherwise it runs run() on a worker thread, waits up to the limit
 * and cancels the query on timeout, with the worker's outcome handed back through the dataSource
 * and throwable fields. Every data source returned is wrapped so that reading past the row cap
 * throws.
 */
package com.brirenex.commons.util;

import com.brirenex.jasperserver.api.engine.jasperreports.util.JRTimezoneJdbcQueryExecuter;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.impl.DummyAuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.dto.reports.ReportQueryDetails;

import io.opentelemetry.extension.annotations.WithSpan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleReportContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSControlledJdbcQueryExecuter extends
		JRTimezoneJdbcQueryExecuter implements Runnable {

	/**
	 * Stays 0 unless a Number is supplied; 0 or below selects the inline path with no timeout.
	 */
	protected int maxQueryExecutionTimeSec;
	/**
	 * The default means no row cap, and configured values of 0 or below are mapped back to it.
	 */
	protected int maxResultSetRows = Integer.MAX_VALUE;
	// values for thread
	private JRDataSource dataSource;
	/**
	 * Set by run() on the worker thread and read by the waiting thread after join; a join that
	 * returns because the thread finished makes these writes visible.
	 */
	private Throwable throwable;
	private Logger log = LogManager.getLogger(JSControlledJdbcQueryExecuter.class);
	/**
	 * Shared by all instances and all threads; setAuditContext replaces the default
	 * DummyAuditContext.
	 */
	private static AuditContext auditContext = new DummyAuditContext();
	
	public static void setAuditContext(AuditContext auditContext) {
		JSControlledJdbcQueryExecuter.auditContext = auditContext;
	}
	
	private void audit(final JRDataset dataset, final Map params)	{
		// The callback runs for any of the four listed event types. A skipAudit parameter whose
		// value is true stops anything from being recorded.
		auditContext.doInAuditContext(new String[] {AuditEventType.RUN_REPORT.toString(), AuditEventType.AD_HOC_EDITING.toString(),
				AuditEventType.INPUT_CONTROLS_QUERY.toString(), AuditEventType.QUERY_EXECUTING.toString()},
				new AuditContext.AuditContextCallbackWithEvent()
				{
					public void execute(AuditEvent auditEvent)	{
						// if skipAudit parameter set - check if it is true
						if (params.containsKey("skipAudit"))	{
							// The skipAudit entry is cast to JRValueParameter and its value to
							// Boolean; a null value counts as not skipping.
							Object p = ((JRValueParameter)params.get("skipAudit")).getValue();
							if (p != null && (Boolean)p)	{
								return;
							}
						}

						auditContext.addPropertyToAuditEvent("sqlQuery", dataset.getQuery().getText(), auditEvent);
						for (Object paramEntry : params.entrySet())
						{
							Map.Entry entry = (Map.Entry) paramEntry;
							// Only entries with a non-null key whose parameter is not
							// system-defined are added, each as a reportParam property holding the
							// whole map entry.
							if(entry.getKey() != null && !((JRValueParameter) entry.getValue()).isSystemDefined())
								auditContext.addPropertyToAuditEvent("reportParam", paramEntry, auditEvent);
						}
					}
				});
	}
	
	public JSControlledJdbcQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset, Map params) {
		super(jasperReportsContext, dataset, params);
		
		// Auditing happens at construction, before either limit is read and before the query runs.
		audit(dataset, params);
		
		// Lookup order is params first, then the REPORT_PARAMETERS_MAP map. A JRValueParameter is
		// unwrapped to its value, and a value that is not a Number leaves the default in place.
		Object maxObj = params.get(JSControlledJdbcQueryExecuterFactory.MAX_QUERY_EXECUTION_TIME_SEC);
		// if re-entrant in ad hoc - try report params map as well.
		if (maxObj == null && params.get(JRParameter.REPORT_PARAMETERS_MAP) != null) {
			Map m = (Map)((JRValueParameter)params.get(JRParameter.REPORT_PARAMETERS_MAP)).getValue();
			if (m != null) {
				maxObj = m.get(JSControlledJdbcQueryExecuterFactory.MAX_QUERY_EXECUTION_TIME_SEC);
			}
		}
		if (maxObj != null) {
			if (maxObj instanceof JRValueParameter) {
				maxObj = ((JRValueParameter)maxObj).getValue();
			}
			if (maxObj instanceof Number) {
				maxQueryExecutionTimeSec = ((Number)maxObj).intValue();
			}
		}
		// now get result set parameter of max rows
		maxObj = params.get(JSControlledJdbcQueryExecuterFactory.MAX_RESULT_SET_ROWS);
		// if re-entrant in ad hoc - try report params map as well.
		if (maxObj == null && params.get(JRParameter.REPORT_PARAMETERS_MAP) != null) {
			Map m = (Map)((JRValueParameter)params.get(JRParameter.REPORT_PARAMETERS_MAP)).getValue();
			if (m != null) {
				maxObj = m.get(JSControlledJdbcQueryExecuterFactory.MAX_RESULT_SET_ROWS);
			}
		}
		if (maxObj != null) {
			if (maxObj instanceof JRValueParameter) {
				maxObj = ((JRValueParameter)maxObj).getValue();
			}
			if (maxObj instanceof Number) {
				maxResultSetRows = ((Number)maxObj).intValue();
				// Zero or a negative limit means unlimited; for example, -1 becomes
				// Integer.MAX_VALUE.
				if (maxResultSetRows <=0) {
					maxResultSetRows = Integer.MAX_VALUE;
				}
			}
		}
	}
	
	@Override
	@WithSpan
	public JRDataSource createDatasource() throws JRException {
		// simplest case when no timeout is set
		if (maxQueryExecutionTimeSec <= 0) {
			// The inline path records timing in the report context and in the audit event, as the
			// threaded path does through run() and logMetrics.
			long queryExecStart = System.currentTimeMillis();
			JRDataSource ds = super.createDatasource();
			ds = wrapDatasource(ds);
			setQueryExecDetailsToContext(queryExecStart, System.currentTimeMillis());
			addQueryExecutionTimeToAuditEvent(queryExecStart);
			return ds;
		}
		// start thread to call QueryExecuterFactory.createDatasource
		long t1 = System.currentTimeMillis();
		// The worker runs run(), which calls the superclass createDatasource and stores the result
		// or the error in fields.
		Thread worker = new Thread(this);
		worker.start();
		// now wait for max time
		try {
			// join takes milliseconds, so a limit of 30 seconds waits up to 30000 ms.
			worker.join(maxQueryExecutionTimeSec * 1000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and tries to cancel the running query before rethrowing.
			// Errors from cancelling are ignored so that the interrupt is what gets reported.
			Thread.currentThread().interrupt();
			try {
				cancelQuery();
			} catch (Exception ce) {
				// ignore.
			}
			throw new JRException(e);
		}
		// this will be true if the thread did not complete
		if (worker.isAlive()) {
			// now call the cancelQuery method of base class.
			try {
				// If the worker is still alive after join, the limit has passed. The base class
				// cancelQuery stops the statement, and the timeout exception carries the
				// configured seconds.
				cancelQuery();
			} catch (Exception e) {
				// ignore.
			}
			logMetrics(t1, true);
			throw new QueryExecutionTimeoutException("After " + maxQueryExecutionTimeSec + " seconds query execution was canceled",
					maxQueryExecutionTimeSec);
		}
		logMetrics(t1, false);
		// An error from the worker is rethrown here, a JRException as it is and anything else
		// wrapped in one.
		if (throwable != null) {
			if (throwable instanceof JRException) {
				throw (JRException)throwable;
			}
			throw new JRException(throwable);
		}
		return wrapDatasource(dataSource);
	}

	/**
	 * Appends a ReportQueryDetails entry to the reportQueries list in the report context, creating
	 * the list if it is absent, so the queries of one report build up in one list. Nothing is
	 * stored without a SimpleReportContext parameter, and any exception is logged instead of
	 * propagated.
	 */
	private void setQueryExecDetailsToContext(long startTime, long endTime) {
		try {
			ReportQueryDetails queryDetails = new ReportQueryDetails();
			queryDetails.setStarTime(startTime);
			queryDetails.setEndTime(endTime);
			queryDetails.setExecutionTime(endTime - startTime);
			queryDetails.setQuery(dataset.getQuery().getText());
			SimpleReportContext reportContext = Optional.ofNullable(getValueParameter(JRParameter.REPORT_CONTEXT))
					.map(JRValueParameter::getValue)
					.filter(obj -> obj instanceof SimpleReportContext)
					.map(SimpleReportContext.class::cast)
					.orElse(null);
			if(reportContext != null) {
				// An existing list is changed in place and then set back under the same name.
				List<ReportQueryDetails> queries = Optional.ofNullable(reportContext.getParameterValue("reportQueries"))
						.map(List.class::cast)
						.map(reportQueries -> {
							reportQueries.add(queryDetails);
							return reportQueries;
						})
						.orElseGet(() -> {
							List<ReportQueryDetails> reportQueries = new ArrayList<>();
							reportQueries.add(queryDetails);
							return reportQueries;
						});
				reportContext.setParameterValue("reportQueries", queries);
			}
		} catch (Exception e) {
			log.error("exception occured while setting queries to reportContext " + e);
		}
	}

	/**
	 * Catching Throwable rather than only Exception lets any failure on the worker thread reach
	 * the waiting thread through the throwable field.
	 */
	public void run() {
		try {
			// call base class which will go to the database
			long queryExecStart = System.currentTimeMillis();
			dataSource = super.createDatasource();
			setQueryExecDetailsToContext(queryExecStart, System.currentTimeMillis());
		} catch (Throwable th) {
			throwable = th;
		}
		
	}

	/**
	 * Each call creates a new wrapper whose row count starts at zero.
	 */
	private JRDataSource wrapDatasource(JRDataSource superds) {
		return new JSControlledResultSetDataSource(superds, maxResultSetRows);
	}

	private void addQueryExecutionTimeToAuditEvent(final long t1)
	{
		auditContext.doInAuditContext(new String[] {AuditEventType.RUN_REPORT.toString(), AuditEventType.AD_HOC_EDITING.toString(),
				AuditEventType.INPUT_CONTROLS_QUERY.toString()}, new AuditContext.AuditContextCallbackWithEvent()
				{
					public void execute(AuditEvent auditEvent)
					{
						auditContext.addPropertyToAuditEvent("queryExecutionStartTime", new Date(t1), auditEvent);
						auditContext.addPropertyToAuditEvent("queryExecutionEpochStartTime", t1, auditEvent);
						// The duration is computed when the callback executes, in milliseconds
						// since t1.
						auditContext.addPropertyToAuditEvent("queryExecutionTime", (System.currentTimeMillis() - t1), auditEvent);
					}
				});
	}

	/**
	 * The audit timing is recorded in every case, but the seconds value is computed only when
	 * debug logging is on; for example, 2500 ms elapsed is logged as 2.5 secs.
	 */
	protected void logMetrics(long t1, boolean exceeded) {
		addQueryExecutionTimeToAuditEvent(t1);
		if (log.isDebugEnabled())
		{
			double t = (System.currentTimeMillis() - t1) / 1000.0;
			if (exceeded) {
				log.debug("Execution time " + t
						+ " secs : query timeout exceeded");
			} else {
				log.debug("Execution time " + t + " secs");
			}
		}
	}
}
