/*
 * Categorizer that adds no members to a dimension and offers no report adapter.
 */
package com.brirenex.commons.dimengine;

import java.io.Serializable;

public class NullCategorizer extends Categorizer implements Serializable {

    public NullCategorizer() {
        super();
    }

    public  JRCategorizerAdapter getJRAdapter(String colName,String javaType,String jrGroupName) {
        return null;
    }

    /**
     * Intentionally leaves the dimension without members.
     */
    protected void addMembers(ColumnBasedDimensionImpl dim) {
    }
}
