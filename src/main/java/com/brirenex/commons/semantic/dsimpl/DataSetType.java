package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.xml.ClassMapping;

/**
 * A kind of semantic layer data set: its type name (e.g. "jdbcTable"), the prototype bean that
 * creates one, and the XML element it reads from and writes to.
 */
public class DataSetType {
    private String typeName;
    private String templateBeanName;
    private ClassMapping easyXMLClassMapping;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTemplateBeanName() {
        return templateBeanName;
    }

    public void setTemplateBeanName(String templateBeanName) {
        this.templateBeanName = templateBeanName;
    }

    public ClassMapping getEasyXMLClassMapping() {
        return easyXMLClassMapping;
    }

    public void setEasyXMLClassMapping(ClassMapping easyXMLClassMapping) {
        this.easyXMLClassMapping = easyXMLClassMapping;
    }
}
