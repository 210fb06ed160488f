package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

/** Stand-in for the host server's RepositoryContext (the server is not part of this program): only the members this code calls. */
public class RepositoryContext {

	private RepositoryService repository;
	private ExecutionContext executionContext;

	public RepositoryService getRepository() {
		return repository;
	}

	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}
}
