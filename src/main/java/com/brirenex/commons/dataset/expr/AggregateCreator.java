/*
 * Declares the factory that AggregateExpressionTransformer calls to wrap an expression in an
 * aggregate, with a separate method for constant expressions, plus an enum naming aggregate
 * functions.
 */
package com.brirenex.commons.dataset.expr;

public interface AggregateCreator {
    public enum Function {
        Count,
        DistinctCount,
        Highest,
        Lowest,
        Average,
        Sum,
        Custom,
        None,
        
        AggregateFormula,
        CountAll,            
        CountDistinct,
        Max,
        Min,
        Median,
        Mode,
        Range,
        StdDevP,
        StdDevS
        
      }    
    
    Expression createAggregate(Expression expr);
    Expression createConstantAggregate(Expression expr);
}
