package com.brirenex.commons.formula;

import java.util.List;
import java.util.Map;

/**
 * DataSetElement is the base interface for elements contained in a DataSet
 * element. DataSetElement provides hierarchical visitation.
 */
public interface DataSetElement {
    /**
     * Callback invoked on each element during visitElements.
     */
    public static interface Visitor {
        void visit(DataSetElement element);
    }

    /**
     * In BaseDataSetElement, the name is also the value returned by getId.
     */
    public String getName();

    /**
     * @return the name
     */
    public String getId();

    public String getDisplay();

    public List<DataSetElement> getElementList();

    public void visitElements(Visitor visitor);

    public DataSetElement getElement(String id);

    public Map<String, String> getPropertyMap();

    public String getProperty(String name);
    
    /**
     * Get the parent element, if any.
     * @return
     */
    public DataSetElement getParentElement();
}
