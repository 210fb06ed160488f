package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.semantic.SecurityDefinition;

/**
 * Makes the security resolver of a domain from its security definition.
 */
public interface SemanticLayerSecurityResolverFactory {
    SemanticLayerSecurityResolver newSecurityResolver(SecurityDefinition securityDefinition);
}
