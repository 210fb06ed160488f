/*
 * Holds the configured mapping from Java class names to object type names and derives two inverse
 * lookups from it, one keeping a single Java type per object type and one keeping all of them in
 * insertion order. setObjectTypeMap must be called with a non-null map before any lookup, because
 * the inverse maps are built only there. supports and getSupportedJavaTypes first reduce an
 * aggregate type to its base type and expand a general type into its included types. They then
 * consult the multi-valued inverse map. A separate widening map, filled by setNextBiggestTypeMap,
 * answers getNextBiggestType.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectTypeMapper {

    /**
     * Keys are Java class names and values are object type names, since getObjectType looks up by
     * Java type.
     */
    private Map<String, String> objectTypeMap;

    /**
     * When several Java types share one object type, the last entry visited while rebuilding wins,
     * so the kept value follows the source map's iteration order.
     */
    private Map<String, String> javaTypeMap; /** inverse map of objectTypeMap */
    private Map<String, Set<String>> javaTypesMap; /** inverse map of objectTypeMap (multiple classes per object type) */

    private Map<String, String> nextBiggestTypeMap; /** next biggest type map */

    public Map<String, String> getObjectTypeMap() {
        return objectTypeMap;
    }

    public Map<String, String> getJavaTypeMap() {
        return javaTypeMap;
    }

    public Map<String, Set<String>> getJavaTypesMap() {
        return javaTypesMap;
    }

    /**
     * Returns false rather than failing when the object type has no Java types registered.
     */
    public boolean matchesObjectType(String objectType, String javaType){
        Set<String> types = this.javaTypesMap.get(objectType);
        return types != null && types.contains(javaType);
    }

    public void setObjectTypeMap(Map<String, String> objectTypeMap) {
        this.objectTypeMap = objectTypeMap;
        if (this.objectTypeMap != null) {
            this.javaTypeMap = new HashMap<String, String>();
            this.javaTypesMap = new HashMap<String, Set<String>>();
            // Each entry adds its key to the set for its value; for example, entries Integer to N
            // and Long to N give the set {Integer, Long} under N, in the source map's iteration
            // order.
            for (Map.Entry<String, String> typeEntry : objectTypeMap.entrySet()) {
                if (!javaTypesMap.containsKey(typeEntry.getValue())) javaTypesMap.put(typeEntry.getValue(), new LinkedHashSet<String>());
                javaTypeMap.put(typeEntry.getValue(), typeEntry.getKey());
                javaTypesMap.get(typeEntry.getValue()).add(typeEntry.getKey());
            }
        }
    }

    /**
     * Throws IllegalArgumentException for a Java type absent from the map instead of returning
     * null.
     */
    public ObjectType getObjectType(String javaType) {
        String objectTypeString = getObjectTypeMap().get(javaType);
        if (objectTypeString == null) {
            throw new IllegalArgumentException("Type " + javaType + " isn't supported");
        }
        return ObjectType.valueOf(objectTypeString);
    }

    public boolean supports(ObjectType objType, String javaType) {
        // An aggregate type is checked through its base type, and a general type matches if any of
        // its included types does.
        if (objType.isAggregate())
            objType = objType.getBaseType();
        List<ObjectType> types;
        if (objType.isGeneral())
            types = objType.getIncludedTypes();
        else
            types = Collections.singletonList(objType);
        for (ObjectType t : types) {
            if (matchesObjectType(t.getType(), javaType))
                return true;
        }
        return false;
    }

    public List<String> getSupportedJavaTypes(ObjectType objType) {
        if (objType.isAggregate())
            objType = objType.getBaseType();
        List<ObjectType> types;
        if (objType.isGeneral())
            types = objType.getIncludedTypes();
        else
            types = Collections.singletonList(objType);
        List<String> javaTypes = new ArrayList<String>();
        for (ObjectType t : types) {
            // Object types with no registered Java types are skipped, so addAll is never handed
            // null.
            if (getJavaTypes(t.getType()) != null)
                javaTypes.addAll(getJavaTypes(t.getType()));
        }
        return javaTypes;
    }

    public ObjectType checkType(String objTypeStr) {
        ObjectType ot = ObjectType.valueOf(objTypeStr);
        if (ot == null) {
            throw new IllegalArgumentException("No ObjectType found for '" + objTypeStr + "'");
        }
        return ot;
    }

    public String getJavaType(String objectType) {
        return getJavaTypeMap().get(objectType);
    }

    public Set<String> getJavaTypes(String objectType) {
        return javaTypesMap.get(objectType);
    }

    public void setNextBiggestTypeMap(Map<String, String> nextBiggestTypeMap) {
        this.nextBiggestTypeMap = nextBiggestTypeMap;
    }

    public Map<String, String> getNextBiggestTypeMap() {
        return nextBiggestTypeMap;
    }

    /**
     * Falls back to the given type itself when no bigger type is configured, so a type at the top
     * of the chain maps to itself; the widening map must have been set first.
     */
    public String getNextBiggestType(String type) {
        String biggerType = this.nextBiggestTypeMap.get(type);
        return (biggerType != null) ? biggerType : type;
    }

}
