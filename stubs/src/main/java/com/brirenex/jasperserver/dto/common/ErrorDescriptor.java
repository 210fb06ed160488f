package com.brirenex.jasperserver.dto.common;

import com.brirenex.jasperserver.dto.resources.ClientProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the host server's ErrorDescriptor DTO (the server is not part of this program): only the members this code calls. */
public class ErrorDescriptor {

	private String errorCode;
	private String message;
	private String[] parameters;
	private List<ClientProperty> properties;

	public String getErrorCode() {
		return errorCode;
	}

	public ErrorDescriptor setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public ErrorDescriptor setMessage(String message) {
		this.message = message;
		return this;
	}

	public ErrorDescriptor setParameters(Object... args) {
		parameters = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			parameters[i] = String.valueOf(args[i]);
		}
		return this;
	}

	public List<ClientProperty> getProperties() {
		return properties;
	}

	public ErrorDescriptor addProperties(ClientProperty... props) {
		if (properties == null) {
			properties = new ArrayList<ClientProperty>();
		}
		properties.addAll(Arrays.asList(props));
		return this;
	}

	@Override
	public String toString() {
		return errorCode + (parameters == null ? "" : Arrays.toString(parameters)) + ": " + message
				+ (properties == null ? "" : " " + properties);
	}
}
