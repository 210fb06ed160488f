package com.brirenex.commons.xml;

/**
 * Customizable class interface for initializing custom class objects
 * when initially created by EasyXML.
 *
 */
public interface EasyXMLInittable
{
    /**
     * called when object creation is complete
     */
    void easyXMLisDone();
}
