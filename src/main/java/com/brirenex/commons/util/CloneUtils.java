/*
 * Copies collections element by element into a destination the caller supplies, returning that
 * same destination. One overload uses each element type's copy constructor found by reflection;
 * the other uses JRCloneable.clone(), and the list and set helpers only choose an ArrayList or
 * HashSet destination for it. A failure on any element is rethrown as a RuntimeException, and
 * copies made before it stay in dest.
 */
package com.brirenex.commons.util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.jasperreports.engine.JRCloneable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloneUtils {

	private static final Logger log = LogManager.getLogger(CloneUtils.class);
	
	public static <T> Collection<T> cloneCollection(Collection<T> source, Collection<T> dest, Class<T> clazz) {
        for (T l : source) {
        	// Null elements are copied as null without invoking the constructor.
        	if (l == null) {
        		dest.add(null);
        		continue;
        	}
        	try {
				// Requires a public constructor taking the same class, for example new Foo(Foo);
				// if there is none, getConstructor throws into the catch below.
				Constructor<T> c = clazz.getConstructor(clazz);
				T newItem = c.newInstance(l);
	            dest.add(newItem);
			} catch (Exception e) {
		        if (log.isDebugEnabled()) {
		        	log.warn("Error during copy constructor invocation for  object: " + l, e.getCause());
		        }
				throw new RuntimeException("Cloning object error", e);
			}
            
        }
        return dest;
    }
    
    public static <T extends JRCloneable> Collection<T> cloneCollection(Collection<T> source, Collection<T> dest) {
        for (T l : source) {
        	try {
			    // Unlike the reflective overload, a null element here fails inside the try and is
			    // wrapped like any other failure.
			    dest.add((T) l.clone());
			} catch (Exception e) {
		        if (log.isDebugEnabled()) {
		        	log.warn("Error during copy constructor invocation for  object: " + l, e.getCause());
		        }
				throw new RuntimeException("Cloning object error", e);
			}
        }
        return dest;
    }

	public static <T extends JRCloneable> List<T> cloneList(Collection<T> source) {
		List<T> clone = new ArrayList<T>(source.size());
		return (List<T>) CloneUtils.cloneCollection(source, clone);
	}

    public static <T extends JRCloneable> Set<T> cloneSet(Collection<T> source) {
		// A HashSet destination merges clones that are equal to each other, so the result can be
		// smaller than source.
		Set<T> clone = new HashSet<T>(source.size());
		return (Set<T>) CloneUtils.cloneCollection(source, clone);
	}
}
