/*
 * An access grant that exposes its access level as a string.
 */
package com.brirenex.commons.semantic;

public interface PresentationObjectAccessGrant extends AccessGrant {

	/**
	 * @return the access
	 */
	public abstract String getAccess();

}
