/*
 * Select made of an ordered list of levels, each with its own measures. The translating
 * constructor rebuilds every source level as the same concrete level class. It does this by
 * reflection, calling that class's translating constructor with the source level and the resolver.
 * A new level kind therefore works here as long as it declares such a public constructor.
 */
package com.brirenex.commons.commonQuery;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.reflect.ConstructorUtils;

public class BaseMultiLevelSelect<ExprType> implements MultiLevelSelect<ExprType> {
    /**
     * Null after the no-argument constructor until setLevels is called.
     */
    private List<CommonLevel<ExprType>> levels;

    public BaseMultiLevelSelect() {
    }

    public <SrcType> BaseMultiLevelSelect(MultiLevelSelect<SrcType> select, QueryFieldResolver<SrcType, ExprType> fieldResolver) {
        levels = new ArrayList<>();
        for(CommonLevel<SrcType> level : select.getLevels()) {
            levels.add(createLevel(level, fieldResolver));
        }
    }
    
    private <SrcType> CommonLevel<ExprType> createLevel(CommonLevel<SrcType> level, QueryFieldResolver<SrcType, ExprType> fieldResolver) {
        try {
            // The copy constructor declares supertypes (e.g. BaseLevel, QueryFieldResolver), so it
            // is found by what its parameters accept, not by the exact runtime classes.
            @SuppressWarnings("unchecked")
            CommonLevel<ExprType> expLevel = (CommonLevel<ExprType>)ConstructorUtils.invokeConstructor(level.getClass(), level, fieldResolver);
            return expLevel;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            // Reflection failures, including a level class with no matching public constructor or
            // an exception thrown inside that constructor, are rethrown unchecked. Translating the
            // select stops at the first such level.
            throw new RuntimeException("unexpected exception creating level", e);
        }
    }

    public BaseMultiLevelSelect(List<CommonLevel<ExprType>> levels) {
        this.levels = levels;
    }

    @Override
    public List<CommonLevel<ExprType>> getLevels() {
        return levels;
    }

    public void setLevels(List<CommonLevel<ExprType>> levels) {
        this.levels = levels;
    }

}
