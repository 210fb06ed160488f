/*
 * Field with a text expression plus an aggregate function and its argument strings. The function
 * can be given as an enum value or as the exact name of a constant. The setters return this, so
 * calls can be chained.
 */
package com.brirenex.commons.commonQuery;

import com.brirenex.commons.dataset.expr.AggregateCreator;

import java.util.List;

public class SimpleAggregatedQueryField extends BaseQueryField<String> {
    private AggregateCreator.Function aggregateFunction;
    private List<String> aggregateFunctionArgs;

    public SimpleAggregatedQueryField(String name, String expression, String aggregateFunction, List<String> aggregateFunctionArgs) {
        super(name, expression);
        // This goes through the string setter, so an unknown function name makes the constructor
        // itself throw.
        this.setAggregateFunction(aggregateFunction);
        this.setAggregateFunctionArgs(aggregateFunctionArgs);
    }

    public AggregateCreator.Function getAggregateFunction() {
        return this.aggregateFunction;
    }

    public SimpleAggregatedQueryField setAggregateFunction(AggregateCreator.Function aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
        return this;
    }

    public SimpleAggregatedQueryField setAggregateFunction(String aggregateFunction) {
        // valueOf matches constant names exactly, including case. It throws
        // IllegalArgumentException for an unknown name and NullPointerException for null.
        this.aggregateFunction = AggregateCreator.Function.valueOf(aggregateFunction);
        return this;
    }

    public List<String> getAggregateFunctionArgs() {
        return this.aggregateFunctionArgs;
    }

    public SimpleAggregatedQueryField setAggregateFunctionArgs(List<String> aggregateFunctionArgs) {
        this.aggregateFunctionArgs = aggregateFunctionArgs;
        return this;
    }
    
}
