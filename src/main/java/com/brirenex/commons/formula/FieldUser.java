/*
 * Reports the names of the fields an object refers to.
 */
package com.brirenex.commons.formula;

import java.util.Set;

public interface FieldUser {
    Set<String> getFieldNamesUsed();
}
