/*
 * A field group whose children are stored and looked up through BaseMetaHolder.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.TableElement;

public class FieldGroupImpl extends BaseMetaHolder<TableElement> implements FieldGroup{
    private static final long serialVersionUID = -3223511744702003650L;
}
