/*
 * Converts between bean object graphs and JDOM element trees, and between those trees and UTF-8
 * XML text. Reading parses the text with SAXBuilder, creates the root object through createObject,
 * and then toObject fills it recursively from attributes, child elements and text. Writing walks
 * each object's properties through toElement and serializes the tree with XMLOutputter.
 * Collections and maps are handled here directly. Every other object goes through a ClassMapping,
 * looked up by element or class name, created on first use and cached in elementMap and classMap,
 * which are shared state of one instance along with the name maps and the namespace.
 */
package com.brirenex.commons.xml;

import com.brirenex.commons.introspect.IntrospectUtils;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Translator of an object graph to and from a compact XML representation.
 * <p>
 * Each bean object becomes an element in the XML tree. Simple properties
 * can be represented as attribute values. Complex properties (objects,
 * collections and maps) are represented as child elements. A "text" property
 * of an object is filled from the element text.
 * <p>
 * The following methods are used for the actual serialization/deserialization processing:
 * 
 * {@link #toString(Object)}, {@link #toObject(String)} and {@link #compare(Object, Object)}
 * 
 * @see ClassMapping
 * @see Mapping
 *
 */
public class EasyXML implements BeanFactoryAware
{
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.METHOD})
    public @interface Order {int value();}
    
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.METHOD})
    public @interface DefaultBooleanValue {boolean value();}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.METHOD})
    public @interface DefaultIntValue {int value();}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.METHOD})
    public @interface DefaultValue {String value();}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.METHOD})
    public @interface MapToNone {}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.METHOD})
	public @interface MapToAttribute {}
	
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.METHOD})
	public @interface MapToElement {}
	
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.METHOD})
	public @interface ParentProperty {}
	
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.METHOD})
	public @interface MapTo {Mapping value();}

    /**
     * Attribute names listed here are skipped without an error log when toObject finds no writable
     * property for them.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.TYPE})
	public @interface Unused {/** names of unused attributes */ String[] value();}

    /**
     * Inside this class the simple name Deprecated means this annotation, not
     * java.lang.Deprecated. toObject treats its listed attribute names the same way as Unused.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.TYPE})
	public @interface Deprecated {/** names of deprecated attributes */ String[] value();}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.TYPE})
    @Inherited
    public @interface MapByDefault {}
    
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.TYPE})
    public @interface ElementName {String value();}
    
	/**
	 * In toElement, Attribute writes the value's toString as an attribute, and Element nests the
	 * value's element. WrappedElement puts the value's element inside an extra element named after
	 * the property. DefaultContainer writes each collection item directly as a child, and Parent
	 * is skipped. Any other value falls to the switch default, which throws.
	 */
	public enum Mapping 
	{
		Attribute, Element, WrappedElement, DefaultContainer, Parent, None
	}

    private static Logger log = LogManager.getLogger(EasyXML.class);
	public static int dateFormatType = 3;

	public static final String ATTR_CLASS = "class";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_REF = "ref";
	/**
	 * Holds the map key on each entry element. Keys are written with toString and read back as
	 * Strings, so an Integer key 7 returns as "7".
	 */
	public static final String ATTR_KEY = "key";
	public static final String ATTR_PROPERTY = "_property";
	public static final String PROP_PARENT = "parent";
	/**
	 * Name of the property that toObject fills from an element's trimmed text.
	 */
	public static final String PROP_TEXT = "text";
	public static final String ELEMENT_ENTRY = "entry";
	public static final String ELEMENT_VALUE = "value";
	/**
	 * Charset used to turn strings into bytes before parsing, and bytes back into strings after
	 * writing.
	 */
	public static final String ENCODING = "UTF-8";
	
	private String packageName;
	
	/**
	 * Two-way name maps set by setElementToClassMap. They are consulted only when no cached
	 * ClassMapping exists, and a mapping is then created lazily.
	 */
	private Map<String,String> elementToClassMap 
		= new HashMap<String,String>();

	private Map<String,String> classToElementMap 
		= new HashMap<String,String>();

	/**
	 * ClassMapping caches by full class name and by element name, filled by addMapping. Both start
	 * with the built-in mappings registered by the no-arg constructor.
	 */
	private Map<String,ClassMapping> classMap 
			= new HashMap<String,ClassMapping>();

	private Map<String,ClassMapping> elementMap 
			= new HashMap<String,ClassMapping>();
	
	private BeanFactory beanFactory;

	/**
	 * namespaceObj stays null until setNamespace is called, so newElement adds no namespace while
	 * only this default string is set.
	 */
	private String namespace = "http://www.brirenex.com/2007/SL/XMLSchema";
	private Namespace namespaceObj;
	/**
	 * When true, toBytes wraps the root element in a Document, so XMLOutputter writes an XML
	 * declaration before it.
	 */
	private boolean outputDocument = false;
	
	/**
	 * Registers element names for String, the boxed primitive wrappers and Class, so a value such
	 * as Integer 5 is written and read as an element named int with text 5.
	 */
	public EasyXML()
	{
		addMapping(new PrimitiveClassMapping("string", "java.lang.String"));
		addMapping(new PrimitiveClassMapping("boolean", "java.lang.Boolean"));
		addMapping(new PrimitiveClassMapping("byte", "java.lang.Byte"));
		addMapping(new PrimitiveClassMapping("short", "java.lang.Short"));
		addMapping(new PrimitiveClassMapping("int", "java.lang.Integer"));
		addMapping(new PrimitiveClassMapping("long", "java.lang.Long"));
		addMapping(new PrimitiveClassMapping("float", "java.lang.Float"));
		addMapping(new PrimitiveClassMapping("double", "java.lang.Double"));
		addMapping(new ClassClassMapping("class", "java.lang.Class"));
	}
	
	public EasyXML(String pkg)
	{
		this();
		packageName = pkg;
	}

	public String getNamespace()
	{
		return namespace;
	}

	/**
	 * Also caches the JDOM Namespace that newElement applies to every element it creates.
	 */
	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
		namespaceObj = Namespace.getNamespace(namespace);
	}

	public Map<String,? extends Object> getElementToClassMap()
	{
		return elementToClassMap;
	}

	/**
	 * Replaces both name maps with fresh insertion-ordered maps, dropping earlier entries;
	 * mappings already cached in classMap and elementMap stay. A String value pairs the element
	 * name with a class name. A ClassMapping value takes the key as its element name and is
	 * registered at once. If two keys name the same class, classToElementMap keeps the later key.
	 * Any other value type throws, leaving the maps partly filled.
	 */
	public void setElementToClassMap(Map<String,? extends Object> elementToClassMap)
	{
		this.elementToClassMap = new LinkedHashMap<String,String>();
		this.classToElementMap = new LinkedHashMap<String,String>();
		for (String elementName:  elementToClassMap.keySet())
		{
			Object stringOrCM = elementToClassMap.get(elementName);
			if (stringOrCM instanceof String)
			{
				this.elementToClassMap.put(elementName, (String) stringOrCM);
				this.classToElementMap.put((String) stringOrCM, elementName);
				continue;
			}
			
			if (stringOrCM instanceof ClassMapping)
			{
				ClassMapping cm = (ClassMapping) stringOrCM;
				cm.setElementName(elementName);
				
				this.elementToClassMap.put(elementName, cm.getFullClassName());
				this.classToElementMap.put(cm.getFullClassName(), elementName);
				addMapping(cm);
				continue;
			}
			
			
			throw new IllegalArgumentException("value for key " + elementName 
					+ " is neither string nor ClassMapping");
		}
	}

	/**
	 * Builds a plain ClassMapping from a name pair and caches it under both names.
	 */
	private ClassMapping createMapping(String elementName, String className)
	{
		ClassMapping m = new ClassMapping();
		m.setElementName(elementName);
		m.setFullClassName(className);
		addMapping(m);
		return m;
	}

	protected Map<String,ClassMapping> getClassMap()
	{
		return classMap;
	}

	protected Map<String,ClassMapping> getElementMap()
	{
		return elementMap;
	}

	/**
	 * Links the mapping back to this instance and caches it under each non-null name. A later
	 * mapping with the same name replaces the earlier one.
	 */
	public void addMapping(ClassMapping mapping)
	{
		mapping.setEasyXML(this);
		if (mapping.getElementName() != null)
			getElementMap().put(mapping.getElementName(), mapping);
		
		if (mapping.getFullClassName() != null)
			getClassMap().put(mapping.getFullClassName(), mapping);
	}

	/**
	 * Lookup order is: the cached mapping for the element name, then a class name configured in
	 * elementToClassMap, else a ClassMapping built from the element itself. The last two are
	 * cached, so later lookups stop at the first step.
	 */
	protected ClassMapping getMappingForElement(Element element)
	{
		ClassMapping mapping = getElementMap().get(element.getName());
		if (mapping == null)
		{
			String className = elementToClassMap.get(element.getName());
			if (className != null)
			{
				mapping = createMapping(element.getName(), className);
			}
			else
			{
				mapping = new ClassMapping(element);
				addMapping(mapping);
			}
		}
		
		return mapping;
	}

	/**
	 * Keys on the runtime class, so a subclass gets its own mapping rather than sharing its
	 * superclass's. The fallback order mirrors getMappingForElement.
	 */
	protected ClassMapping getMappingForObject(Object object)
	{
		String className = object.getClass().getName();
		ClassMapping mapping = getClassMap().get(className);
		if (mapping == null)
		{
			String elementName = classToElementMap.get(className);
			if (elementName != null)
			{
				mapping = createMapping(elementName, className);
			}
			else
			{
				mapping = new ClassMapping(object.getClass());
				addMapping(mapping);
			}
		}
		
		return mapping;
	}

	/**
	 * Capitalizes only the first character, so "name" becomes "Name". An empty string throws
	 * StringIndexOutOfBoundsException from substring.
	 */
	public static String upper(String name)
	{
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}

	/**
	 * Lowercases only the first character, so "Name" becomes "name".
	 */
	public static String lower(String name)
	{
		return name.substring(0, 1).toLowerCase() + name.substring(1);
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	private void error(String message, Exception ex)
	{
		log.error(message, ex);
	}

	private void error(String message)
	{
		log.error(message);
	}

	/**
	 * String and primitive types are built straight from the element text. List, Map and Set get
	 * an empty ArrayList, LinkedHashMap or LinkedHashSet for toObject to fill. Any other type, or
	 * a null type, is left to the element's ClassMapping. An exception there is logged and turned
	 * into null, which callers treat as "skip this element".
	 */
	public Object createObject(Element e, Class<?> propType) throws Exception
	{
		if (propType != null)
		{
			if (propType.equals(String.class) || propType.isPrimitive())
			{
				if (e.getText() == null) return null;
				return IntrospectUtils.createObject(e.getText(), propType);
			}
			else if (propType.equals(List.class))
			{
				return new ArrayList<Object>();
			}
			else if (propType.equals(Map.class))
			{
				return new LinkedHashMap<Object,Object>();
			}
			else if (propType.equals(Set.class))
			{
				return new LinkedHashSet<Object>();
			}
		}
		
		ClassMapping mapping = getMappingForElement(e);
		Object o;
		try
		{
			o = mapping.createObject(e, propType);
		}
		catch (Exception ex)
		{
			error(ex.getMessage(), ex);
			return null;
		}
		return o;
	}

	public Object toObject(Element e) throws Exception
	{
		return toObject(e, null, null);
	}

	/**
	 * Creates the instance for the element, then fills it. A null from createObject stops here,
	 * and the caller receives null.
	 */
	public Object toObject(Element e, Class<?> propType, Object parent) throws Exception
	{
		Object top = createObject(e, propType);
		if (top == null) return null;
		return toObject(e, top, parent);
	}

	/**
	 * Fills an existing object from element e. parent is handed to nested objects as their parent
	 * property value and stays the same while descending into collections and maps.
	 */
	public Object toObject(Element e, Object top, Object parent) throws Exception
	{
		// Each child element becomes one item, and items that come back null are dropped. No type
		// hint is passed, so the child's element name alone decides its class.
		if (top instanceof Collection)
		{
			Collection coll = (Collection) top;
			for (Iterator kidi = e.getChildren().iterator(); kidi.hasNext();)
			{
				Element kid = (Element) kidi.next();
				Object obj = toObject(kid, null, parent);
				if (obj != null)
				{
					coll.add(obj);
				}
			}
		}
		else if (top instanceof Map)
		{
			Map map = (Map) top;
			// Each child is an entry: its key attribute becomes a String key and its first child
			// element the value. For example, an entry with key a holding an int element with text
			// 1 stores "a" mapped to Integer 1. Extra children are ignored, and an entry with no
			// child stores null.
			for (Iterator entryi = e.getChildren().iterator(); entryi.hasNext();)
			{
				Element entry = (Element) entryi.next();
				String key = entry.getAttributeValue(ATTR_KEY);

				Object value = null;
				if (!entry.getChildren().isEmpty())
				{
					value = toObject((Element)entry.getChildren().get(0), null, parent);
				
				}
				map.put(key, value);
			}
		}
		else
		{
			// The parent link is set before attributes and children, so setters and nested objects
			// built later can already see it.
			ClassMapping mapping = getMappingForObject(top);
			String parentPropName = mapping.getParentPropertyName(top);
			if (parentPropName != null)
			{
				mapping.setProperty(top, parentPropName, parent);
			}

			// Attribute values are converted to the property's declared type. Names with no
			// writable property are skipped, and are logged as errors unless the class lists them
			// in Deprecated or Unused.
			for (Object attrObj: e.getAttributes())
			{
				Attribute attr = (Attribute) attrObj;
				PropertyDescriptor pd = mapping.getPropertyDescriptor(attr.getName());
				if (pd==null || pd.getWriteMethod() == null)
				{
					Deprecated deprecatedAnnotation = top.getClass().getAnnotation(Deprecated.class);
					Unused unusedAnnotation = top.getClass().getAnnotation(Unused.class);
					
					// && binds tighter than ||, so this reads as (listed in Deprecated) or (listed
					// in Unused).
					boolean isAttributeDeprecated = deprecatedAnnotation != null && Arrays.asList(deprecatedAnnotation.value()).contains(attr.getName())
							|| unusedAnnotation  != null && Arrays.asList(unusedAnnotation.value()).contains(attr.getName());
					
					if(!isAttributeDeprecated){
						error("attribute " + attr.getName() + " of element " + e.getName()
								+ " doesn't match any property in class " + top.getClass().getName());						
					}
					continue;
				}
				Object attrValue = IntrospectUtils.createObject(attr.getValue(), pd.getPropertyType());
				mapping.setProperty(top, attr.getName(), attrValue);
			}
			
			// Created only when the mapping names a default container property. It collects child
			// elements that match no mapped property and is set once after the loop, replacing
			// whatever that property held.
			List<Object> defaultContainer = null;
			if (mapping.getDefaultContainerPropertyName() != null)
			{
				defaultContainer = new ArrayList<Object>();
			}

			for (Element kid: (List<Element>) e.getChildren())
			{
				String propName = kid.getName();
				// A non-null mapping means the child's element name is a property name.
				Mapping mapAs = mapping.getPropertyMapping(top, propName);
				if (mapAs != null)
				{
					if (Mapping.WrappedElement.equals(mapAs))
					{
						// The value of a wrapped property is the first element inside the wrapper.
						// An empty wrapper throws IndexOutOfBoundsException.
						kid = (Element) kid.getChildren().get(0);
					}
					Object obj = toObject(kid, mapping.getPropertyType(propName), top);
					mapping.setProperty(top, propName, obj);
					continue;
				}
				
				if (defaultContainer != null)
				{
					// Unmatched children are converted with the same call, and their results are
					// kept even when null.
					Object obj = toObject(kid, mapping.getPropertyType(propName), top);
					defaultContainer.add(obj);
					continue;
				}
				
				error("child element " + kid.getName() + " of element "
						+ e.getName() + " doesn't match any property in class "
						+ top.getClass().getName());					
			}
			
			if (defaultContainer != null)
			{
				mapping.setProperty(top, mapping.getDefaultContainerPropertyName(), defaultContainer);
			}
			
			// getTextTrim returns an empty string rather than null for elements without text, so a
			// text property is then set to "".
			String text = e.getTextTrim();
			PropertyDescriptor textProp = mapping.getPropertyDescriptor(PROP_TEXT);
			if (text != null && textProp != null)
			{
				mapping.setProperty(top, PROP_TEXT, text);
			}
		}

		// Runs for every branch once the object is filled. Nested objects are finished, and so
		// notified, before the object that contains them.
		if (top instanceof EasyXMLInittable)
		{
			((EasyXMLInittable) top).easyXMLisDone();
		}

		return top;
	}

	/**
	 * Encodes the string as UTF-8 and parses it. A non-null top is filled in place instead of a
	 * new root object being created.
	 */
	public Object toObject(String string, Object top) throws Exception
	{
	    if (log.isDebugEnabled()) log.debug("toObject() called with " + string);
		InputStream is = new ByteArrayInputStream(string.getBytes(ENCODING));
		return toObject(is, top);
	}

	public Object toObject(InputStream is) throws Exception
	{
		return toObject(is, null);
	}

	public Object toObject(InputStream is, Object top) throws Exception
	{
	    if (log.isDebugEnabled()) log.debug("toObject() called with input stream");
		SAXBuilder builder = new SAXBuilder();
		// With this parser feature, build throws on any document that contains a DOCTYPE
		// declaration.
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		
		Document doc = builder.build(is);
		// Without a given top, the root element decides the object's class. A creation failure
		// returns null instead of throwing.
		if (top == null)
		{
			top = createObject(doc.getRootElement(), null);
			if (top == null) return null;
		}
		return toObject(doc.getRootElement(), top, null);
	}

	public Object toObject(String string) throws Exception
	{
		return toObject(string, null);
	}
	
	/**
	 * Any exception from building or writing is logged and turned into a null result.
	 */
	public String toString (String propName, Object obj, Format format)
    {
        try
        {
            byte[] bytes = toBytes(propName, obj, format);
            String ret = new String(bytes, ENCODING);
            if (log.isDebugEnabled()) log.debug("toString() returning " + ret);
            return ret;
        }
        catch (Exception e)
        {
            log.error("problem translating object " + obj, e);
            return null;
        }
    }
	
	/**
	 * propName is passed to toElement as the root's property name; for a collection or map it
	 * becomes the root element's name. The root alone, or a Document around it, is written
	 * depending on outputDocument.
	 */
	private byte[] toBytes(String propName, Object obj, Format format)
            throws Exception, IOException 
    {
        Element elem = toElement(propName, obj);
        XMLOutputter outputter = new XMLOutputter(format);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if(outputDocument){
        	outputter.output(new Document(elem), baos);        	
        } else {
        	outputter.output(elem, baos);
        }
        return baos.toByteArray();
    }

    /**
     * Uses the pretty format, and returns null after logging if translation fails.
     */
    public byte[] toBytes(Object obj)
    {
        try
        {
            return toBytes(null, obj, getXMLOutputFormat());
        }
        catch (Exception e)
        {
            log.error("problem translating object " + obj, e);
            return null;
        }

    }

	public String toString(Object obj)
	{
		return toString(null, obj);
	}

	public String toString(String propName, Object obj)
	{
		return toString(propName, obj, getXMLOutputFormat());
	}

	/**
	 * Pretty printing with PRESERVE text mode, so element text is written as it is, not trimmed or
	 * normalized.
	 */
	private Format getXMLOutputFormat() 
    {
        Format f = Format.getPrettyFormat();
        f.setTextMode(Format.TextMode.PRESERVE);
        return f;
    }

    /**
     * Both objects must have the same runtime class. Collections are compared pairwise in
     * iteration order, recursively, so [a, b] and [b, a] compare false. Maps need equal key sets
     * and equals-equal values, with null matching only null. Any other object is compared by its
     * ClassMapping.
     */
    public boolean compare(Object obj1, Object obj2) throws Exception
	{
		if (!obj1.getClass().equals(obj2.getClass())) return false;

		if (obj1 instanceof Collection)
		{
			Collection coll1 = (Collection) obj1;
			Collection coll2 = (Collection) obj2;
			if (coll1.size() != coll2.size()) return false;
			for (Iterator ci1 = coll1.iterator(), ci2 = coll2.iterator(); ci1.hasNext();)
			{
				if (!compare(ci1.next(), ci2.next())) return false;
			}
			return true;
		}

		if (obj1 instanceof Map)
		{
			Map map1 = (Map) obj1;
			Map map2 = (Map) obj2;

			if (map1.size() != map2.size()) return false;

			if (!map1.keySet().equals(map2.keySet())) return false;
			
			for (Iterator ei = map1.entrySet().iterator(); ei.hasNext();)
			{
				Map.Entry e = (Map.Entry) ei.next();
				Object v2 = map2.get(e.getKey());
				if (e.getValue() == null ? v2 != null : !e.getValue().equals(v2)) return false;
			}
			return true;
		}

		ClassMapping mapping = getMappingForObject(obj1);
		return mapping.compare(obj1, obj2);
	}

	/**
	 * A null result means "write nothing": empty collections and maps produce no element, and
	 * callers skip it.
	 */
	public Element toElement(String parentPropName, Object obj) throws Exception
	{
		if (obj instanceof Collection)
		{
			Collection coll = (Collection) obj;
			if (coll.isEmpty()) return null;

			// The container element takes the property name. Each item is written with a null
			// name, so its own mapping names it; an Integer item, for example, starts as an int
			// element with text 1.
			Element elem = newElement(parentPropName);
			for (Iterator ci = coll.iterator(); ci.hasNext();)
			{
				Element e = toElement(null, ci.next());
				if (e != null)
				{
					elem.addContent(e);
				}
			}
			return elem;
		}

		if (obj instanceof Map)
		{
			Map m = (Map) obj;
			if (m.isEmpty()) return null;

			Element elem = newElement(parentPropName);
			for (Iterator ei = m.entrySet().iterator(); ei.hasNext();)
			{
				Map.Entry e = (Map.Entry) ei.next();
				// A null key leaves out the key attribute, and a null value writes an empty entry.
				// toObject reads both back as null.
				Element entry = newElement(ELEMENT_ENTRY);
				if (e.getKey() != null)
				{
					entry.setAttribute(ATTR_KEY, e.getKey().toString());
				}
				if (e.getValue() != null)
				{
					Element v = toElement(null, e.getValue());
					if (v != null)
					{
						entry.addContent(v);
					}
				}
				elem.addContent(entry);
			}
			return elem;
		}

		// For any other object, the mapping creates the element, and then each property descriptor
		// is visited in the order the mapping returns them.
		ClassMapping mapping = getMappingForObject(obj);
		Element elem = mapping.createElement(obj, parentPropName);

		PropertyDescriptor[] props = mapping.getPropertyDescriptors(obj
				.getClass());
		for (int i = 0; i < props.length; i++)
		{
			String childPropName = props[i].getName();
			
			Mapping mapAs = mapping.getPropertyMapping(obj, childPropName);
			// Properties with no mapping are not written. Skipping Parent keeps the back-reference
			// out of the output; toObject restores it from its parent argument instead.
			if (mapAs == null || mapAs.equals(Mapping.Parent))
			{
			    continue;
			}
			
            Method getter = props[i].getReadMethod();
			Object propValue = getter.invoke(obj, (Object[])null);

			if (propValue == null)
			{
				continue;
			}
			
			// values equal to the declared default are not written
			String defaultValue = mapping.getPropertyDefault(obj, childPropName);
			if (defaultValue != null && defaultValue.equals(propValue.toString()))
			{
				continue;
			}

			// Integer defaults are compared with equals, so a default of 0 suppresses Integer 0
			// but not Long 0L. The string default above compares toString forms instead.
			Integer defaultIntValue = mapping.getPropertyIntDefault(obj, childPropName);
			if (defaultIntValue != null && defaultIntValue.equals(propValue))
			{
			    continue;
			}
			
			switch (mapAs)
			{
			case Attribute:
				// The attribute holds toString, which toObject converts back to the setter's type.
				elem.setAttribute(childPropName, propValue.toString());
				break;
			case Element:
			case WrappedElement:
				// The property name is passed down, so for a collection or map it names the
				// produced element itself.
				Element propValueElem = toElement(childPropName, propValue);
				if (propValueElem != null)
				{
					if (mapAs.equals(Mapping.WrappedElement))
					{
						// The outer element named after the property matches toObject, which
						// unwraps WrappedElement properties by taking their first child.
						Element propElem = newElement(childPropName);
						propElem.addContent(propValueElem);
						elem.addContent(propElem);
					}
					else
					{
						elem.addContent(propValueElem);
					}
				}
				break;
			case DefaultContainer:
				// Items go straight under the object's element with no wrapper; null items, and
				// items that yield no element, are skipped. toObject gathers them back from
				// children that match no property.
				Collection<?> collectionValue  = (Collection) propValue;
				for (Object e: collectionValue){
					Element itemElem = e == null ? null : toElement(null, e);
					if (itemElem != null)
					{
						elem.addContent(itemElem);
					}
				}
				break;
			default:
				throw new IllegalArgumentException("unexpected mapping value " + mapAs + 
						" for property " + childPropName);
			}
		}
		
		return elem;
	}

	/**
	 * Package-private so that mappings such as PrimitiveClassMapping build their elements in the
	 * configured namespace.
	 */
	Element newElement(String elementName)
	{
		Element e = new Element(elementName);
		if (namespaceObj != null)
		{
			e.setNamespace(namespaceObj);
		}
		return e;
	}
	
	/**
	 * Sample round trip: parses a fixed document, builds objects from it with a package-configured
	 * instance, and prints them back as pretty XML. Any error prints a stack trace.
	 */
	public static void main(String[] args)
	{
		SAXBuilder builder = new SAXBuilder();
		try
		{
			String xml = "<dataWorld><label>test_world</label><dataSet name=\"myds\"><field name=\"f1\"><label>Field 1</label></field><field name=\"f2\"><label>Field 2</label></field></dataSet></dataWorld>";
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			Document doc = builder.build(is);

			EasyXML xlater = new EasyXML("com.brirenex.ji.common.xml");
			Object obj = xlater.toObject(doc.getRootElement());

			Element elem = xlater.toElement(null, obj);
			XMLOutputter outputter = new XMLOutputter(Format
					.getPrettyFormat());
			outputter.output(elem, System.out);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Kept only for getBeanFactory; nothing else in this class reads it.
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException
    {
        this.beanFactory = beanFactory;
    }

    public BeanFactory getBeanFactory()
    {
        return beanFactory;
    }

    
    public void setOutputDocument(boolean outputDocument){
    	this.outputDocument = outputDocument;
    }
    
    public boolean isOutputDocument(){
    	return outputDocument;
    }
}
