/*
 * Holds an access grant's principal expression alongside the identifying fields inherited from
 * IdentifiedObjectImpl.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.AccessGrant;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

public class AccessGrantImpl extends IdentifiedObjectImpl implements AccessGrant {
    /**
     * The principal expression, mapped to an element rather than an attribute of the grant.
     */
    private String principalExpression;

    @EasyXML.MapToElement
    public String getPrincipalExpression() {
        return principalExpression;
    }

    public void setPrincipalExpression(String principalExpression) {
        this.principalExpression = principalExpression;
    }

    public void copyFrom(SemanticObject obj) {
        super.copyFrom(obj);
        // The inherited fields are copied first; the principal expression is copied only when the
        // source is itself an AccessGrant, otherwise the current value stays.
        if(obj instanceof AccessGrant) {
            AccessGrant grantObj = (AccessGrant)obj;
            setPrincipalExpression(grantObj.getPrincipalExpression());
        }
    }
}
