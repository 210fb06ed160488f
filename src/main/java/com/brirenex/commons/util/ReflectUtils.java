package com.brirenex.commons.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds fields and methods by name through a class and its superclasses, whatever their access.
 */
public class ReflectUtils {

	/**
	 * @return the first declared field whose type has the given class name, or null
	 */
	public static Field getFieldByTypeName(Class clazz, String typeName) {
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType().getName().equals(typeName)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * @return the first declared method with the given name, made accessible, or null
	 */
	public static Method getMethodByName(Class clazz, String name) {
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}
}
