/*
 * Dimension whose members come from an OLAP source rather than a data column. It keeps members and
 * query levels in insertion-ordered lists and looks levels up by name and depth. Column data,
 * type, categorizer and expression operations are not supported and each throws RuntimeException,
 * so callers must not treat it like a column dimension.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Olap4jDimension extends DimensionImpl {

    private String dimensionName;
    /**
     * Untyped list; getMember casts each element back to DimensionMember.
     */
    private List members = new ArrayList();
    private List<Olap4jDimensionQueryLevel> queryLevels = new ArrayList<Olap4jDimensionQueryLevel>();

    public Olap4jDimension(String name) {
        dimensionName = name;
    }

        public String getDimensionName() {
        return  dimensionName;
    }

    protected DataColumn getData() {
        throw new RuntimeException("Fatal Error: OLAP4J Dimensions to not have DataColumns.");
    }

    public String getType() {
        throw new RuntimeException("Fatal Error: OLAP4J Dimensions do not hold Column Type MetaData.");
    }

    public void setType(String type) {
        throw new RuntimeException("Fatal Error: Should not setType on OLAP4J Dimensions");
    }

    public void addMember(DimensionMember member) {
        members.add(member);
    }

    /**
     * Index is zero-based in add order; an out-of-range index throws.
     */
    public DimensionMember getMember(int i) {
        return (DimensionMember)members.get(i);
    }
    
    /**
     * Returns the first level, in insertion order, that levelMatches accepts, or null if none
     * does.
     */
    public Olap4jDimensionQueryLevel getQueryLevel(String actualLevelName, int queryLevelDepth){
        for(Olap4jDimensionQueryLevel l :  queryLevels){
              if ( Olap4jDimensionQueryLevel.levelMatches(l,actualLevelName,queryLevelDepth) ) {
                  return l;
              }
        }
        return null;
    }
    
    /**
     * Matches on actual name only, ignoring depth; returns a new list, empty when nothing matches.
     */
    public List<Olap4jDimensionQueryLevel> getQueryLevels(String actualLevelName){
        List<Olap4jDimensionQueryLevel> l = new ArrayList<Olap4jDimensionQueryLevel>();
        
        for(Olap4jDimensionQueryLevel level :  queryLevels){
            if (level.getActualName().equals(actualLevelName)) {
                l.add(level);
            }
        }
        return l;
    }
    
    public void addQueryLevel(Olap4jDimensionQueryLevel level){
        queryLevels.add(level);
    }
    
    /**
     * Returns the live list, so a caller's changes alter this dimension's levels.
     */
    public List<Olap4jDimensionQueryLevel> getQueryLevels(){
        return queryLevels;
    }
    
    /**
     * Iterates members in the order they were added.
     */
    public Iterator iterator() {
        return members.iterator();
    }

    public int size() {
        return members.size();
    }

    /**
     * Gives the same result as calling the constructor directly.
     */
    static Olap4jDimension newJSDimension(String name) {
        return new Olap4jDimension(name);
    }
    
    public Categorizer getCategorizer() {
        throw new RuntimeException("Fatal Error: No Categorizers for OLAP4J Dimensions");
    }

    public void setCategorizer(Categorizer categorizer) {
        throw new RuntimeException("Fatal Error: No Categorizers for OLAP4J Dimensions");
    }

    public Expression getExpression(List<? extends DimensionMember> memberList,ExpressionEvaluator eval){
        throw new RuntimeException("Fatal Error: No Internal  Expression Calculations for OLAP4J Dimensions");
    }

    public Expression getExpression(DimensionMember dimensionMember,ExpressionEvaluator eval){
        throw new RuntimeException("Fatal Error: No Internal  Expression Calculations for OLAP4J Dimensions");
    }
}
