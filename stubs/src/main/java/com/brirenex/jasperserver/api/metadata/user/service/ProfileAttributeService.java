package com.brirenex.jasperserver.api.metadata.user.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;

import java.util.List;

/** Stand-in for the host server's ProfileAttributeService (the server is not part of this program): only the members this code calls. */
public interface ProfileAttributeService {

	/** The attributes of the current user of the category (all categories when null). */
	List<ProfileAttribute> getCurrentUserProfileAttributes(ExecutionContext context, ProfileAttributeCategory category);
}
