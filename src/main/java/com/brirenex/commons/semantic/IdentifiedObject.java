/*
 * A semantic object that carries a label and a description, each with its own separate id string,
 * all readable and settable.
 */
package com.brirenex.commons.semantic;

public interface IdentifiedObject extends SemanticObject {

	public abstract String getLabelId();

	public abstract void setLabelId(String labelId);

	public abstract String getLabel();

	public abstract void setLabel(String label);

	public abstract String getDescription();

	public abstract void setDescription(String description);

	public abstract String getDescriptionId();

	public abstract void setDescriptionId(String descriptionId);

}
