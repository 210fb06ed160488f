package com.brirenex.jasperserver.dto.reports;

/** Stand-in for the host server's ReportQueryDetails (the server is not part of this program): only the members this code calls. */
public class ReportQueryDetails {

	private long starTime;
	private long endTime;
	private long executionTime;
	private String query;

	public void setStarTime(long starTime) {
		this.starTime = starTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
