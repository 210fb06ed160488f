package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.MetaElement;
import com.brirenex.commons.dataset.MetaHolder;
import com.brirenex.commons.xml.EasyXML;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * A named element with lazily created string properties and a parent link. Its id and its name are
 * the same value.
 */
public class BaseMetaElement implements MetaElement, Serializable {
    private static final long serialVersionUID = -8298469866215316916L;

    protected String name;

    /**
     * Stays null until the first non-null property is set; readers treat null as an empty map.
     */
    protected Map<String,String> propertyMap = null;

    private MetaHolder<?> parentElement;

    public BaseMetaElement() {
    }

    public BaseMetaElement(String name) {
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
        return getProperty("adhoc.display");
    }

    public void setDisplay(String display) {
        setProperty("adhoc.display", display);
    }

    @Override
    @EasyXML.MapToElement
    public Map<String,String> getPropertyMap() {
        // Returns a read-only view; changes must go through setProperty, removeProperty or
        // setPropertyMap.
        if (propertyMap == null) {
        	return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(propertyMap);
    }

    @Override
    public String getProperty(String name) {
        return (propertyMap == null) ? null : propertyMap.get(name);
    }

    /**
     * A null value removes the key instead of storing it, and a missing map is not created for it.
     */
    public void setProperty(String name, String value) {
        if (value == null) {
            if (propertyMap != null) {
                if (propertyMap.containsKey(name)) {
                    propertyMap.remove(name);
                }
            }
        } else {
            if (propertyMap == null) {
                propertyMap = new LinkedHashMap<String, String>(4);
            }
            propertyMap.put(name, value);
        }
    }
    
    public void removeProperty(String name) {
    	if(propertyMap != null){
    		propertyMap.remove(name);
    	}
    }

    /**
     * Keeps the given map itself, without copying, so later changes to that map show up here.
     */
    public void setPropertyMap(Map<String,String> map) {
        this.propertyMap = map;
    }
    
    //
    // be aware that visit is DEPTH first, not BREADTH first on the "view" of the graph.
    // You get the parent node visited first and then you have to navigate down for
    // the children.
    //
    @Override
    public void accept(Visitor v) {
        v.visit(this);
    }

    @Override
    public void copy(MetaElement e) {
        // The target gets no parent and its own HashMap of the properties. With no properties
        // here, the target's map is left as it was.
        e.setParentElement(null);  // you might want to reset this when you've added it to the new parent 
        if (propertyMap != null) {
            ((BaseMetaElement) e).setPropertyMap(new HashMap<String, String>(propertyMap));
        }
        // Setting the id also sets the target's name.
        e.setId(this.getId());  // in case it has a more complicated identifier
    }

    @Override
    public Object clone() {
        try {
            // Object.clone would share the property map; copy gives the clone a separate one.
            BaseMetaElement newOne = (BaseMetaElement) super.clone();
            copy(newOne);
            return newOne;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("unexpected clone exception", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseMetaElement)) return false;
        BaseMetaElement bme = ((BaseMetaElement) o);
        if (!Objects.equals(name, bme.name)) return false;
        // propertyMap's will never be null because getPropertyMap does not
        // return null -- not 100% sure of the repercussions of this being done everywhere (maybe fewer null checks?)
        if (!(getPropertyMap().equals(bme.getPropertyMap()))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // we count on the name always existing for a MetaElement -- if so, this hashing works
        return Objects.hash(name, getPropertyMap());
    }

    /**
     * diff(that) should not be made to alter this or that
     * @param that
     * 
     * @return a description of the differences between this and that, one per line;
     *     empty if none were found
     */
    public final String diff(BaseMetaElement that) {

        try (StringWriter sw = new StringWriter();
             PrintWriter pw = new PrintWriter(sw, true)) {
            // Elements are compared field by field only when that is of this element's class or a
            // subclass.
            if (getClass().isInstance(that)) {
                List<String> diffList = doDiff(that);
                diffList.forEach(pw::println);
                return sw.toString(); 
            } else {
                return "type of this is " + getClass().getName() + 
                        " but type of that is " + that.getClass().getName();
            }
        } catch (IOException e) {
             throw new RuntimeException(e.getCause());
        }
    }
 
    protected List<String> doDiff(BaseMetaElement dat) {
        List<String> diffList = new ArrayList<>();
        // Reports keys missing on each side, then keys whose values differ. For example, {a=1,
        // b=2} against {b=3, c=4} gives only in this {a=1}, only in that {c=4}, and property b
        // differs.
        if (!getPropertyMap().equals(dat.getPropertyMap())) {
            diffList.add("properties differ");
            Map<String, String> onlyInThis = new LinkedHashMap<>(getPropertyMap());
            onlyInThis.keySet().removeAll(dat.getPropertyMap().keySet());
            if (!onlyInThis.isEmpty()) {
                diffList.add("only in this: " + onlyInThis);
            }
            Map<String, String> onlyInThat = new LinkedHashMap<>(dat.getPropertyMap());
            onlyInThat.keySet().removeAll(getPropertyMap().keySet());
            if (!onlyInThat.isEmpty()) {
                diffList.add("only in that: " + onlyInThat);
            }
            Map<String, String> common = new LinkedHashMap<>(getPropertyMap());
            common.keySet().retainAll(dat.getPropertyMap().keySet());
            for (String p : common.keySet()) {
                if (!getProperty(p).equals(dat.getProperty(p))) {
                    diffList.add("property " + p + " differs, " +
                            "this = " + getProperty(p) +
                            " that = " + dat.getProperty(p));
                }
            }
        }
        return diffList;
    }

    @Override
    @EasyXML.MapToAttribute
    public String getId() {
        return getName();
    }

    @Override
    public void setId(String id) {
        setName(id);
    }

    @Override
    @EasyXML.MapTo(EasyXML.Mapping.Parent)
    public MetaHolder<?> getParentElement() {
        return parentElement;
    }

    @Override
    public void setParentElement(MetaHolder<?> parentElement) {
        this.parentElement = parentElement;
    }

    public String getFullySpecifiedId() {
        LinkedList<String> elist = new LinkedList<String>();
        // Joins ids from the top down and leaves out the root element, which has no parent. For
        // example, root > sales > amount gives sales.amount. An element with no parent gives an
        // empty string.
        for (MetaElement e = this; e != null && e.getParentElement() != null; e = e.getParentElement()) {
            elist.addFirst(e.getId());
        }
        return StringUtils.join(elist,".");
    }
}
