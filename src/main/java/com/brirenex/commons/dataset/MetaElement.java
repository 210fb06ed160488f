/*
 * A named metadata node with an id, a display value, string properties and a parent holder; it can
 * copy its state from another element and accept a visitor.
 */
package com.brirenex.commons.dataset;

import java.util.Map;

public interface MetaElement {
		
	public static final String PROP_DISPLAY = "adhoc.display";

	public String getName();
	
	public String getId();
	
	public String getDisplay();
	
	public Map<String, String> getPropertyMap();
	
	public String getProperty(String name);
				
	public MetaHolder<?> getParentElement();
	
	public void copy(MetaElement metaElement);
	
	public void setParentElement(MetaHolder<?> parentElement);
	
	public void setId(String id);
	
    public void accept(Visitor visitor);
	
	static interface Visitor {
		public void visit(MetaElement metaElement);
	}

}
