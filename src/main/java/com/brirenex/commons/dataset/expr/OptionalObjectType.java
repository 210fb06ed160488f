package com.brirenex.commons.dataset.expr;

/**
 * Creates an ObjectType that wraps an existing (non-optional) ObjectType, releasing it from validation as specified in the wrapped base type.
 * For use in operator definitions.
 *
 * @see ObjectType
 */
public class OptionalObjectType extends ObjectType {

    // base type to validate (e.g. a STRING constraint for arg that's STRING, but might not exist)
    private ObjectType baseType;

    /**
     * Named from the base type's string form. A vararg instance also types every surplus trailing
     * operand.
     */
    protected OptionalObjectType(ObjectType baseType, boolean varArg) {
        super(baseType.toString());
        this.baseType = baseType;
        setVarArg(varArg);
    }

    /**
     * A null arg means the optional operand is absent, and it always passes.
     */
    public void validate(ObjectTypeMapper mapper, Expression arg) throws FieldException {
        if (arg != null) {
            // only need to validate against base type if it exists
            baseType.validate(mapper, arg);
        }
    }

    public boolean isOptional() {
        return true;
    }

}
