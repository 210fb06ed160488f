package com.brirenex.commons.dataset.expr;

import java.util.List;

/**
 * Configuration for one operator: its argument object types, return type, alias names and
 * extension properties. createOperator builds Operator instances bound to it.
 */
public interface OperatorDefinition {
    public static final String AGGREGATE = "aggregate";

    public static final String VARIABLE = "variable";

    public static final String ARGUMENT_AGGREGATE_FUNCTION = "argumentAggregateFunction";

    /**
     * The fallback operator key is the plain string returned by the method below, typed as Object.
     */
    public static final Object FALLBACK_OPERATOR = begin$FALLBACK_OPERATOR();

    static Object begin$FALLBACK_OPERATOR() {
        return "_default";
    }

    /** operator name (e.g. '_count' )  */
    String getName();

    String getSymbol();

    /**
     * Argument types are positional. The implementation's validateConfig requires optional and
     * vararg entries to come last.
     */
    List<ObjectType> getArgumentTypes();

    /** object type this operator returns */
    ObjectType getObjectType();

    /** java return type for this operator... if getObjectType() returns ANY, the function will return
     * one of operand java return types. 
     */
    String getJavaReturnType(List<Expression> operands);

    /** returns the java type of this return type, as defined by the object type.  Compare with
     * {@link OperatorDefinition#getJavaReturnType(List operands)} */
    String getJavaType();
    
    /** returns true if this operator can be performed in memory */
    boolean isInMemory();

    Operator createOperator(String name);

    List<String> getAliases();

    /** return extended properties for this operator.  Properties can be used for extended
     * semantics (e.g. require certain args to be constants ).  If they are extended semantics, they
     * should begin with a prefix that indicates they are in an extension namespace.
     */
    String getProperty(String name);

    /** test property as boolean */
    boolean testProperty(String name);

    boolean isAggregate();

    /** do some post-load config validation. validations should throw IllegalArgumentExceptions to indicate
     * a configuration error */
    void validateConfig();

    /** do per-operand validation.  When an operator is created, it should validate using this,
     * and throw a FieldException if invalid */
    void validate(ExpressionEvaluator evaluator, Operator operator) throws FieldException;

    Object clone();

    /**
     * Unlike getObjectType(), the result may depend on the operands when the return type follows
     * them.
     */
    ObjectType getObjectType(List<Expression> operands);

    ObjectTypeMapper getObjectTypeMapper();
}
