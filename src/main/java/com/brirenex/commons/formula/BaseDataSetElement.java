package com.brirenex.commons.formula;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Implements the common methods for data set elements
 */
public class BaseDataSetElement implements DataSetElement, Cloneable,
        Serializable {

    /**
     * Stores the parent element
     */
    private DataSetElement parentElement;

    /**
     * Stores the name of this element
     */
    private String name;

    /**
     * Stores DataSetElement properties.
     */
    private Map<String, String> propertyMap = null;

    /**
     * Child elements in insertion order.
     */
    private List<DataSetElement> elementList = new ArrayList<DataSetElement>();

    /**
     * Provides access to the elements by ID.
     */
    private Map<String, DataSetElement> elementMap = new LinkedHashMap<String, DataSetElement>();

    /**
     * Constructor
     */
    public BaseDataSetElement() {
    }

    /**
     * Constructor
     * @param name the name
     */
    public BaseDataSetElement(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDisplay() {
        return getProperty(PROP_DISPLAY);
    }

    public void setDisplay(String display) {
        setProperty(PROP_DISPLAY, display);
    }

    @Override
    @EasyXML.MapToElement
    public Map<String, String> getPropertyMap() {
        // Callers get a read-only view. Change properties through setProperty or removeProperty
        // instead.
        if (propertyMap == null)
            return Collections.emptyMap();
        else
            return Collections.unmodifiableMap(propertyMap);
    }

    @Override
    public String getProperty(String name) {
        return propertyMap == null ? null : propertyMap.get(name);
    }

    public void setProperty(String name, String value) {
        // The map is created on the first write. Before that, reads return null or an empty map.
        if (propertyMap == null)
            propertyMap = new HashMap<String, String>(4);
        propertyMap.put(name, value);
    }
    
    public void removeProperty(String name) {
    	if (propertyMap != null) {
    		propertyMap.remove(name);
    	}
    }

    public void setPropertyMap(Map<String, String> map) {
        // Stores the caller's map itself, so later changes the caller makes to that map show
        // through here.
        propertyMap = map;
    }

    @Override
    @EasyXML.MapToAttribute
    public String getId() {
        // The id is the name, so setId and setName change the same field.
        return getName();
    }

    public void setId(String id) {
        this.setName(id);
    }

    @Override
    @EasyXML.MapTo(EasyXML.Mapping.DefaultContainer)
    public List<DataSetElement> getElementList() {
        // Returns the live list. Adding to it directly skips the id index and the parent link that
        // addElement sets.
        return elementList;
    }

    /**
     * @param elementList
     *            the elementList to set
     */
    public void setElementList(List<DataSetElement> elementList) {
        // Builds fresh containers, then re-adds each element so it is indexed by id and gets this
        // element as its parent.
        this.elementList = new ArrayList<DataSetElement>();
        elementMap = new LinkedHashMap<String, DataSetElement>();
        for (DataSetElement e : elementList) {
            addElement(e);
        }
    }

    public void addElement(DataSetElement e) {
        ((BaseDataSetElement) e).parentElement = this;
        elementList.add(e);
        // With a duplicate id, both elements stay in the list, but lookup by id finds only the
        // last one added.
        elementMap.put(e.getId(), e);
    }

    /**
     * @see com.brirenex.commons.formula.DataSetElement#getElement(java.lang.String)
     */
    @Override
    public DataSetElement getElement(String id) {
        return elementMap.get(id);
    }

    public void copy(BaseDataSetElement e) {
        // The target starts with no parent. Its children are clones of this element's children,
        // added to it, so their parent becomes the target.
        e.parentElement = null;
        if (propertyMap != null) {
            // The property map is copied, so the two elements' properties change independently.
            e.setPropertyMap(new HashMap<String, String>(propertyMap));
        }
        if (elementList != null) {
            List<DataSetElement> copies = new ArrayList<DataSetElement>();
            for (DataSetElement child : elementList) {
                copies.add((DataSetElement) ((BaseDataSetElement) child).clone());
            }
            e.setElementList(copies);
        }
        e.setId(getId());
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        try {
            // super.clone shares the lists, maps and parent. copy then replaces them so the clone
            // does not alias this element's containers.
            BaseDataSetElement newOne = (BaseDataSetElement) super.clone();
            copy(newOne);
            return newOne;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("unexpected clone exception", e);
        }
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || !(o instanceof BaseDataSetElement))
            return false;
        BaseDataSetElement e = (BaseDataSetElement) o;

        // The parent is ignored. Equality depends only on the id, the children and the properties.
        return AbstractDataSet.equalsWithNull(getId(), e.getId())
                && AbstractDataSet.equalsWithNull(getElementList(), e.getElementList())
                && AbstractDataSet.equalsWithNull(getPropertyMap(), e.getPropertyMap());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes only the name. Elements that are equal have equal ids, and the id is the name.
        return getName() == null ? 0 : getName().hashCode();
    }

    /**
     * Call this visitor with all elements
     * 
     * @param visitor
     */
    @Override
    public void visitElements(Visitor visitor) {
        // Pre-order traversal: this element is visited before its children, depth first.
        visitor.visit(this);
        if (getElementList() != null) {
            for (DataSetElement e : getElementList()) {
                e.visitElements(visitor);
            }
        }
    }

    /**
     * Get the id of this element fully specified to the root element. That is,
     * all of the id's of the parents of this are concatenated to derive a full
     * id.
     * 
     * @return
     */
    public String getFullySpecifiedId() {
        LinkedList<String> elist = new LinkedList<String>();
        // The root element, which has no parent, adds no id. Example: for root > a > b, element b
        // gives "a.b" and the root gives an empty string.
        for (DataSetElement e = this; e != null && e.getParentElement() != null; e = e.getParentElement()) {
            elist.addFirst(e.getId());
        }
        return StringUtils.join(elist, ".");
    }

    /**
     * @return the parentElement
     */
    @Override
    @EasyXML.MapTo(EasyXML.Mapping.Parent)
    public DataSetElement getParentElement() {
        return parentElement;
    }

    /**
     * @param parentElement
     *            the parentElement to set
     */
    public void setParentElement(DataSetElement parentElement) {
        this.parentElement = parentElement;
    }

    /**
     * Property key under which the display value is stored.
     */
    public static final String PROP_DISPLAY = "adhoc.display";
}
