/*
 * Field given only a name, so its expression falls back to that name.
 */
package com.brirenex.commons.commonQuery;

public class SimpleQueryField extends DomELQueryField {
    
    public SimpleQueryField() {
    }

    public SimpleQueryField(String name) {
        super(name, null);
    }
}
