/*
 * Holds an expression split into two levels: a top expression that refers to generated variable
 * names, and maps from those names to base expressions and to group expressions. addBaseExpression
 * and addGroup register a sub-expression under a name from the shared ExpressionFieldNameGenerator
 * and return that name for use in the top expression. isComplete then checks that every reference
 * in the top expression resolves to a base or group name. Equality and hashing compare expressions
 * by their string form.
 */
package com.brirenex.commons.dataset.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TwoLevelExpression {

    private Expression originalExpression;
    private Expression topExpression;
    /**
     * Insertion-ordered, so toString and iteration list base expressions in the order they were
     * added. The getters hand out this live map and its key set.
     */
    private Map<String, Expression> baseExpressionMap = new LinkedHashMap<String, Expression>();
    private Map<String, Expression> groupMap = new LinkedHashMap<String, Expression>();
    private ExpressionFieldNameGenerator nameGen;
    
    public TwoLevelExpression(Expression originalExpression) {
        this.nameGen = new ExpressionFieldNameGenerator();
        this.originalExpression = originalExpression;
    }
    
    public TwoLevelExpression(Expression originalExpression, Expression topExpression, Expression... expressions) {
        this(originalExpression);
        this.topExpression = topExpression;
        for(Expression expr : expressions) {
            addBaseExpression(expr);
        }
    }

    public Expression getOriginalExpression() {
        return originalExpression;
    }

    /**
     * If the generator returns a name already present, put replaces the earlier expression under
     * that name. The same holds for addGroup.
     */
    public String addBaseExpression(Expression expression) {
        String varName = nameGen.getGeneratedName(expression);
        baseExpressionMap.put(varName, expression);
        return varName;
    }
    
    public String addGroup(Expression expression) {
        String varName = nameGen.getGeneratedName(expression);
        groupMap.put(varName, expression);
        return varName;
    }
    
    public Expression getTopExpression() {
        return topExpression;
    }

    public void setTopExpression(Expression topExpression) {
        this.topExpression = topExpression;
    }

    public Map<String, Expression> getBaseExpressionMap() {
        return baseExpressionMap;
    }
    
    public Set<String> getBaseVariableNames() {
        return baseExpressionMap.keySet();
    }
    
    public Expression getBaseExpression(String name) {
        return baseExpressionMap.get(name);
    }
    
    public Map<String, Expression> getGroupMap() {
        return groupMap;
    }
    
    public Set<String> getGroupNames() {
        return groupMap.keySet();
    }
    
    public Expression getGroupExpression(String name) {
        return groupMap.get(name);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("orig: " + originalExpression + "\n");
        sb.append("top: " + topExpression + "\n");
        for(String name : baseExpressionMap.keySet()) {
            sb.append("  " + name + " = "+ baseExpressionMap.get(name) + "\n");
        }
        for(String name : groupMap.keySet()) {
            sb.append("group: " + name + " = "+ groupMap.get(name) + "\n");
        }
        return sb.toString();
    }

    /**
     * Maps are compared by size and then by value per key, with a key missing on the other side
     * read as null, so key order does not matter. All comparisons go through toString.
     */
    public boolean equals(Object other) {
        if (!( other instanceof TwoLevelExpression)) {
            return false;
        }
        TwoLevelExpression tle = (TwoLevelExpression) other;
        
        if (!equalsStringWithNull(this.originalExpression, tle.originalExpression)){
            return false;
        }
        
        if (!equalsStringWithNull(this.topExpression, tle.topExpression)){
            return false;
        }
        
        if (this.baseExpressionMap.size() != tle.baseExpressionMap.size()) {
            return false;
        }
        for(String name : baseExpressionMap.keySet()) {
            if (!equalsStringWithNull(baseExpressionMap.get(name), tle.baseExpressionMap.get(name))) {
                return false;
            }
        }
        
        if (this.groupMap.size() != tle.groupMap.size()) {
            return false;
        }
        for(String name : groupMap.keySet()) {
            if (!equalsStringWithNull(groupMap.get(name), tle.groupMap.get(name))) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Uses only the original and top expressions, again by toString. This stays consistent with
     * equals, because equal objects have equal strings for both.
     */
    public int hashCode() {
        int h = originalExpression == null ? 0 : originalExpression.toString().hashCode();
        return 31 * h + (topExpression == null ? 0 : topExpression.toString().hashCode());
    }

    public static boolean equalsStringWithNull(Object o1, Object o2) {
        return (o1 == null && o2 == null) 
            || (o1 != null && o2 != null && o1.toString().equals(o2.toString()));
    }

    public boolean isComplete() {
        return getMissingBaseVariables().isEmpty();
    }

    /**
     * Throws when no top expression is set, so callers must set one before asking isComplete.
     * removeAll changes the set returned by getReferences, so that set must be modifiable. For
     * example, if the top expression references x1 and x2 and only x1 is a base name, the result
     * is {x2} and isComplete is false.
     */
    private Set<String> getMissingBaseVariables()
    {
        if (getTopExpression() == null) {
            throw new IllegalArgumentException("topExpression not set");
        }
        Set<String> topVars = ExpressionEvaluator.getReferences(getTopExpression());
        topVars.removeAll(getBaseVariableNames());
        topVars.removeAll(getGroupNames());
        return topVars;
    }
}
