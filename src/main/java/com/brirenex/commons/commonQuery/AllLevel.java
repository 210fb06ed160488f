/*
 * Level of type ALL, named by its fixed level name. Its second constructor copies another level's
 * measures through a field resolver.
 */
package com.brirenex.commons.commonQuery;

public class AllLevel<ExprType> extends BaseLevel<ExprType> {
    
    public AllLevel() {
    }

    public <SrcType> AllLevel(BaseLevel<SrcType> inputLevel, QueryFieldResolver<SrcType, ExprType> fieldResolver) {
        super(inputLevel, fieldResolver);
    }

    @Override
    public Type getType() {
        return Type.ALL;
    }
    
}
