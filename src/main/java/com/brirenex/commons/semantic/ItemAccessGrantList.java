/*
 * Adds no members to the presentation-object grant list type it extends.
 */
package com.brirenex.commons.semantic;

public interface ItemAccessGrantList extends PresentationObjectAccessGrantList {

}
