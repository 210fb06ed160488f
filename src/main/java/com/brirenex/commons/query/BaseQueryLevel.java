/*
 * Describes one level of a query axis: its field, display name, expansion, categorizer, mask,
 * member limit and source descriptors. A level is built from a field, from a type that supplies
 * the name while leaving the field null, or as a copy of another level. Sources are always held as
 * an immutable set and are replaced as a whole by setSources or checkSources.
 */
package com.brirenex.commons.query;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.Set;

public class BaseQueryLevel implements QueryLevel, Serializable {

	private Field field;
	private String name;
	private boolean expanded = true;
	
	private String categorizerName;
	private String mask;
	
	private boolean includeAll = true;
	
	private Type levelType;
	
	private int maxMembers = Integer.MAX_VALUE;
	
	private boolean measuresLevel = false;
	private ImmutableSet<SourceDescriptor> sources;

	public BaseQueryLevel(Field field, String name) {
		this.field = field;
		this.name = name;
		this.levelType = Type.NORMAL;
		this.sources = ImmutableSet.of();
	}
	
	public BaseQueryLevel(Field field) {
		this(field, null);
	}
	
	/**
	 * The name comes from the type, e.g. TOP gives "_top_level_"; the field stays null, so getType
	 * reports "java.lang.Object".
	 */
	public BaseQueryLevel(Type type) {
		// Support for top & details "levels"
		this.levelType = type;
		this.name = levelType.getFieldName();
		this.sources = ImmutableSet.of();
	}
	
	/**
	 * Copies the other level's settings and sources (none gives an empty set).
	 */
	public BaseQueryLevel(QueryLevel anotherQueryLevel){
		this.field = anotherQueryLevel.getField();
		this.name = anotherQueryLevel.getName();
		this.expanded = anotherQueryLevel.isExpanded();
		this.categorizerName = anotherQueryLevel.getCategorizerName();
		this.mask = anotherQueryLevel.getMask();
		this.includeAll = anotherQueryLevel.isIncludeAll();
		this.levelType = anotherQueryLevel.getLevelType();
		this.maxMembers = anotherQueryLevel.getMaxMembers();
		this.measuresLevel = anotherQueryLevel.isMeasuresLevel();
		this.sources = anotherQueryLevel.getSources() == null ? ImmutableSet.<SourceDescriptor>of()
				: ImmutableSet.copyOf(anotherQueryLevel.getSources());
	}

	public Field getField() {
		return field;
	}
	
	public void setField(Field field){
		this.field = field;
	}

	public String getName() {
		// An explicit name wins; a null name falls back to the field's own name.
		return name != null ? name : field.getName();
	}

	public String getType() {
		// With no field the type is reported as "java.lang.Object".
		return field == null ? "java.lang.Object" : field.getType();
	}
	

	public boolean isMeasuresLevel() {
		return measuresLevel;
	}

	public boolean isExpanded() {
		return expanded;
	}
	
	public void setExpanded(boolean expanded){
		this.expanded = expanded;
	}
	
	public String getCategorizerName(){
		return categorizerName;
	}
	
	public void setCategorizerName(String name){
		this.categorizerName = name;
	}
	
	public String getMask(){
		return mask;
	}
	
	public void setMask(String mask){
		this.mask = mask;
	}
	
	public boolean isIncludeAll(){
		return includeAll;
	}
	
	public int getMaxMembers(){
		return maxMembers;
	}
	
	public void setMaxMembers(int maxMembers){
		this.maxMembers = maxMembers;
	}
	
	public void setIncludeAll(boolean includeAll){
		this.includeAll = includeAll;
	}
	
	public Type getLevelType() {
		return levelType;
	}

	/**
	 * Derives name, type and kind from the field, or empty strings and Kind.ANY when there is
	 * none, then replaces the sources with whatever SrcUtils.checkFirstOrCreate returns for them
	 * and the current sources.
	 */
	public void checkSources() {
		String name = getField() == null ? "" : getField().getName();
		String type = getField() == null ? "" : getType();
		SourceDescriptor.Kind kind = getField() == null ? SourceDescriptor.Kind.ANY 
				: SourceDescriptor.Kind.valueOfOrAny(getField().getKind().toString());
		sources = SrcUtils.checkFirstOrCreate(name, type, kind, sources);
	}

	public void setSources(Set<SourceDescriptor> sources) {
		// Copies into an immutable set, so later changes to the caller's set do not reach this
		// level.
		this.sources = ImmutableSet.copyOf(sources);
	}

	public ImmutableSet<SourceDescriptor> getSources() {
		return sources;
	}
	
}
