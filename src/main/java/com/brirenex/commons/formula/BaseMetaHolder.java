/*
 * Keeps a holder's child meta elements in an ordered list, plus a map keyed by each child's id for
 * lookup, and addElement links each added child back to this holder as its parent. The map is
 * transient and is rebuilt from the list after deserialization. Copying and cloning give the
 * target clones of the children, and visitors see the holder before its children.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.dataset.MetaElement;
import com.brirenex.commons.dataset.MetaHolder;
import com.brirenex.commons.xml.EasyXML;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseMetaHolder<T extends MetaElement> extends BaseMetaElement implements MetaHolder<T>, Cloneable, Serializable {
    private static final long serialVersionUID = 687991492884005033L;

    private List<T> elementList = new ArrayList<T>();
    /**
     * Not serialized; when two children share an id, getElement returns the one added last, while
     * the list keeps both.
     */
    private transient Map<String, T> elementMap = new LinkedHashMap<String, T>();


    public BaseMetaHolder() {
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default reading must run first so that elementList is filled before the map is rebuilt
        // from it; without the rebuild elementMap would be null after deserialization.
        in.defaultReadObject();
        elementMap = new LinkedHashMap<String, T>();
        for (T e : elementList) {
            elementMap.put(e.getId(), e);
        }
    }

    public BaseMetaHolder(String name) {
        this.name = name;
    }

    @EasyXML.MapTo(EasyXML.Mapping.DefaultContainer)
    @Override
    public List<T> getElementList() {
        // Returns the live list, so adding to it directly skips the parent link and the id map
        // that addElement maintains.
        return elementList;
    }

    @Override
    public void setElementList(List<T> elementList) {
        // New collections are built instead of clearing the old ones, so passing this holder's own
        // list still iterates its original contents.
        this.elementList = new ArrayList<T>();
        this.elementMap = new LinkedHashMap<String, T>();
        for (T e : elementList) {
            if (e instanceof MetaElement)
                addElement(e);
        }
    }

    public void addElement(T e) {
        e.setParentElement(this);
        elementList.add(e);
        elementMap.put(e.getId(), e);
    }

    @Override
    public T getElement(String id) {
        return elementMap.get(id);
    }

    @Override
    public void copy(MetaElement e) {
        super.copy(e);
        // The target gets its own list and map built from clones of this holder's elements, so
        // their parent becomes the target.
        if (elementList != null) {
            List<T> copies = new ArrayList<T>();
            for (T child : elementList) {
                copies.add((T) ((BaseMetaElement) child).clone());
            }
            ((BaseMetaHolder) e).setElementList(copies);
        }
        e.setId(this.getId());
    }

    @Override
    public Object clone() {
        BaseMetaHolder<T> newOne = (BaseMetaHolder<T>) super.clone();
        // copy gives newOne its own list and map of cloned children, so the clone does not share
        // this holder's collections.
        this.copy(newOne);
        return newOne;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || !(o instanceof BaseMetaHolder)) {
            return false;
        } else {
            BaseMetaHolder e = (BaseMetaHolder) o;
            return AbstractDataSet.equalsWithNull(this.getId(), e.getId())
                &&  AbstractDataSet.equalsWithNull(this.getElementList(), e.getElementList())
                &&  AbstractDataSet.equalsWithNull(this.getPropertyMap(), e.getPropertyMap());
        }
    }

    @Override
    public int hashCode() {
        return getName() == null ? 0 : getName().hashCode();
    }

    @Override
    public void accept(MetaElement.Visitor v) {
        v.visit(this);
        if (getElementList() != null) {
            for (T e : getElementList()) {
                e.accept(v);
            }
        }
    }

    @Override
    public MetaScope getScope() {
        return null;
    }
}
