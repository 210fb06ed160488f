/*
 * Builds a new SecurityResolverImpl on each call. Every resolver it builds shares the one injected
 * script runner, which evaluates each grant's principal expression.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.groovy.ScriptRunner;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolverFactory;

import javax.annotation.Resource;

/**
 * Makes resolvers that check grants against the user authenticated on the current thread.
 */
public class SecurityResolverFactoryImpl implements SemanticLayerSecurityResolverFactory {

	/**
	 * Injected by name from the container and null until then; a resolver built with a null runner
	 * can still decide grants that have no principal expression.
	 */
	@Resource(name = "groovyRunnerFactory")
	private ScriptRunner scriptRunner;

	public SemanticLayerSecurityResolver newSecurityResolver(SecurityDefinition securityDefinition) {
		return new SecurityResolverImpl(securityDefinition, scriptRunner);
	}
}
