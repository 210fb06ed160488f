package com.brirenex.jasperserver.export.modules.repository;

/** Stand-in for the host server's ResourceExportHandler (the server is not part of this program): only the members this code calls. */
public interface ResourceExportHandler {

	/** Records that the resource at the URI is exported (so it is not exported again). */
	void markExported(String uri);
}
