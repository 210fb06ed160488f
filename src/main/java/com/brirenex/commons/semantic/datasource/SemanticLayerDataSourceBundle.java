package com.brirenex.commons.semantic.datasource;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

/**
 * A label bundle of a semantic layer data source: a properties file and its locale.
 */
public interface SemanticLayerDataSourceBundle {
    ResourceReference getBundle();
    void setBundle(ResourceReference bundle);
    void setBundle(FileResource bundle);
    void setBundleReference(String referenceURI);

    /**
     * The locale as a string such as "fr_CA"; "" for the default bundle.
     */
    String getLocaleStr();
    void setLocaleStr(String localeStr);
}
