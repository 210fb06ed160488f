package com.brirenex.commons.semantic.staging;

import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;

public class DataStagingHelper {
	
	/**
	 * Returns false for a /public/ resource that is parametrized but not with server attributes.
	 * Returns false for any other resource parametrized with user attributes. Otherwise returns
	 * true; uri must not be null.
	 */
	public static boolean isStagingValid(Object resource, String uri, ProfileAttributesResolver profileAttributesResolver){
		boolean isStaging = true;
		//Resource is a Public Resource
		if (uri.startsWith("/public/")) {
			//resource is parametrized but not with any Server attributes
			if (profileAttributesResolver.isParametrizedResource(resource)
					&& !profileAttributesResolver.isParametrizedResource(
							resource, ProfileAttributeCategory.SERVER)) {
				isStaging = false;
			}

		} else {
			//resource is parametrized on any User attributes
			if (profileAttributesResolver.isParametrizedResource(resource)
					&& profileAttributesResolver.isParametrizedResource(
							resource, ProfileAttributeCategory.USER)) {
				isStaging = false;
			}
		}
		return isStaging;
	}

}
