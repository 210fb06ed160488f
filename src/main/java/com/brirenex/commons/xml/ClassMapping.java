package com.brirenex.commons.xml;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Mapping for a usually beany class.
 * This is a wrapper around the Class and the JavaBeans PropertyDescriptors.
 */
public class ClassMapping implements Serializable {
	
	private String fullClassName;	
	private String elementName;
	private Map<String, EasyXML.Mapping> propertyMappings;
	private Map<String, String> propertyDefaults;
	private EasyXML easyXML;
	private String beanName;
	private String parentPropertyName;
	private String defaultContainerPropertyName;
	
	
	
	/**
 	 * Full class name of this class mapping.
	 */
	public String getFullClassName() {
		return fullClassName;
	}
	
	
	public ClassMapping() {
		
	}

	
	/**
	 * Create a ClassMapping that has no associated java class.
	 */
	public ClassMapping(Element element) {
		elementName = element.getName();
	}

	

	/**
	 * Create a mapping for the specified java class
	 */
	public ClassMapping(Class clazz) {
		setFullClassName(clazz.getName());
	}

	/**
	 * Figure out the type of object that should be created
	 * based on the element.
	 */
	public String resolveClassName(Element e, Class propType) {
		if (fullClassName != null) {
			return fullClassName;
		}
		
		String typeAttrValue = e.getAttributeValue("class");
		if (typeAttrValue != null) {
			if (typeAttrValue.indexOf('.') != -1) {
				return typeAttrValue;
			}
			return getPackageName() + '.' + EasyXML.upper(typeAttrValue);
		}
		
		if (propType != null) {
			return propType.getName();
		}
		
		// Fallback on element name
		return getPackageName() + '.' + EasyXML.upper(e.getName());
	}
	
	
	/**
	 * Load the class and store its properties map, populated with their 
	 * property name -> mapping type (Attribute or Element)
	 */
	private synchronized void initPropertyMappings() {

		if (hasPropertyMappings()) {
			return;
		}
		if (fullClassName == null) {
			return;
		}
		propertyMappings = new HashMap<String, EasyXML.Mapping>();
		propertyDefaults = new HashMap<String,String>();
		propertyIntDefaults = new HashMap<String,Integer>();
		propertyDescriptors = new LinkedHashMap<String,PropertyDescriptor>();

		Class<?> type = null;
		try {
			type = Class.forName(fullClassName);
		} catch (Exception ex){
			throw new IllegalArgumentException("Exception loading class "  +
				fullClassName, ex);
		}
		boolean mapByDefault = type.isAnnotationPresent(EasyXML.MapByDefault.class);

		for (PropertyDescriptor prop : getPropertyDescriptors(type)) {
			propertyDescriptors.put(prop.getName(), prop);
			if (prop.getWriteMethod() == null || prop.getReadMethod() == null) {
				continue;
			}
			
			Method getter = prop.getReadMethod();

			EasyXML.MapTo mapTo = (EasyXML.MapTo) findAnnotation(getter, EasyXML.MapTo.class);
			if (mapTo != null) {
				EasyXML.Mapping value = mapTo.value();
                if (value.equals(EasyXML.Mapping.None)) {
                    continue;
                }
				propertyMappings.put(prop.getName(), value);
			} else {
				if (hasAnnotation(getter, EasyXML.MapToNone.class)) {
					continue;
				}
				if (hasAnnotation(getter, EasyXML.ParentProperty.class)) {
					parentPropertyName = prop.getName();
				} else if (hasAnnotation(getter, EasyXML.MapToAttribute.class)) {
					propertyMappings.put(prop.getName(), EasyXML.Mapping.Attribute);
				} else if (hasAnnotation(getter, EasyXML.MapToElement.class)) {
						propertyMappings.put(prop.getName(), EasyXML.Mapping.Element);
				} else if (mapByDefault) {
					boolean asAttr =
						(prop.getPropertyType() == null ? false :
						 	prop.getPropertyType().isPrimitive());
					propertyMappings.put(prop.getName(), asAttr ?
						EasyXML.Mapping.Attribute :
						EasyXML.Mapping.Element);
				}
			}
			
			EasyXML.DefaultValue default_anno = (EasyXML.DefaultValue) findAnnotation(getter, EasyXML.DefaultValue.class);
			if (default_anno != null) {
				propertyDefaults.put(prop.getName(), default_anno.value());
			}

			EasyXML.DefaultIntValue default_int_anno = (EasyXML.DefaultIntValue) findAnnotation(getter, EasyXML.DefaultIntValue.class);
			if (default_int_anno != null) {
				propertyIntDefaults.put(prop.getName(), default_int_anno.value());
			}
		}
        for (String propName : propertyMappings.keySet()) {
            switch (propertyMappings.get(propName)) {
                case Parent:
                    parentPropertyName = propName;
                    break;
                case DefaultContainer:
                    defaultContainerPropertyName = propName;
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    }
	

	protected boolean hasAnnotation(Method method, Class<? extends Annotation> annotationClass) {
		return findAnnotation(method, annotationClass) != null;
	}
	

	protected Annotation findAnnotation(Method method, Class<? extends Annotation> annotationClass) {
		while (method != null) {
			Annotation anno = method.getAnnotation(annotationClass);
			if (anno != null) {
				return anno;
			}
			// Look to base class
			Class<? extends Object> supe = method.getDeclaringClass().getSuperclass();
			if (supe == null) {
				return null;
			}
			try {
				method = supe.getMethod(method.getName());
			} catch (Exception e) {
			    // No such method on the base class
				return null;
			}
		}
		return null;
	}
	

	private Map<String, Integer> propertyIntDefaults;


	private Map<String,PropertyDescriptor> propertyDescriptors;
	
	
	/**
	 * Create and return a blank element for the given object.
	 * This element may indicate the class for this ClassMapping.
	 * @param propName property name containing this element.
	 */
	public Element createElement(Object obj, String propName) {
		if (elementName != null) {
			return easyXML.newElement(elementName);
		}
		
		String typeAttr = null;
		String elemName = null;
		String fullClassName = obj.getClass().getName();
		
		String className = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
		String elemNameFromClass = EasyXML.lower(className);
		if (!obj.getClass().getPackage().getName().equals(getPackageName())) {
			// Store full class as class attribute
			typeAttr = fullClassName;
			elemName = elemNameFromClass;
		} else if (propName == null || propName.equals(elemNameFromClass)) {
			// Element name matches class name
			elemName = elemNameFromClass;
		} else if (elemNameFromClass.endsWith(EasyXML.upper(propName))){
			// Class name ends with property name, use property name only
			elemName = propName;
			typeAttr = elemNameFromClass;
		} else {
			// Property has totally different name from class, use class attribute for class name
			elemName = propName;
			typeAttr = elemNameFromClass;
		}
		Element elem = easyXML.newElement(elemName);
		if (typeAttr != null) {
			elem.setAttribute("class", typeAttr);
		}
		return elem;
		
	}	
	

	public void setFullClassName(String fullClassName) {
		this.fullClassName = fullClassName;
        initPropertyMappings();
	}

	/**
	 * Element name for this mapping.
	 * When specified, the element name is fixed.
	 */
	public String getElementName() {
		return elementName;
	}


	public void setElementName(String elementName) {
		this.elementName = elementName;
	}


	public String getPackageName() {
		return easyXML.getPackageName();
	}

	

	public Object createObject(Element e, Class propType) throws Exception {

		if (beanName != null) {
			return easyXML.getBeanFactory().getBean(beanName);
		}
		
		String fullClassName = resolveClassName(e, propType);
		Class type = null;
		
		try {
            type = Class.forName(fullClassName);
            return type.newInstance();
		}
        catch(Exception ex){
            if(type == null){
                throw new Exception("Exception loading class " + 
                        fullClassName, ex);
            }
            else{
                throw new Exception("Exception instantiating class " 
                        + type.getName(), ex);
            }
        }
	}
	
	
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}


	public void setEasyXML(EasyXML easyXML) {
		this.easyXML = easyXML;
	}


	public EasyXML getEasyXML() {
		return easyXML;
	}
	
	
	/**
	 * Gets the name of the property that is treated as the parent.
	 * Objects implementing EasyXMLMapping supply it themselves.
	 */
	public String getParentPropertyName(Object obj) {
		if (obj != null) {
			if (obj instanceof EasyXMLMapping) {
				return ((EasyXMLMapping)obj).getParentPropertyName();
			}
		}
		return parentPropertyName;
	}


	/**
	 * Sets the name of the property that is treated as the parent.
	 */
	public void setParentPropertyName(String parentPropertyName) {
		this.parentPropertyName = parentPropertyName;
	}
	
	public Map<String, String> getPropertyDefaults() {
		return propertyDefaults;
	}
	
	public void setPropertyDefaults(Map<String, String> propertyDefaults) {
		this.propertyDefaults = propertyDefaults;
	}

	public String getPropertyDefault(Object obj, String name) {	
		return propertyDefaults == null ? 
			null :
			propertyDefaults.get(name);
	}

	public Integer getPropertyIntDefault(Object obj, String name) {	
		return propertyIntDefaults == null ?
			null :
			propertyIntDefaults.get(name);
	}

	public Class<?> getPropertyType(String name) {
		PropertyDescriptor pd = getPropertyDescriptor(name);
		return pd == null ?
				null :
				pd.getPropertyType();
	}
	
	
	/**
	 * Gets the map of the property names onto their mappings.
	 */
	public Map<String, EasyXML.Mapping> getPropertyMappings() {
		return propertyMappings;
	}


	/**
	 * Sets the map of the property names onto their mappings.
	 */
	public void setPropertyMappings(
			Map<String, EasyXML.Mapping> propertyMap) {
		this.propertyMappings = propertyMap;
	}

	/**
	 * Return true if the property mappings have already been set,
	 * either automatically or manually.
	 */
	public boolean hasPropertyMappings() {
		return propertyMappings != null;
	}

	
	/**
	 * Gets how the specified property is mapped to XML.  Can be one of the following:
	 * <ul>
	 * <li>Attribute
	 * <li>Element
	 * <li>Parent
	 * <li>Null (not mapped)
	 * </ul>
	 * @param obj the bean, if applicable.
	 * @param name name of the property to check the mapping of.
	 * @return Attribute|Element if the property is meant to be mapped to either
	 * @return Parent if the specified property is mutual container of the parent.
	 * @return null if the specified property is not mapped to xml
	 */
	public EasyXML.Mapping getPropertyMapping(Object obj, String name) {
		if (obj instanceof EasyXMLMapping) {
			EasyXMLMapping mapping = (EasyXMLMapping)obj;
			if (name.equals(mapping.getParentPropertyName())) {
				return EasyXML.Mapping.Parent;
			}
			return mapping.getPropertyXMLMapping(name);
		}
		return propertyMappings.get(name); 
	}

	
	/**
	 * Sets the property to the given value on the given object.
	 * 
	 * @param targetObject
	 * @param propName
	 * @param value
	 * @throws Exception
	 */
	public void setProperty(Object targetObject, String propName, Object value) throws Exception {
		
		PropertyDescriptor pd = getPropertyDescriptor(propName);
		if (pd == null) {
			throw new IllegalArgumentException("no property '" + propName + "' on class " + fullClassName);
		}
		Method write = pd.getWriteMethod();
		if (write == null) {
			throw new IllegalArgumentException("no write method for property '" + propName +
					"' on class " + fullClassName);
		}
		if ((value != null && pd
                .getPropertyType().isAssignableFrom(value.getClass())) ||
                pd.getPropertyType().isPrimitive()) {
			write.invoke(targetObject, value);
		}
	}
	
	
	public PropertyDescriptor getPropertyDescriptor(String propName) {
		return propertyDescriptors.get(propName);
	}


	private PropertyDescriptor[] sortedProps = null;
	
	/**
	 * Gets property descriptors in proper order according to @Order annotations
	 */
	public synchronized PropertyDescriptor[] getPropertyDescriptors(Class<?> type) {
		if (sortedProps != null) {
			return sortedProps;
		}
        BeanInfo bi;
        try {
            if (type == null) {
                type = Class.forName(fullClassName);
            }
            bi = Introspector.getBeanInfo(type);
        }
        catch(Exception ex){
            throw new IllegalArgumentException("Exception loading class " + fullClassName, ex);
        }

		sortedProps = bi.getPropertyDescriptors();
		Arrays.sort(sortedProps, new Comparator<PropertyDescriptor>(){

            public int compare(PropertyDescriptor p1, PropertyDescriptor p2) {
                Method g1 = p1.getReadMethod();
                Method g2 = p2.getReadMethod();
                int o1 = Integer.MAX_VALUE;
                int o2 = Integer.MAX_VALUE;
                if (g1 != null) {
                    EasyXML.Order order1 = (EasyXML.Order)findAnnotation(g1, EasyXML.Order.class);
                    if (order1 != null) {
                        o1 = order1.value();
                    }
                }
                if (g2 != null) {
                    EasyXML.Order order2 = (EasyXML.Order)findAnnotation(g2, EasyXML.Order.class);
                    if (order2 != null) {
                        o2 = order2.value();
                    }
                }
                return o1 - o2;
            }
        });
		return sortedProps;
	}
	
	
	public boolean compare(Object obj1, Object obj2) throws Exception {
		
		BeanInfo bi = Introspector.getBeanInfo(obj1.getClass());
        PropertyDescriptor[] props = bi.getPropertyDescriptors();
        for (int i = 0; i < props.length; i++) {
        	EasyXML.Mapping mapAs = getPropertyMapping(obj1, props[i].getName());
        	if (mapAs != null && !mapAs.equals(EasyXML.Mapping.Parent)) {
                    Method getter = props[i].getReadMethod();
        		Object propValue1 = getter.invoke(obj1, (Object[])null);
        		Object propValue2 = getter.invoke(obj2, (Object[])null);
        		if (propValue1 == null) {
        			if (propValue2 != null) return false;
        		} else if (propValue2 == null || !easyXML.compare(propValue1, propValue2)) {
        			return false;
        		}
        	}
        }
        return true;
	}


	protected boolean wrapWithPropertyElement(String propName) {
		return propName != null && !propName.equals(elementName);
	}


	public String getDefaultContainerPropertyName() {
		return defaultContainerPropertyName;
	}
	
}
