/*
 * Writes a Class value as an element whose text is the class's fully qualified name, and reads it
 * back by loading the class named in that text.
 */
package com.brirenex.commons.xml;

import org.jdom.Element;

/**
 * ClassMapping implementation for writing java.lang.Class.
 * 
 */
public class ClassClassMapping extends PrimitiveClassMapping {

    public ClassClassMapping(String elementName, String className) {
        super(elementName, className);
    }
    
    public Element createElement(Object obj, String propName) {
        String name = propName;
        // Without a property name, the mapping's own element name is used.
        if (name == null) {
            name = getElementName();
        }

        Element e = getEasyXML().newElement(name);
        Class c = (Class) obj;
        e.setText(c.getName()); 
        return e;
    }

    public Object createObject(Element e, Class propType) throws Exception {
        try {
            // propType is ignored; the element text alone picks the class, and any loading failure
            // is rethrown naming that text.
            return Class.forName(e.getText());
        } catch (Exception ex) {
            throw new Exception("Exception loading class " + e.getText(), ex);
        }
    }

}
