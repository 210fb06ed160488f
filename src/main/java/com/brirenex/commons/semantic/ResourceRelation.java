/*
 * A resource linking two sides, each a referenced id with a nullability flag.
 */
package com.brirenex.commons.semantic;

public interface ResourceRelation extends ResourceObject {

	Side getLeftSide();

	Side getRightSide();

	interface Side {
		String getRefId();
		boolean isNullable();
	}
}
