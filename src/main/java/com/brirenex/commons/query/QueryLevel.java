package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldReference;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;

public interface QueryLevel extends FieldReference, ReferenceDescriptor {
	
	/**
	 * This may be the name of the field, or in the case of a dimension level
	 *  or a group level in a tree, this is can be a custom name
	 *  or a "level" name for user display purposes.
	 *  
	 * @return names for display or commands
	 */
	String getName();
	
	Field getField();

	String getType();
	
	Type getLevelType();
	
	/**
	 * TOP and DETAIL carry a reserved field name that BaseQueryLevel uses as the level name.
	 * NORMAL carries null, and its name comes from the field.
	 */
	static public enum Type {
		TOP("_top_level_") , 
		NORMAL(null),
		DETAIL("_detail_level_");
		
		private String fieldName;
		
		private Type(String fieldName){
			this.fieldName=fieldName;
		}
		
		public String getFieldName(){
			return fieldName;
		}
	}
	
	boolean isExpanded();
	
	void setExpanded(boolean expanded);
	
	String getCategorizerName();
	
	String getMask();
	
	boolean isMeasuresLevel();
	
	boolean isIncludeAll();
	
	/**
	 * BaseQueryLevel returns Integer.MAX_VALUE unless a limit has been set.
	 */
	int getMaxMembers();
	
}
