/*
 * Carries metadata access failures through the JSException constructors and can also hold an
 * ErrorDescriptor, attached either by the last constructor or by the chaining setter.
 */
package com.brirenex.commons.semantic.metaapi;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

/**
 * Exception thrown on metadata access errors
 */
public class MetaDataException extends JSException implements ErrorDescriptorHolder<MetaDataException> {

	private ErrorDescriptor errorDescriptor;

	public ErrorDescriptor getErrorDescriptor() {
		return errorDescriptor;
	}

	/**
	 * Returns this so a descriptor can be attached inline, as in throw new
	 * MetaDataException(msg).setErrorDescriptor(d).
	 */
	@Override
	public MetaDataException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
		this.errorDescriptor = errorDescriptor;
		return this;
	}

    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(Throwable cause) {
        super(cause);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetaDataException(String message, Object[] messageArgs) {
        super(message, messageArgs);
    }

	public MetaDataException(String message, Throwable cause, ErrorDescriptor errorDescriptor) {
		super(message, cause);
		this.errorDescriptor = errorDescriptor;
	}

	/**
	 * Appends each inherited message argument followed by a comma, so message Bad with arguments a
	 * and b gives Bad, a newline, then Arguments: a,b, with a trailing comma; a null message
	 * starts from an empty string.
	 */
	public String toString() {
        StringBuilder builder = (getLocalizedMessage() != null) ?  new StringBuilder(getLocalizedMessage()) : new StringBuilder();
        if (args != null) {
            builder.append("\nArguments: ");
            for (Object arg : args) {
                builder.append(arg);
                builder.append(',');
            }
        }
        return builder.toString();
    }
}
