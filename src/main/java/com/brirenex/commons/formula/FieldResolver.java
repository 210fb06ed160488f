/*
 * Finds a Field by name, optionally restricted to one Field.Kind.
 */
package com.brirenex.commons.formula;

public interface FieldResolver extends GenericFieldResolver<Field> {
    @Override
    Field findField(String name);
    Field findField(String name, Field.Kind kind);
}
