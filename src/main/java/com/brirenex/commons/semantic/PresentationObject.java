/*
 * An identified object that sits in a group tree through its parent group and has its own resource
 * id and a full id.
 */
package com.brirenex.commons.semantic;

public interface PresentationObject extends IdentifiedObject {

	public abstract String getFullId();

	public abstract String getResourceId();

	public abstract void setResourceId(String resourceId);

	/**
	 * itemGroup parentGroup
	 * 
	 */
	public abstract ItemGroup getParentGroup();

	public abstract void setParentGroup(ItemGroup parentGroup);

}
