/*
 * Grouping column made of one query field plus a sort direction. Name and expression are read
 * from, and written to, that field. The translating constructor resolves the source group's field
 * and keeps its sort.
 */
package com.brirenex.commons.commonQuery;

public class BaseGroup<ExprType> implements CommonGroup<ExprType> {
    private BaseQueryField<ExprType> field = new BaseQueryField<>();
    /**
     * Default direction when no sort is given.
     */
    private Sort sort = Sort.ASCENDING;
    
    public BaseGroup() {
    }
    
    public <SrcType> BaseGroup(CommonGroup<SrcType> group, QueryFieldResolver<SrcType,ExprType> fieldResolver) {
        // The cast requires the resolver to return a BaseQueryField, as ResolvedQueryField is. Any
        // other CommonQueryField type throws ClassCastException here.
        field = (BaseQueryField<ExprType>)fieldResolver.resolve(group.getField());
        sort=group.getSort();
    }
    
    public BaseGroup(BaseQueryField<ExprType> field, Sort sort) {
        this.field = field;
        this.sort = sort;
    }

    @Override
    public CommonQueryField<ExprType> getField() {
        return field;
    }

    @Override
    public String getName() {
        return field.getName();
    }
    
    @Override
    public ExprType getExpression() {
        return field.getExpression();
    }

    /**
     * This changes the held field object itself, which may be shared with whoever passed it in.
     */
    public void setName(String name) {
        field.setName(name);
    }

    public void setExpression(ExprType expression) {
        field.setExpression(expression);
    }

    @Override
    public Sort getSort() {
        return sort;
    }

}
