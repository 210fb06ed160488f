/*
 * Metadata item that adds an ObjectType to what MetaEntityImpl provides, with a plain getter and
 * setter for it.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.metaapi.MetaItem;

public class MetaItemImpl extends MetaEntityImpl implements MetaItem {

    private ObjectType type;

	public ObjectType getType() {
		return type;
	}

	public void setType(ObjectType type) {
		this.type = type;
	}

}
