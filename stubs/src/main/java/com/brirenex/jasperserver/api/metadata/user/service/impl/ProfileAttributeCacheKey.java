package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;

import java.util.Arrays;
import java.util.Objects;

/** Stand-in for the host server's ProfileAttributeCacheKey (the server is not part of this program): a value key of the members this code sets. */
public class ProfileAttributeCacheKey {

	private String[] attributeName;
	private ProfileAttributeCategory profileAttributeCategory;
	private boolean required;
	private String currentLoggedInUser;

	public void setAttributeName(String[] attributeName) {
		this.attributeName = attributeName;
	}

	public void setProfileAttributeCategory(ProfileAttributeCategory profileAttributeCategory) {
		this.profileAttributeCategory = profileAttributeCategory;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setCurrentLoggedInUser(String currentLoggedInUser) {
		this.currentLoggedInUser = currentLoggedInUser;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ProfileAttributeCacheKey)) {
			return false;
		}
		ProfileAttributeCacheKey k = (ProfileAttributeCacheKey) o;
		return Arrays.equals(attributeName, k.attributeName) && profileAttributeCategory == k.profileAttributeCategory
				&& required == k.required && Objects.equals(currentLoggedInUser, k.currentLoggedInUser);
	}

	public int hashCode() {
		return Objects.hash(Arrays.hashCode(attributeName), profileAttributeCategory, required, currentLoggedInUser);
	}
}
