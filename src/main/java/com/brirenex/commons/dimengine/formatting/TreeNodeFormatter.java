package com.brirenex.commons.dimengine.formatting;

import com.brirenex.commons.dimengine.DimensionMember;

/**
 * Gives a tree node its name: the member's name, which does not depend on locale or mask, so that
 * children lookups by name, tree paths and the "All" lookups stay stable. A member without a name
 * gives "".
 */
public class TreeNodeFormatter {

	public String format(DimensionMember member) {
		String name = member.getName();
		return name == null ? "" : name;
	}
}
