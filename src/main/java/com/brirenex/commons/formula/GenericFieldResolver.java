/*
 * Looks up a field of type T by its name.
 */
package com.brirenex.commons.formula;

public interface GenericFieldResolver<T> {
    T findField(String name);
}
