/*
 * A query field whose id is a dot-separated path of group ids ending in an item id, carrying a
 * resource id and an expression string, all exposed to EasyXML as attributes.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.xml.EasyXML;

public class QueryFieldImpl extends IdentifiedObjectImpl implements QueryField {

	private String resourceId;
	private String expression;
	
	public QueryFieldImpl() {
		super();
	}

	/**
	 * itemID could be 0-n dot delimited, starting highest level group followed by item
	 */
	@EasyXML.MapToAttribute
	public String getItemId() {
		// Takes the last path segment, e.g. "Sales.Region.city" gives "city"; a null or empty id
		// makes parseQueryFieldId throw, which is turned into a null result.
		String[] parts = null;
		try {
			parts = QueryImpl.parseQueryFieldId(getId());			
		} catch(Exception e) {
			return null;
		}
		return parts[parts.length -1];
	}

	@EasyXML.MapToAttribute
	public String getResourceId() {
		return resourceId;
	}
	
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	public void setExpression(String expr) {
		expression = expr;
	}

	@EasyXML.MapToAttribute
	public String getExpression() {
		return expression;
	}


}
