package com.brirenex.commons.dimengine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Members keep the order of addMember calls. The type stays null until setType is called.
 */
public class DimensionImpl implements Dimension {

	private String type;
	private String fieldName;
	/**
	 * Off until setIncludeAll is called: members are then listed without their "All" total.
	 */
	private boolean includeAll;
	private List<DimensionMember> members = new ArrayList();
	
	@Override
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public boolean isIncludeAll() {
		return includeAll;
	}

	public void setIncludeAll(boolean includeAll) {
		this.includeAll = includeAll;
	}

	/**
	 * The first member that is the "All" total, or null when there is none.
	 */
	@Override
	public DimensionMember getAll() {
		for (DimensionMember member : members) {
			if (member.isAll()) {
				return member;
			}
		}
		return null;
	}

	public void addMember(DimensionMember member) {
		members.add(member);
	}

	@Override
	public DimensionMember getMember(int i) {
		return members.get(i);
	}

	@Override
	public Iterator<DimensionMember> iterator() {
		return members.iterator();
	}

	@Override
	public int size() {
		return members.size();
	}

}
