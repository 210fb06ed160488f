package com.brirenex.commons.introspect;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Utilities for querying methods and properties from bean classes. 
 */
public class IntrospectUtils {

  /**
   * Returns a Method instance of the given object with the
   * given method name
   * @param obj  an object.
   * @param name  name of the method to be retrieved.
   * @return  the Method whose name matches the given name, or null
   * of no such method is found.
   * @throws Exception  if the class of the given object does not have
   * BeanInfo.
   */
  public static Method getMethod(Object obj, String name) throws Exception {
    BeanInfo bi = Introspector.getBeanInfo(obj.getClass());
    MethodDescriptor[] methods = bi.getMethodDescriptors();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(name)) {
        return methods[i].getMethod();
      }
    }
    return null;
  }

  /**
   * Creates a map between property names and PropertyDescriptors for
   * the writable properties of the given object.
   * @param obj  an object.
   * @return  a Map between property names and PropertyDescriptors.
   * @throws Exception  if the class of the specified object does not
   * have BeanInfo.
   */
  public static Map getPropertyMap(Object obj) throws Exception {
    Map propMap = new HashMap();
    BeanInfo bi = Introspector.getBeanInfo(obj.getClass());
    PropertyDescriptor[] props = bi.getPropertyDescriptors();
    for (int i = 0; i < props.length; i++) {
      if (props[i].getWriteMethod() != null) {
        propMap.put(props[i].getName(), props[i]);
      }
    }
    return propMap;
  }

  /** 
   * Returns a write method for the given property on a given object 
   * 
   */
  public static Method getWriteMethod(Object obj, String propName) throws IntrospectionException {    
    PropertyDescriptor prop = getPropertyDescriptor(obj, propName);
    if (prop == null) {
      return null;
    }
    return prop.getWriteMethod();    
  }

  /** 
   * Returns a PropertyDescriptor of the specified property on a given 
   * object 
   * 
   */
  public static PropertyDescriptor getPropertyDescriptor(Object obj, String propName) throws IntrospectionException {
    BeanInfo bi = Introspector.getBeanInfo(obj.getClass());
    PropertyDescriptor[] props = bi.getPropertyDescriptors();
    for (int i = 0; i < props.length; i++) {
      if (props[i].getName().equals(propName)) {
        return props[i];
      }
    }
    return null;

  }  

  /**
   * Instantiates an object of a specified class from the specified
   * value string.  This method recognize these classes: Short, Integer,
   * Long, Boolean, Float, Double, String, Date.  The value String needs
   * to have a format required in order to construct those objects such
   * as short value needs digits, Booleans should be "true" or "false"
   * Date format should match the DateFormat of the current Locale.
   * @param value  value String object.
   * @param propType  Class to construct from the value string.
   * @return an instance of the object.
   * @throws Exception  if the class is not recognized or the value
   * param doesn't match an expected format.
   */
  public static Object createObject(String value, Class propType) throws Exception {
    Object obj;
    
    if (propType.equals(String.class)) {
      obj = value;
    } else if (propType.equals(Short.class) || propType.equals(Short.TYPE)) {
      obj = Short.valueOf(value);
    } else if (propType.equals(Integer.class) || propType.equals(Integer.TYPE)) {
      obj = Integer.valueOf(value);
    } else if (propType.equals(Long.class) || propType.equals(Long.TYPE)) {
      obj = Long.valueOf(value);
    } else if (propType.equals(Boolean.class) || propType.equals(Boolean.TYPE)) {
      obj = Boolean.valueOf(value);
    } else if (propType.equals(Float.class) || propType.equals(Float.TYPE)) {
      obj = Float.valueOf(value);
    } else if (propType.equals(Double.class) || propType.equals(Double.TYPE)) {
      obj = Double.valueOf(value);
    } else if (propType.equals(Date.class)) {
      try {
        DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT);
        obj = fmt.parse(value);
      } catch (ParseException e) {
        throw new Exception("couldn't parse date value " + value);
      }
    } else {
      throw new Exception ("Couldn't convert attribute value to " + propType.getName());
    }
    return obj;
  }

}
