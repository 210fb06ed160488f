package com.brirenex.commons.dimengine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Members keep the order of addMember calls. The type stays null until setType is called.
 */
public class DimensionImpl implements Dimension {

	private String type;
	private List<DimensionMember> members = new ArrayList();
	
	@Override
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void addMember(DimensionMember member) {
		members.add(member);
	}

	@Override
	public DimensionMember getMember(int i) {
		return (DimensionMember)members.get(i);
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
