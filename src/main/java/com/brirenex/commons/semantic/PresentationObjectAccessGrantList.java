package com.brirenex.commons.semantic;

/**
 * Grant list for presentation objects that also carries a default access string.
 */
public interface PresentationObjectAccessGrantList extends AccessGrantList {

	/**
	 * @return the defaultAccess
	 */
	public abstract String getDefaultAccess();

	/**
	 * @param defaultAccess the defaultAccess to set
	 */
	public abstract void setDefaultAccess(String defaultAccess);

}
