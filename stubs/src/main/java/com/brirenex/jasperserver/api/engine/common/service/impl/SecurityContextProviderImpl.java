package com.brirenex.jasperserver.api.engine.common.service.impl;

import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Stand-in for the host server's SecurityContextProvider (the server is not part of this program):
 * the user of the current request is the principal that Spring Security holds for it; null when
 * no server user is signed in.
 */
public class SecurityContextProviderImpl implements SecurityContextProvider {

    public User getContextUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.getPrincipal() instanceof User ? (User) authentication.getPrincipal() : null;
    }
}
