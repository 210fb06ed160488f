/*
 * Exposes a default item group access value and raw lists of access grants.
 */
package com.brirenex.commons.semantic;

import java.util.List;

public interface SecurityDefinition {
    String getItemGroupDefaultAccess();
    List getItemGroupAccessGrants();
    List getResourceAccessGrants();
}
