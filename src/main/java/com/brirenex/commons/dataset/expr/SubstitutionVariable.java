/*
 * Binds a variable name to an arbitrary Java value and lets expressions navigate into it by
 * property name. getProperty wraps each step in a new SubstitutionVariable whose parent is this
 * one, so chained lookups build a parent chain used in error messages. A Map value is read by key,
 * and a Collection value is mapped element by element into a new collection of the same class. Any
 * other value is read through a JavaBeans getter found by introspection. Typing and literal
 * conversion are delegated to the evaluator when one is set.
 */
package com.brirenex.commons.dataset.expr;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubstitutionVariable extends Variable {
	private static final Log log = LogFactory.getLog(SubstitutionVariable.class);
    /**
     * The bound value, which may be an Expression, a Map, a Collection, any other bean, or null.
     */
    private Object o;
    
    public SubstitutionVariable(String name, Object o) {
        super(name);
        this.o = o;
    }

    public SubstitutionVariable(String name, String type, Object o) {
        super(name, type);
        this.o = o;
    }

    public Object getValue() {
        return o;
    }
    
    /**
     * Without an evaluator the type is unknown (null). An Expression value reports its own type;
     * any other non-null value is typed by its class name, and a null value gives null.
     */
    public ObjectType getObjectType() {
        if (getEvaluator() != null) {
            if (o instanceof Expression) {
                Expression expr = (Expression) o;
                return expr.getObjectType();
            }
            if (o == null) {
                return null;
            }
            return getEvaluator().getObjectType(o.getClass().getName());
        }
        return null;
    }

    /**
     * An Expression value is returned as is, and any other value is turned into a literal by the
     * evaluator. With no evaluator the result is null.
     */
    public Expression getValueExpression() {
        if (o instanceof Expression) {
            return (Expression) o;
        }
        if (getEvaluator() != null) {
            return getEvaluator().getLiteral(o);
        }
        return null;
    }
    
    public String toTranslatedString() {  // for non-escaped, untyped variables
    	return getValue().toString();
    }

    /**
     * Each handled failure ends in the IllegalArgumentException at the bottom. The checked
     * reflection exceptions are logged at debug level, and a null getter falls through. The
     * IllegalArgumentException thrown by the Map and Collection helpers is itself caught by the
     * handler below, so callers see the Missing property message rather than the inner one.
     */
    public Expression getProperty(String name)  {
        try {
            if (o instanceof Map) {
                return getPropertiesFromMap(name);
            }
            if (o instanceof Collection) {
                return getPropertiesFromCollection(name);
            }
            
			// Reached only for values that are neither a Map nor a Collection. A null return means
			// no matching getter and leads to the exception below.
			Method readMethod = getGetterMethod(o, name);
			if (readMethod != null) {
				Object property = readMethod.invoke(o);
				log.debug(getName() + " - Got " + property + " for accessor: " + name);
			    // The property value, even when null, is wrapped so the next lookup in a chain
			    // starts from it, with this variable as parent.
			    Variable v = new SubstitutionVariable(name, property);
			    v.setParent(this);
			    return v;
			}
        }
        catch(IntrospectionException e) {  // catch specific exceptions only 
			log.debug("Invalid PropertyDescriptor for " + getName() + ":" + name + " for class " + o.getClass().getName());
        }
        catch(IllegalArgumentException e) {  // catch specific exceptions only 
			log.debug("readMethod.invoke IllegalArgumentException for " + getName() + ":" + name + " for class " + o.getClass().getName());
        }
        catch(IllegalAccessException e) {  // catch specific exceptions only 
			log.debug("readMethod.invoke IllegalAccessException for " + getName() + ":" + name + " for class " + o.getClass().getName());
        }
        catch(InvocationTargetException e) {  // catch specific exceptions only 
			log.debug("readMethod.invoke InvocationTargetException for " + getName() + ":" + name + " for class " + o.getClass().getName());
        }
        catch(InstantiationException e) {  // catch specific exceptions only 
			log.debug("getPropertiesFromCollection.newInstance InstantiationException for " + getName() + ":" + name + " for class " + o.getClass().getName());
        }
        
        throw new IllegalArgumentException("Missing property: " + name + ((getParent()!= null) ? (" for parent: " + getParent().getName()) : ""));
    }
    
    private Expression getPropertiesFromCollection(String name) throws InstantiationException, 
			IllegalAccessException, IntrospectionException, IllegalArgumentException, InvocationTargetException {
        Collection coll = (Collection) o;
        // Needs the collection's class to have an accessible no-argument constructor, otherwise
        // newInstance throws and getProperty reports a missing property. The result keeps the
        // source class, so a HashSet source drops duplicate property values.
        Collection newColl = (Collection) o.getClass().newInstance();  // create a collection of the same type
        
        Method readMethod = null;
        Object lastMethodObject = null;
        for (Iterator it = coll.iterator(); it.hasNext();) {
            Object element = it.next();
            // The getter is looked up again only when an element's class differs from the element
            // last used for a lookup. For example, for elements of classes A, A, B, A the lookup
            // runs three times.
            if (readMethod == null || lastMethodObject == null || lastMethodObject.getClass() != element.getClass()) {  // only get a new readMethod if the collection elements are mixed classes
                readMethod = getGetterMethod(element, name);
                lastMethodObject = element;
				if (readMethod == null) {
					throw new IllegalArgumentException("Missing method: " + name + " for element of class: " + element.getClass().getName());
				}
            }
            // Elements are processed in the collection's iteration order. An empty collection
            // yields an empty collection of the same class.
            Object property = readMethod.invoke(element);
            log.debug(getName() + " - Collection Got " + property + " for accessor: " + name);
            newColl.add(property);
        }
        Variable v = new SubstitutionVariable(name, newColl);
        v.setParent(this);
        return v;
    }
    
    private Expression getPropertiesFromMap(String name) throws IllegalArgumentException,
			InstantiationException, IllegalAccessException, IntrospectionException, InvocationTargetException {
        Map map = (Map) o;
        // An absent key and a key mapped to null are treated alike, both as a missing element.
        Object property = map.get(name);
        if (property == null) {
            throw new IllegalArgumentException("Missing element: " + name
					+ ((getParent() != null) ? (" for in map for parent: " + getParent().getName()) : ""));
        }
        log.debug(getName() + " - Map Got " + property + " for accessor: " + name);
        Variable v = new SubstitutionVariable(name, property);
        v.setParent(this);
        return v;
    }

    private Method getGetterMethod(Object target, String variableName) throws IntrospectionException {
		// Only the get prefix is tried, so name becomes getName and boolean is-getters are not
		// found. The name must be non-empty, since substring(0, 1) throws on an empty string.
		String getAccessorName = "get" + variableName.substring(0, 1).toUpperCase()
				+ variableName.substring(1);

		BeanInfo beanInfo = Introspector.getBeanInfo(target.getClass());
		MethodDescriptor foundGetter = null;
		// Stops at the first descriptor whose name matches. The match is by name only, ignoring
		// parameter lists.
		for (int i = 0; foundGetter == null && i < beanInfo.getMethodDescriptors().length; i++) {
			MethodDescriptor md = beanInfo.getMethodDescriptors()[i];
			if (md.getName().equals(getAccessorName)) {
				foundGetter = md;
			}
		}
		
		if (foundGetter == null) {
			log.error("No getter method " + getAccessorName + " for "
					+ getName() + ":" + variableName + " for class "
					+ o.getClass().getName());
			return null;
		}
		
		return foundGetter.getMethod();
    }
}
