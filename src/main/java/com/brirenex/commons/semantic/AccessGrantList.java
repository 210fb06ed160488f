package com.brirenex.commons.semantic;

import java.util.List;

/**
 * An ordered list of access grants.
 */
public interface AccessGrantList extends IdentifiedObject {

	public abstract List getAccessGrants();

	public abstract void setAccessGrants(List accessGrants);

}
