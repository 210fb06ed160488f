package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * An object with UI presentation.
 * 
 */
public abstract class AbstractPresentationObject extends IdentifiedObjectImpl
		implements PresentationObject {
	/**
	 * The internal resource ID.
	 */
	protected String resourceId;

	/**
	 * Get the internal resource ID, mapped to an XML attribute.
	 */
	@EasyXML.MapToAttribute
	public String getResourceId() {
		return resourceId;
	}

	/**
	 * @see com.brirenex.commons.semantic.PresentationObject
	 */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Builds the full id, prefixed by the ids of the parent groups.
	 */
	public String getFullId() {
		// A parent group "a" holding group "b" with item id "x" gives "a.b.x"; with no parent
		// group, just "x".
		StringBuffer sb = new StringBuffer();

		// Start the full id with the ids of the containing groups, if any.
		ItemGroup g = getParentGroup();
		if (g != null)
			addGroupId(g, sb).append('.');

		return sb.append(getId()).toString();
	}

	/**
	 * Append the group id, preceded by the ids of its parents.
	 */
	protected StringBuffer addGroupId(ItemGroup g, StringBuffer sb) {
		// Recurses to the outermost group first, so ids come out outermost to innermost.
		ItemGroup p = g.getParentGroup();
		if (p != null)
			addGroupId(p, sb).append('.');
		return sb.append(g.getId());
	}

	public void copyFrom(SemanticObject obj) {
		// Identified fields are copied first; the resource id is copied only from presentation
		// objects.
		super.copyFrom(obj);
		if (obj instanceof PresentationObject) {
			PresentationObject presObj = (PresentationObject) obj;
			setResourceId(presObj.getResourceId());
		}
	}

}
