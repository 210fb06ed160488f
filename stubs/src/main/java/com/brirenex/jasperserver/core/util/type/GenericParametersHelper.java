package com.brirenex.jasperserver.core.util.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the host server's GenericParametersHelper (the server is not part of this program): only the members this code calls. */
public final class GenericParametersHelper {

	private GenericParametersHelper() {
	}

	/**
	 * The class given as type argument number index of the generic type declared by the class (or
	 * its superclasses); null if it is not a class.
	 */
	public static Class<?> getGenericTypeArgument(Class<?> clazz, Class<?> genericType, int index) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			List<Type> types = new ArrayList<Type>(Arrays.asList(c.getGenericInterfaces()));
			types.add(c.getGenericSuperclass());
			for (Type t : types) {
				if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == genericType) {
					Type arg = ((ParameterizedType) t).getActualTypeArguments()[index];
					if (arg instanceof ParameterizedType) {
						arg = ((ParameterizedType) arg).getRawType();
					}
					return arg instanceof Class ? (Class<?>) arg : null;
				}
			}
		}
		return null;
	}
}
