package com.brirenex.commons.xml;

/**
 * An interface for the pseudo annotations used over getters to 
 * specify information about that property used by 
 * EasyXML to customize how it refines the XML serialization of this object. 
 *
 */
public interface EasyXMLMapping
{
    /** return the name of the element/attr that should be treated as a 
     *  reference back to the object that created/referenced this object.
     */
    String getParentPropertyName();
    
    /**
     * return how a particular property of this class should be handled by EasyXML.
     * @param propName the name of the property to return information about.
     * @return the Mapping definition for the property.
     */
    EasyXML.Mapping getPropertyXMLMapping(String propName); 
}
