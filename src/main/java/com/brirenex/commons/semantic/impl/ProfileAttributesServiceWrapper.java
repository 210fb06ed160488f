package com.brirenex.commons.semantic.impl;

import com.brirenex.jasperserver.api.JSProfileAttributeException;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.UserAndRoleConfiguration;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCache;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributeCacheKey;
import com.brirenex.jasperserver.dto.common.AttributeErrorCode;

import java.util.List;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Implements store for expressions like '${profileVariableName}'
 * which substituted by JS server engine with profile value.
 * Internal values cache is built in.
 */
public class ProfileAttributesServiceWrapper {

    private ProfileAttributeService profileAttributeService;
    private MessageSource messageSource;
    private List<ProfileAttributeCategory> profileAttributeCategories;
    private ProfileAttributeCache profileAttributeCache;
    protected UserAndRoleConfiguration configuration;


    public void setProfileAttributeService(ProfileAttributeService profileAttributeService) {
        this.profileAttributeService = profileAttributeService;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setProfileAttributeCategories(List<ProfileAttributeCategory> profileAttributeCategories) {
        this.profileAttributeCategories = profileAttributeCategories;
    }

    public void setProfileAttributeCache(ProfileAttributeCache profileAttributeCache) {
        this.profileAttributeCache = profileAttributeCache;
    }

    public void setConfiguration(UserAndRoleConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Gets profile attribute value for specified name and profile attribute category.
     *
     * @param attrName user profile attribute name
     * @param category profile attribute category code (null allowed)
     * @param required throw or not exception when attribute doesn't exist
     * @return profile attribute
     */
    public ProfileAttribute getAttribute(String attrName, String category, boolean required) {
        ProfileAttributeCategory profileAttributeCategory = null;

        if (category != null) {
            try {
                // Category codes match the enum constants without regard to case, so
                // "hierarchical" and "HIERARCHICAL" pick the same category. An unknown code throws
                // at once rather than falling back to a null category.
                profileAttributeCategory = ProfileAttributeCategory.valueOf(category.toUpperCase());
            } catch (IllegalArgumentException e) {
                // The message arguments include the configured categories so the caller can see
                // which codes are accepted.
                String[] args = {category, attrName, profileAttributeCategories.toString()};
                String localizedMessage =
                        messageSource.getMessage(AttributeErrorCode.PROFILE_ATTRIBUTE_SUBSTITUTION_CATEGORY_INVALID.toString(), args, LocaleContextHolder.getLocale());
                throw new JSProfileAttributeException(localizedMessage,
                        AttributeErrorCode.PROFILE_ATTRIBUTE_SUBSTITUTION_CATEGORY_INVALID.createDescriptor((Object[]) args));
            }
        }

        // if found attribute was cached then simply return it
        ProfileAttributeCacheKey key = new ProfileAttributeCacheKey();
        // The key carries the name, category, required flag and current user, so cached entries
        // are kept per user and per lookup variant.
        key.setAttributeName(new String[]{attrName});
        key.setProfileAttributeCategory(profileAttributeCategory);
        key.setRequired(required);
        key.setCurrentLoggedInUser(getCurrentUser());

        ProfileAttribute cachedAttr = (ProfileAttribute) profileAttributeCache.getItem(key);
        if (cachedAttr != null) {
            return cachedAttr;
        }

        // A null category is passed to the service as is.
        List<ProfileAttribute> profileAttributes = profileAttributeService.getCurrentUserProfileAttributes(ExecutionContextImpl.getRuntimeExecutionContext(), profileAttributeCategory);
        if (profileAttributes != null) {
            for (ProfileAttribute profileAttribute : profileAttributes) {
                // Names compare exactly and with case. The first match in the service's order
                // wins.
                if (profileAttribute.getAttrName().equals(attrName)) {
                    // save in cache and returns found attribute
                    profileAttributeCache.addItem(key, profileAttribute);
                    return profileAttribute;
                }
            }
        }

        // if reached here then attribute was not found and we should just returns nothing - like attribute is not mandatory and there is no such attribute
        if (!required) {
            return null;
        }

        // if reached here then attribute was not found and is mandatory - we should fail here with error
        String categoryLabel;
        // With no category given, the error reports the hierarchical category label.
        if (profileAttributeCategory != null) {
            categoryLabel = profileAttributeCategory.getLabel();
        } else {
            categoryLabel = ProfileAttributeCategory.HIERARCHICAL.getLabel();
        }
        String[] args = {attrName, categoryLabel};
        String localizedMessage =
                messageSource.getMessage(AttributeErrorCode.PROFILE_ATTRIBUTE_SUBSTITUTION_NOT_FOUND.toString(), args, LocaleContextHolder.getLocale());
        throw new JSProfileAttributeException(localizedMessage,
                AttributeErrorCode.PROFILE_ATTRIBUTE_SUBSTITUTION_NOT_FOUND.createDescriptor((Object[]) args));
    }

    /**
     * Gets optional profile attribute value for specified name and profile attribute category.
     *
     * @param attrName user profile attribute name
     * @param category profile attribute category code (null allowed)
     * @return profile attribute or null if there is no such attribute
     */
    public ProfileAttribute getAttribute(String attrName, String category) {
        // Optional lookup: returns null instead of throwing when the attribute is absent. An
        // invalid category code still throws.
        return getAttribute(attrName, category, false);
    }


    /**
     * Builds the user part of the cache key and requires an authentication in the security
     * context. A tenant-qualified principal gets the tenant id after the configured separator; for
     * example, with separator "|", user "joe" in tenant "org1" gives "joe|org1". Without a tenant
     * id the plain name is used.
     */
    protected String getCurrentUser() {
        String result;
        Authentication authenticationToken =
                SecurityContextHolder.getContext().getAuthentication();
        String name = authenticationToken.getName();

        if (authenticationToken.getPrincipal() instanceof TenantQualified) {
            TenantQualified tenantQualified = (TenantQualified) authenticationToken.getPrincipal();
            String tenantId = tenantQualified.getTenantId();
            result = tenantId != null ? name + configuration.getUserNameSeparator() + tenantId : name;
        } else {
            result = name;
        }

        return result;
    }
}
