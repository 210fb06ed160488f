package com.brirenex.jasperserver.api.engine.common.service;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

/** Stand-in for the host server's SecurityContextProvider (the server is not part of this program): only the members this code calls. */
public interface SecurityContextProvider {
    /** The user of the current request. */
    User getContextUser();
}
