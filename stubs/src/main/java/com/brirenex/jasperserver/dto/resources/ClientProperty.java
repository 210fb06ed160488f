package com.brirenex.jasperserver.dto.resources;

/** Stand-in for the host server's ClientProperty DTO (the server is not part of this program): only the members this code calls. */
public class ClientProperty {

	private String key;
	private String value;

	public ClientProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
