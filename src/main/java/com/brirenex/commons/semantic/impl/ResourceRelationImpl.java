/*
 * Describes a relation between two resources; each side holds a referenced id and a nullable flag.
 * Both sides are created in the constructor, so getLeftSide and getRightSide never return null,
 * and the setters change those same objects in place. The resource-tree methods return null or do
 * nothing, because a relation has no parent, path or child resources.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.ResourceRelation;
import com.brirenex.commons.semantic.SemanticObject;

import java.util.List;

public class ResourceRelationImpl extends AbstractSemanticObject implements ResourceRelation {

	
	/**
	 * Inner class whose fields are written only by the outer setters, so a Side returned earlier
	 * shows later changes.
	 */
	protected class SideImpl implements Side {
		protected String refId;
		protected boolean nullable;
		
		public String getRefId() {
			return refId;
		}

		public boolean isNullable() {
			return nullable;
		}
	}


	protected SideImpl leftSide;
	protected SideImpl rightSide;
	
	public ResourceRelationImpl() {
		super();
		leftSide = new SideImpl();
		rightSide = new SideImpl();
	}


	public ResourceObject getResourceObjectById(String id) {
		return null;
	}

	public List getResources() {
		return null;
	}

	public ResourceObject getParent() {
		return null;
	}

	public String getPath() {
		return null;
	}


	public String getParentPropertyName() {
		return null;
	}

	public void setResources(List resources) {
		
	}
	
	public List validate() {
		return null;
	}

	public void copyFrom(SemanticObject obj) {
		if (obj instanceof ResourceRelation) {
			ResourceRelation r = (ResourceRelation) obj;

		}
	}

	/**
	 * Replaces both values of the left side at once; setRightSide does the same for the right
	 * side.
	 */
	public void setLeftSide(String refId, boolean nullable)  {
		leftSide.refId = refId;
		leftSide.nullable = nullable;
	}
	
	public void setRightSide(String refId, boolean nullable) {
		rightSide.refId = refId;
		rightSide.nullable = nullable;
	}

	public Side getLeftSide() {
		return leftSide;
	}


	public Side getRightSide() {
		return rightSide;
	}

}
