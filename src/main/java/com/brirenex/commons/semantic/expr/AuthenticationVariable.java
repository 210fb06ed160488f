/*
 * Substitution variable that hands a Spring Security Authentication to the SubstitutionVariable
 * constructor under a given name and reports its object type as AUTHENTICATION.
 */
package com.brirenex.commons.semantic.expr;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;

import org.springframework.security.core.Authentication;

public class AuthenticationVariable extends SubstitutionVariable {

	public AuthenticationVariable(String name, Authentication authentication) {
		super(name, authentication);
	}

	@Override
	public ObjectType getObjectType() {
		return ObjectType.AUTHENTICATION;
	}
}
