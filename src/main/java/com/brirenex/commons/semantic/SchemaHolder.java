/*
 * Holds four untyped lists that callers fill through the getters: unknown resources, JDBC query
 * data set resources, unknown item groups and unknown items. The constructor gives each field an
 * empty list, so a getter returns null only after a setter has stored null.
 */
package com.brirenex.commons.semantic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SchemaHolder implements Serializable{
	private List unknownResources = null;
	private List jdbcQueryDataSetResources = null;
	private List unknownItemGroups = null;
	private List unknownItems = null;


	@SuppressWarnings("unchecked")
	public SchemaHolder() {
		jdbcQueryDataSetResources = new ArrayList();
		unknownResources =  new ArrayList();
		unknownItemGroups = new ArrayList();
		unknownItems = new ArrayList();
	}
	public List getUnknownResources() {
		return unknownResources;
	}
	public void setUnknownResources(List unknownResources) {
		this.unknownResources = unknownResources;
	}
	public List getJdbcQueryDataSetResources() {
		return jdbcQueryDataSetResources;
	}
	public void setJdbcQueryDataSetResources(List jdbcQueryDataSetResources) {
		this.jdbcQueryDataSetResources = jdbcQueryDataSetResources;
	}
	public List getUnknownItemGroups() {
		return unknownItemGroups;
	}
	public void setUnknownItemGroups(List unknownItemGroups) {
		this.unknownItemGroups = unknownItemGroups;
	}
	public List getUnknownItems() {
		return unknownItems;
	}
	public void setUnknownItems(List unknownItems) {
		this.unknownItems = unknownItems;
	}
	
	/**
	 * Empties the current lists in place rather than replacing them, so list references already
	 * handed out by the getters see the cleared state. A null stored through a setter makes this
	 * throw NullPointerException.
	 */
	public void clear(){
		jdbcQueryDataSetResources.clear();
		unknownResources.clear();
		unknownItemGroups.clear();
		unknownItems.clear();
	}
	
}
