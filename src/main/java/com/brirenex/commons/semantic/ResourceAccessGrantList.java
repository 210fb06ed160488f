/*
 * An access grant list that also carries the id of a resource.
 */
package com.brirenex.commons.semantic;

public interface ResourceAccessGrantList extends AccessGrantList {

	/**
	 * @return the resourceId
	 */
	public abstract String getResourceId();

}
