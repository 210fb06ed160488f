package com.brirenex.jasperserver.api;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

/** Stand-in for the host server's ErrorDescriptorHolder (the server is not part of this program): only the members this code calls. */
public interface ErrorDescriptorHolder<T> {

	ErrorDescriptor getErrorDescriptor();

	T setErrorDescriptor(ErrorDescriptor errorDescriptor);
}
