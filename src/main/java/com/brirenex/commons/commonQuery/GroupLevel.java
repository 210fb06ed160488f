/*
 * Level of type GROUP tied to one group. Its name comes from that group because GROUP has no fixed
 * level name.
 */
package com.brirenex.commons.commonQuery;

public class GroupLevel<ExprType> extends BaseLevel<ExprType> {
    private CommonGroup<ExprType> group;
    
    public GroupLevel() {
    }

    public <SrcType> GroupLevel(GroupLevel<SrcType> inputLevel, QueryFieldResolver<SrcType, ExprType> fieldResolver) {
        super(inputLevel, fieldResolver);
        // Reads the source's group field directly. If the source has no group set, the BaseGroup
        // constructor throws NullPointerException.
        this.group = new BaseGroup<ExprType>(inputLevel.group, fieldResolver);
    }

    @Override
    public Type getType() {
        return Type.GROUP;
    }

    public CommonGroup<ExprType> getGroup() {
        return group;
    }

    public void setGroup(CommonGroup<ExprType> group) {
        this.group = group;
    }

    @Override
    public String getName() {
        // Throws NullPointerException if no group has been set.
        return group.getName();
    }
}
