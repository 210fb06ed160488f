/*
 * Models an ad hoc dimension built either from an olap4j Dimension or from a plain AdhocField. It
 * keeps its levels in insertion order, a map from level unique name to level, and the unique names
 * of levels shown by default. addLevel updates all three, while setLevels replaces only the list
 * and leaves the map and default set as they were. getLevelsByHierarchy regroups the list by
 * hierarchy, and clone rebuilds the map from the copied levels and points each one back at the
 * copy.
 */
package com.brirenex.commons.adhoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.util.CloneUtils;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.olap4j.OlapException;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

public class AdhocDimension extends AdhocField implements Serializable {
	public static final String MEASURES_NAME = "Measures";
	private Dimension.Type dimensionType;
	private List<AdhocLevel> levels = new ArrayList<AdhocLevel>();
	@JsonIgnore
	private Map<String, AdhocLevel> levelMap = new HashMap<String, AdhocLevel>();
	private boolean expandSingleVisibleLevel;
	private boolean isParentChildDimension;
	private Set<String> defaultVisibleLevels = new HashSet<String>();
	/**
	 * Only the olap4j constructor sets this; dimensions built from fields keep 1.
	 */
	private int hierarchyCount = 1;
	
	private AdhocDimension(String name, String type) {
		super(name, type);
		setKind(Field.Kind.DIMENSION);
	}

	private AdhocDimension(String name, String type, ImmutableSet<SourceDescriptor> sources){
		super(name, type, sources);
		setKind(Field.Kind.DIMENSION);
	}
	
	public AdhocDimension(org.olap4j.metadata.Dimension dimension) throws OlapException {
		this(dimension.getName(), String.class.getName());

		hierarchyCount = dimension.getHierarchies().size();
		setDimensionType(dimension.getDimensionType());
		
		String caption = dimension.getCaption();
		// A null caption falls back to the dimension name.
		setDisplay(caption == null? dimension.getName() : caption);
		setDescription(dimension.getDescription());
		setExpandSingleVisibleLevel(true);
		setVisible(dimension.isVisible());
		// Scans every member of every level, so the cost grows with the size of the dimension.
		isParentChildDimension = setParentChildDimensionStatus(dimension);
	}
	
	private AdhocDimension(AdhocField field, Dimension.Type dimensionType) {
		this(field.getName(), field.getType(), ImmutableSet.copyOf(field.getSources()));
		
		setKind(Field.Kind.DIMENSION);
		setDescription(field.getDescription());
		setDimensionType(dimensionType);
		String display = field.getDisplay();
		if(display == null) {
			display = field.getName();
		}
		setDisplay(display);
		setMask(field.getMask());
		// Field-based dimensions never expand a single visible level and are never parent-child.
		setExpandSingleVisibleLevel(false);
		isParentChildDimension = false;

		// Only these two properties are carried over from the field, besides description and mask.
		Optional.ofNullable(field.getProperty("previous.display"))
				.ifPresent(label -> setProperty("previous.display", label));

		Optional.ofNullable(field.getProperty("semantic.item.label"))
				.ifPresent(domainLabel -> setProperty("semantic.item.label", domainLabel));
	}

	public void setLevels(List<AdhocLevel> levels) {
		this.levels = levels;
	}
	
	public void addLevel(AdhocLevel level) {
		addLevel(level, false);
	}
	
	public void addLevel(AdhocLevel level, boolean visibleByDefault) {
		levels.add(level);
		// A duplicate unique name adds a second list entry, but the map keeps only the later
		// level.
		levelMap.put(level.getUniqueName(), level);

		if(visibleByDefault)
			defaultVisibleLevels.add(level.getUniqueName());
	}

	public List<AdhocLevel> getLevels() {
		return levels;
	}
	
	/**
	 * Keeps list order within each group. For example, levels A(h1), B(null), C(h1) give
	 * {h1:[A,C], <dimension name>:[B]}.
	 */
	public Map<String, List<AdhocLevel>> getLevelsByHierarchy() {
		Map<String, List<AdhocLevel>> levelsByHierarchyMap = new HashMap<String, List<AdhocLevel>>();
		List<AdhocLevel> defaultHierarchy = new ArrayList<AdhocLevel>();
		for (AdhocLevel adhocLevel : levels) {
			String hierarchyName = adhocLevel.getHierarchyUniqueName();
			if(hierarchyName == null){
				defaultHierarchy.add(adhocLevel);
				continue;
			}
			List<AdhocLevel> adhocLevelList = levelsByHierarchyMap.get(hierarchyName);
			if (adhocLevelList != null) {
				adhocLevelList.add(adhocLevel);
			} else {
				adhocLevelList = new ArrayList<AdhocLevel>();
				adhocLevelList.add(adhocLevel);
				levelsByHierarchyMap.put(hierarchyName, adhocLevelList);
			}
		}
		// If any level had a null hierarchyName, then it is "this" dimension's name
		if(!defaultHierarchy.isEmpty()){
			// If a hierarchy is already named like the dimension, this replaces its list.
			levelsByHierarchyMap.put(this.getName(), defaultHierarchy);
		}
		return levelsByHierarchyMap;
	}
	
	public Set<String> getDefaultVisibleLevels() {
		return this.defaultVisibleLevels;
	}

	public AdhocLevel getLevel(String levelName) {
		return levelMap.get(levelName);
	}

	public void setDimensionType(Dimension.Type dimensionType) {
		this.dimensionType = dimensionType;
	}

	public Dimension.Type getDimensionType() {
		return dimensionType;
	}
	
	public int getHierarchyCount(){
		return hierarchyCount;
	}

	public boolean isMeasureDimension(){
		return dimensionType.equals(Dimension.Type.MEASURE);
	}
	
	public static AdhocDimension newNonMeasureDimension(AdhocField f){
		// UNKNOWN marks any dimension that is not the measure dimension.
		return new AdhocDimension(f, Dimension.Type.UNKNOWN);
	}
	
	public static AdhocDimension newMeasureDimension(){
		String type = String.class.getName();
		// A constant field named Measures with a resolved source becomes the single measure
		// dimension.
		AdhocField constantField = new AdhocField(MEASURES_NAME, type, ImmutableSet.of(SourceDescriptor.ofResolved(MEASURES_NAME, type)));
		return new AdhocDimension(constantField, Dimension.Type.MEASURE);
	}
	
	public void setExpandSingleVisibleLevel(boolean expandSingleVisibleLevel) {
		this.expandSingleVisibleLevel = expandSingleVisibleLevel;
	}

	public boolean isExpandSingleVisibleLevel() {
		return expandSingleVisibleLevel;
	}

	/**
	 * Hierarchies are checked in order, and the first one with more than two levels ends the scan
	 * with false. Otherwise, the first member whose depth differs from its level's depth gives
	 * true. For example, with levels at depths 0 and 1, a member at depth 3 under level 1 gives
	 * true.
	 */
	private boolean setParentChildDimensionStatus(org.olap4j.metadata.Dimension dimension) throws OlapException {
		for (Hierarchy h: dimension.getHierarchies()) {
			if(h.getLevels().size() > 2) return false;
			for(Level l : h.getLevels()) {
				for(Member m : l.getMembers()) {
					if(m.getDepth() != l.getDepth()) {
						return true;
					}
				}
			}		
		}
		return false;
	}
	
	public boolean isParentChildHierarchy() {
		return isParentChildDimension;
	}
	
	@Override
	public AdhocDimension clone() {
		AdhocDimension copy = (AdhocDimension)super.clone();
		
		copy.dimensionType = dimensionType;
		copy.isParentChildDimension = isParentChildDimension;
		copy.expandSingleVisibleLevel = expandSingleVisibleLevel;
		copy.hierarchyCount = hierarchyCount;
		copy.levels = CloneUtils.cloneList(levels);
		// The copied levels must reference the copy, not the original dimension.
		for(AdhocLevel l: copy.levels) {
			l.setDimension(copy);
		}
		// The map is rebuilt from the copy's levels so getLevel on the copy returns those levels,
		// and a new default set keeps later edits from reaching the original.
		copy.levelMap = new HashMap<String, AdhocLevel>();
		copy.defaultVisibleLevels = new HashSet<String>(defaultVisibleLevels);
		for(AdhocLevel l: copy.levels) {
			copy.levelMap.put(l.getUniqueName(), l);
		}
		return copy;
	}
}
