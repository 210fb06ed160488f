/*
 * Maps a value class that has a String constructor to an element whose text is the value's
 * toString, and back again by calling that constructor with the element text. EasyXML registers
 * one of these for each wrapper type and for String.
 */
package com.brirenex.commons.xml;

import java.lang.reflect.Constructor;

import org.jdom.Element;

public class PrimitiveClassMapping extends ClassMapping
{
    public PrimitiveClassMapping(String elementName, String className)
    {
        setElementName(elementName);
        setFullClassName(className);
    }

    @Override
    public Element createElement(Object obj, String propName)
    {
        // A given property name names the element, and otherwise the registered element name does;
        // for example, Integer 5 under property count becomes a count element with text 5.
        String name = propName;
        if (name == null)
        {
            name = getElementName();
        }
        Element e = getEasyXML().newElement(name);
        e.setText(obj.toString());
        return e;
    }

    @Override
	public Object createObject(Element e, Class propType)
			throws Exception {
		Class<? extends Object> type = null;
		try {
			type = (Class<? extends Object>) Class
					.forName(getFullClassName());

			Constructor<? extends Object> ctor = type
					.getConstructor(new Class[] { String.class });
			return ctor.newInstance(new Object[] { e.getText() });
		} catch (Exception ex) {
			// Loading and construction share one catch block. A type that is still null means
			// loading failed, so the two messages tell the cases apart.
			if (type == null) {
				throw new Exception("Exception loading class "
						+ getFullClassName(), ex);
			}

			throw new Exception("Exception instantiating class "
					+ type.getName(), ex);
		}
	}
    
    @Override
    public boolean compare(Object obj1, Object obj2) throws Exception
    {
        // Two nulls are equal; otherwise compareTo must return 0.
        Comparable c1 = (Comparable) obj1;
        if (c1 == null)
        {
            return (obj2 == null);
        }
        
        return (obj2 != null && c1.compareTo(obj2) == 0);
    }

    @Override
    protected boolean wrapWithPropertyElement(String propName)
    {
        return false;
    }

}
