/*
 * A metadata element that holds a list of child elements of type T, which can be looked up by
 * name, within a scope.
 */
package com.brirenex.commons.dataset;

import com.brirenex.commons.formula.MetaScope;

import java.util.List;

public interface MetaHolder<T extends MetaElement> extends MetaElement {
	
	public List<T> getElementList();

	public T getElement(String name);

	public void setElementList(List<T> elementList);
	
	public MetaScope getScope();
	
}
