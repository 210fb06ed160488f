package com.brirenex.commons.semantic;

/**
 * A grant that applies to the principals matched by its principal expression.
 */
public interface AccessGrant extends IdentifiedObject {

	public abstract String getPrincipalExpression();

	public abstract void setPrincipalExpression(String principalExpression);

}
