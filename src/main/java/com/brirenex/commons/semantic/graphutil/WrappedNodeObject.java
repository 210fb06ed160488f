package com.brirenex.commons.semantic.graphutil;

/**
 * Wraps an object used as a graph node and identifies it by a string.
 * 
 */
public abstract class WrappedNodeObject<T> {
	protected T nodeObject;

	/**
	 * Takes a WrappedNodeObject, so equals(Object) is not replaced. Needs the exact same wrapped
	 * class plus equal identifiers.
	 */
	public boolean equals(WrappedNodeObject other) {
		if (other == null)
			return false;
		if (other.getNodeObject().getClass() != nodeObject.getClass())
			return false;
		if (other.getIdentifier().equals(this.getIdentifier()))
			return true;
		return false;
	}

	/**
	 * @return the identifier of the wrapped object
	 */
	public abstract String getIdentifier();

	public String toString() {
		return nodeObject.toString();
	}

	public T getNodeObject() {
		return nodeObject;
	}

}
