/*
 * Lets an object hand back the Field it refers to.
 */
package com.brirenex.commons.formula;

public interface FieldReference {
    Field getField();
}
