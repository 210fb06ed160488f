/*
 * Exposes only the wrapped operator definition's name, read from it on every call.
 */
package com.brirenex.commons.adhoc.dto;

import com.brirenex.commons.dataset.expr.OperatorDefinition;

public class JsonOperatorDefinition {
    private OperatorDefinition opDef;
    public String getName() {
        return opDef.getName();
    }

    public JsonOperatorDefinition(OperatorDefinition opDef) {
        this.opDef = opDef;
    }

}
