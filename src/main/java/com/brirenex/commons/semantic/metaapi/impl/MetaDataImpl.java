/*
 * Holds a metadata tree made of a root level, relations between entities, free-form properties,
 * and a flat id-to-entity map for fast lookup. The tree and the map are kept separately.
 * addToRootAndEntityMap updates both, while addMetaEntityToMap touches only the map, so callers
 * that build levels themselves must register entities in the map as well. The object is
 * Serializable, so stored entities need to be serializable too.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.MetaRelation;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetaDataImpl implements MetaData, Serializable {

	private Map properties = new HashMap();
	private MetaLevel rootLevel;
	private List relations = new ArrayList();

	/**
	 * Keys are entity ids, and adding an entity whose id already exists replaces the earlier one.
	 */
	protected Map<String, MetaEntity> entityMap = new HashMap<String, MetaEntity>();
	
	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}
	
	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	public List getRelations() {
		return relations;
	}

	public void setRelations(List relations) {
		this.relations = relations;
	}

	/**
	 * Recreates the list if setRelations(null) was called earlier.
	 */
	public void addRelation(MetaRelation item) {
		if (relations == null) {
			relations = new ArrayList();
		}
		relations.add(item);
	}

	public MetaLevel getRootLevel() {
		return rootLevel;
	}

	public void setRootLevel(MetaLevel rootLevel) {
		this.rootLevel = rootLevel;
	}
	
	//add a meta level or item to the root level
	//and register it in the entity map; for a meta level
	//its items are registered as well
	public void addToRootAndEntityMap(MetaEntity me) {		
		// Lazily creates an empty root, and any existing root must be a MetaLevelImpl because of
		// the casts that follow.
		if (rootLevel == null) {
			rootLevel = new MetaLevelImpl();			
			((MetaLevelImpl)rootLevel).setItems(new ArrayList());
			((MetaLevelImpl)rootLevel).setSubLevels(new ArrayList());
		} else {
			if (rootLevel.getItems() == null) {
				((MetaLevelImpl)rootLevel).setItems(new ArrayList());
			}
			if (rootLevel.getSubLevels() == null) {
				((MetaLevelImpl)rootLevel).setSubLevels(new ArrayList());
			}
		}
		// Levels are added to the root's sub-levels and everything else to its items, so a
		// non-level argument must be both a MetaEntityImpl and a MetaItem.
		if (me instanceof MetaLevel) {
			((MetaLevelImpl)me).setParentLevel(rootLevel);
			rootLevel.getSubLevels().add((MetaLevel) me);
			addLevelToEntityMap((MetaLevel)me);
		} else {
			((MetaEntityImpl)me).setParentLevel(rootLevel);
			rootLevel.getItems().add((MetaItem) me);
			addMetaEntityToMap(me);
		}		
	}

	public MetaEntity getEntityById(String id) {
		return entityMap.get(id);
	}

	public void addMetaEntityToMap(MetaEntity me) {
		if (entityMap == null) {
			entityMap = new HashMap<String, MetaEntity>();
		}
		entityMap.put(me.getId(), me);
	}

	public void removeEntityByIdFromMap(String id) {
		entityMap.remove(id);
	}
	
	public void removeEntityFromMap(MetaEntity me) {
		entityMap.remove(me.getId());
	}
	
	/**
	 * Registers the level and its direct items only, not nested sub-levels or their items. A level
	 * whose items list is null throws a NullPointerException here.
	 */
	public void addLevelToEntityMap(MetaLevel ml){
		addMetaEntityToMap((MetaEntity) ml);
		List<MetaItem> items = ml.getItems();
		for (MetaItem item: items) {
			addMetaEntityToMap(item);
		}
	}

	public void setEntityMap(Map<String, MetaEntity> map) {
		entityMap = map;
	}
	
	public Map<String, MetaEntity> getEntityMap(){
		return entityMap;
	}
	
	/**
	 * 
	 * @param key - entity id
	 * @return - metaentity if found. either matching ID or if not found 
	 *          the first entity that matches case-insensitively
	 */
	public MetaEntity getEntityByIdIgnoreCase(String key) {
		key = SemanticDataService.rdq(key);
		MetaEntity me = this.getEntityById(key);
		// The case-insensitive fallback runs unless this property is exactly Boolean.TRUE, so an
		// absent property also allows it. For example, with id "Sales.Amount" stored, the key
		// "sales.amount" misses the exact lookup and is then found by the scan.
		Boolean caseSensitive = (Boolean)this.getProperties().get("supportsMixedCaseQuotedIdentifiers");
		if (me == null && ! Boolean.TRUE.equals(caseSensitive)) {
			// Ok, no field -- try again for case-insensitive.
			for (Map.Entry<String,MetaEntity> entity : entityMap.entrySet()) {
				if (key.equalsIgnoreCase(entity.getKey()) ) {
					return entity.getValue();
				}
			}
			return null;
		} else {
			return me;
		}	
	}
	
}
