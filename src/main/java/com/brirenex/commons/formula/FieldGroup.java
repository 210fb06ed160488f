/*
 * Marks a table element that also holds other table elements by id.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.MetaHolder;
import com.brirenex.commons.dataset.TableElement;

public interface FieldGroup extends MetaHolder<TableElement>, TableElement {
}
