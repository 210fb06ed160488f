/*
 * Holds one node of a field tree: an id, a label, a tree URI and a list mixing fields with nested
 * nodes. The three walkers recurse depth-first through nested nodes, either flattening leaf fields
 * into a list, indexing nodes and fields by tree URI, or indexing leaf fields by name; in the maps
 * a later entry with the same key replaces an earlier one.
 */
package com.brirenex.commons.adhoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

public class AdhocTreeFieldSet implements Serializable {

	String id;
	String label;
	/** URI to tree element */
	String treeUri;
	/**
	 * Untyped list whose elements must each be an AdhocField or a nested AdhocTreeFieldSet;
	 * anything else fails the casts in the walkers.
	 */
	List fields;
	
	public AdhocTreeFieldSet(){}
	
	public AdhocTreeFieldSet(String id, String label, String treeUri) {
		super();
		this.id = id;
		this.label = label;
		this.treeUri = treeUri;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getTreeUri() {
		return treeUri;
	}
	public void setTreeUri(String treeUri) {
		this.treeUri = treeUri;
	}

	/**
	 * Creates the list on first call, so callers can add to it without a setter.
	 */
	public List getFields() {
		if (fields == null){
			fields = new ArrayList();
		}
		return fields;
	}

	public void setFields(List fields) {
		this.fields = fields;
	}

	/**
	 * Reads fields directly, so a list must already exist through getFields or setFields; nested
	 * sets are expanded in place, keeping their order.
	 */
	public List getFieldsAsList(){
		List result = new ArrayList();
		
		if (fields.isEmpty()){
			return result;
		} else {
			
			Iterator ii = fields.iterator();
			while (ii.hasNext()) {
				Object obj = ii.next();
				if (obj instanceof AdhocTreeFieldSet){
					AdhocTreeFieldSet fieldSet = (AdhocTreeFieldSet)obj;
					result.addAll(fieldSet.getFieldsAsList());
				} else {
					AdhocField field = (AdhocField)obj;
					result.add(field);
				}
					
			}
		}
		return result;
	}


	/**
	 * 
	 * @return Map of org.apache.commons.collections.map.HashedMap
	 */
	public Map getTreeAsMap(){
		Map result = new HashedMap();

		if (fields.isEmpty()){
			return result;
		} else {
			
			Iterator ii = fields.iterator();
			while (ii.hasNext()) {
				Object obj = ii.next();
				if (obj instanceof AdhocTreeFieldSet){
					AdhocTreeFieldSet fieldSet = (AdhocTreeFieldSet)obj;
					// The nested node is stored under its own URI before its children, so a child
					// sharing that URI replaces it.
					result.put(fieldSet.getTreeUri(), fieldSet);
					result.putAll(fieldSet.getTreeAsMap());
				} else {
					AdhocField field = (AdhocField)obj;
					// Fields are keyed by their adhoc.tree.uri property rather than by name.
					String treeUri = field.getProperty("adhoc.tree.uri");
					result.put(treeUri, field);
				}
					
			}
		}
		return result;
	}
	
	
	/**
	 * 
	 * @return Map of org.apache.commons.collections.map.HashedMap containing all fields id<->value in the tree
	 */
	public Map getAllFieldsAsMap(){
		Map result = new HashedMap();

		if (fields.isEmpty()){
			return result;
		} else {
			
			Iterator ii = fields.iterator();
			while (ii.hasNext()) {
				Object obj = ii.next();
				if (obj instanceof AdhocTreeFieldSet){
					AdhocTreeFieldSet fieldSet = (AdhocTreeFieldSet)obj;
					result.putAll(fieldSet.getAllFieldsAsMap());
				} else {
					AdhocField field = (AdhocField)obj;
					result.put(field.getName(), field);
				}
					
			}
		}
		return result;
	}
	
	
}
