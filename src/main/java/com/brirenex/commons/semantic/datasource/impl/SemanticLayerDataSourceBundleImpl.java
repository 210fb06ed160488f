/*
 * Holds a data source label bundle as a resource reference plus a locale string. The two extra
 * setters wrap a file resource or a repository URI in a new reference, so every setter ends up
 * storing a ResourceReference.
 */
package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.io.Serializable;

public class SemanticLayerDataSourceBundleImpl implements SemanticLayerDataSourceBundle, Serializable {
    private ResourceReference bundle;
    private String localeStr;

    public ResourceReference getBundle() {
        return bundle;
    }

    public void setBundle(ResourceReference bundle) {
        this.bundle = bundle;
    }

    /**
     * Goes through setBundle(ResourceReference), so a later call of any bundle setter replaces the
     * bundle set before.
     */
    public void setBundle(FileResource bundle) {
        setBundle(new ResourceReference(bundle));
    }

    public void setBundleReference(String referenceURI) {
        setBundle(new ResourceReference(referenceURI));
    }

    public String getLocaleStr() {
        return localeStr;
    }

    public void setLocaleStr(String localeStr) {
        this.localeStr = localeStr;
    }
}
