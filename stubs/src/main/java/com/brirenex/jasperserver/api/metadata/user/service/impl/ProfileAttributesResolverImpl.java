package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeEscapeStrategy;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host server's ProfileAttributesResolverImpl (the server is not part of this program): only the members this code calls.
 * Replaces placeholders {attribute('name')} or {attribute('name', 'category')} with the values of a configured map of attributes; a
 * name the map lacks becomes "".
 */
public class ProfileAttributesResolverImpl implements ProfileAttributesResolver {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{attribute\\('([^']*)'(?:\\s*,\\s*'([^']*)')?\\)\\}");

    private static final Pattern CATEGORY_PLACEHOLDER = Pattern.compile("\\{attribute\\('[^']*'(?:\\s*,\\s*'([^']*)')?\\)\\}");

    private Map<String, String> attributes = new LinkedHashMap<String, String>();

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * The stand-in resolves the attributes of every resource.
     */
    public static boolean isSkipProfileAttributesResolving(Resource resource) {
        return false;
    }

    public boolean containsAttribute(String str) {
        return str != null && PLACEHOLDER.matcher(str).find();
    }

    /**
     * The text of a String or byte[] resource is searched; other resources hold no placeholders.
     */
    public boolean isParametrizedResource(Object resource) {
        return isParametrizedResource(resource, null);
    }

    /**
     * A placeholder without a category counts for any category.
     */
    public boolean isParametrizedResource(Object resource, ProfileAttributeCategory category) {
        String text = resource instanceof String ? (String) resource
                : resource instanceof byte[] ? new String((byte[]) resource) : null;
        if (text == null) {
            return false;
        }
        Matcher m = CATEGORY_PLACEHOLDER.matcher(text);
        while (m.find()) {
            if (category == null || m.group(1) == null || m.group(1).equalsIgnoreCase(category.name())) {
                return true;
            }
        }
        return false;
    }

    public String merge(String str, String identifier) {
        return merge(str, identifier, null);
    }

    public String merge(String str, String identifier, ProfileAttributeEscapeStrategy escapeStrategy) {
        if (str == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = attributes.get(m.group(1));
            if (value == null) {
                value = "";
            }
            if (escapeStrategy != null) {
                value = escapeStrategy.escape(value);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
