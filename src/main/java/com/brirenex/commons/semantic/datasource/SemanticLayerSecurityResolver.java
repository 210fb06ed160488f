package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SecurityDefinition;

import java.util.List;
import java.util.Map;

/**
 * Applies a domain's security definition for the current user: hides the presentation objects the
 * user may not see and gives the row-level grants of each resource.
 */
public interface SemanticLayerSecurityResolver {
    SecurityDefinition getSecurityDefinition();
    void setSecurityDefinition(SecurityDefinition securityDefinition);

    /** The objects of the list the user may see; null stays null. */
    List filterPresentationObjectsBySecurity(List presentationObjects);

    /** The entries of the map, keyed by id, whose objects the user may see. */
    Map filterPresentationObjectsBySecurity(Map presentationObjectsById);

    /** The object, or null when the user may not see it. */
    PresentationObject filterPresentationObjectBySecurity(PresentationObject presentationObject);

    /** The resource access grant lists that apply to the user, keyed by resource id. */
    Map getRelevantResourceAccessGrantLists();
}
