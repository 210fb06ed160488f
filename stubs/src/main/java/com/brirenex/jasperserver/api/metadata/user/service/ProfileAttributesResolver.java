package com.brirenex.jasperserver.api.metadata.user.service;

/** Stand-in for the host server's ProfileAttributesResolver (the server is not part of this program): only the members this code calls. */
public interface ProfileAttributesResolver {
	boolean containsAttribute(String str);
	String merge(String str, String identifier);
	String merge(String str, String identifier, ProfileAttributeEscapeStrategy escapeStrategy);

	/** True if the resource (its text) holds profile attribute placeholders. */
	boolean isParametrizedResource(Object resource);

	/** True if the resource (its text) holds placeholders of attributes of the category. */
	boolean isParametrizedResource(Object resource, ProfileAttributeCategory category);
}
