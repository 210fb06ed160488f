package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaRelation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A join between a left entity (e.g. the primary key column) and a right entity (the foreign key
 * column); the "type" property names the join type.
 */
public class MetaRelationImpl implements MetaRelation, Serializable {
	private MetaEntity leftEntity;
	private MetaEntity rightEntity;
	private Map properties = new HashMap();

	public MetaRelationImpl(MetaEntity leftEntity, MetaEntity rightEntity) {
		this.leftEntity = leftEntity;
		this.rightEntity = rightEntity;
	}

	public MetaEntity getLeftEntity() {
		return leftEntity;
	}

	public MetaEntity getRightEntity() {
		return rightEntity;
	}

	public Map getProperties() {
		return properties;
	}
}
