package com.brirenex.commons.semantic;

import java.io.Serializable;

/**
 * A data source as the domain designer shows it: its id in the schema, its repository URI and
 * the id the designer gave it.
 */
public class PresentationDataSource implements Serializable {
	private String id;
	private String uri;
	private String designId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getDesignId() {
		return designId;
	}

	public void setDesignId(String designId) {
		this.designId = designId;
	}

	/**
	 * The name of the repository resource: the URI after its last '/'.
	 */
	public String getIdFromUri() {
		return uri == null ? null : uri.substring(uri.lastIndexOf('/') + 1);
	}
}
