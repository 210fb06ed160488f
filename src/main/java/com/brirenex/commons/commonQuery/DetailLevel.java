/*
 * Level of type DETAIL, named by its fixed detail level name. It can be translated from another
 * level through a field resolver.
 */
package com.brirenex.commons.commonQuery;

public class DetailLevel<ExprType> extends BaseLevel<ExprType> {
    
    public DetailLevel() {
    }

    public <SrcType> DetailLevel(BaseLevel<SrcType> inputLevel, QueryFieldResolver<SrcType, ExprType> fieldResolver) {
        super(inputLevel, fieldResolver);
    }

    @Override
    public Type getType() {
        return Type.DETAIL;
    }
    
}
