package com.brirenex.jasperserver.api.engine.jasperreports.util;

/** Stand-in for the host server's RepositoryUtil (the server is not part of this program): only the members this code calls. */
public final class RepositoryUtil {

	private static final ThreadLocal<RepositoryContext> CONTEXT = new ThreadLocal<RepositoryContext>();

	private RepositoryUtil() {
	}

	public static RepositoryContext getThreadRepositoryContext() {
		return CONTEXT.get();
	}

	public static void setThreadRepositoryContext(RepositoryContext context) {
		CONTEXT.set(context);
	}
}
