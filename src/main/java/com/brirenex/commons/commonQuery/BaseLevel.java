/*
 * Shared base for levels. It holds the level's measure fields and leaves the level type to
 * subclasses. The name defaults to the type's fixed level name. The translating constructor
 * resolves each measure of another level through the given resolver, keeping their order.
 */
package com.brirenex.commons.commonQuery;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseLevel<ExprType> implements CommonLevel<ExprType> {
    private List<CommonQueryField<ExprType>> measures = new ArrayList<CommonQueryField<ExprType>>();

    public BaseLevel() {
    }

    public BaseLevel(List<CommonQueryField<ExprType>> measures) {
        this.measures = measures;
    }
    
    public <SrcType> BaseLevel(BaseLevel<SrcType> inputLevel, QueryFieldResolver<SrcType, ExprType> fieldResolver) {
        measures = new ArrayList<CommonQueryField<ExprType>>();
        for(CommonQueryField<SrcType> measure : inputLevel.getMeasures()) {
            measures.add(fieldResolver.resolve(measure));
        }
    }

    
    @Override
    public abstract Type getType();
    
    @Override
    public List<CommonQueryField<ExprType>> getMeasures() {
        return measures;
    }

    public void setMeasures(List<CommonQueryField<ExprType>> measures) {
        this.measures = measures;
    }

    @Override
    public String getName() {
        // For GROUP this name is null, and GroupLevel overrides the method to use its group's name
        // instead.
        return getType().getLevelName();
    }

}
