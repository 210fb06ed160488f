/*
 * Describes one configured operator: its name, symbol, declared argument object types, return
 * type, operator class and extra string properties. It builds Operator instances of that class by
 * reflection. validateConfig checks the argument type list once after loading and condenses it
 * into an ArgumentTypesData summary of how many arguments are required and whether the last is
 * optional or a vararg. validate relies on that summary, so validateConfig must run first whenever
 * argument types are declared. validate then walks an operator's operands by position, raising
 * count errors itself and turning argument type exceptions into FieldExceptions with one-based
 * positions.
 */
package com.brirenex.commons.dataset.expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperatorDefinitionImpl implements OperatorDefinition, Cloneable {
    protected static final Logger log = LogManager.getLogger(OperatorDefinitionImpl.class);

    /**
     * Fully qualified wrapper class names, in the same form as the Java type strings the mapper
     * and getJavaReturnType use, so they can be compared with equals.
     */
    protected static String BYTE = Byte.class.getName();
    protected static String SHORT = Short.class.getName();
    protected static String INTEGER = Integer.class.getName();
    protected static String LONG = Long.class.getName();
    protected static String FLOAT = Float.class.getName();
    protected static String DOUBLE = Double.class.getName();
    protected static String BIG_INTEGER = BigInteger.class.getName();
    protected static String BIG_DECIMAL = BigDecimal.class.getName();

    private String name;

    private String symbol;

    /**
     * Starts empty, so an operator with no declared argument types skips all argument checks in
     * validate.
     */
    private List<ObjectType> argumentTypes = new ArrayList<ObjectType>();

    private ObjectTypeMapper objectTypeMapper;

    private ObjectType objectType;

    private String javaType;

    private boolean inMemory;

    /**
     * Fully qualified class name that createOperator loads; it must name an AbstractOperator with
     * an accessible no-argument constructor.
     */
    private String operatorClass;

    private String alias;

    private List<String> aliases;

    private Map<String, String> properties;

    /**
     * Summary built by validateConfig and read by validate; it stays null until validateConfig
     * succeeds with at least one argument type.
     */
    private ArgumentTypesData argumentTypesData;

    public Operator createOperator(String name) {
        // Any failure here, such as an unknown class, a missing no-argument constructor or a class
        // that is not an AbstractOperator, ends in the RuntimeException below.
        try {
            Class opClass = Class.forName(operatorClass);
            AbstractOperator op = (AbstractOperator) opClass.newInstance();
            // The definition is shared by reference; only the name differs per created operator.
            op.setDefinition(this);
            op.setName(name);
            return op;

        } catch (Exception e) {
            throw new RuntimeException("exception creating operator of class " + operatorClass);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ObjectType> getArgumentTypes() {
        return argumentTypes;
    }

    public void setArgumentTypes(List<ObjectType> argumentTypes) {
        this.argumentTypes = argumentTypes;
    }

    /**
     * A fixed Java type takes priority and is mapped to its object type, so objectType only
     * matters when javaType is unset.
     */
    public ObjectType getObjectType() {
        if (javaType == null)
            return objectType;
        return objectTypeMapper.getObjectType(javaType);
    }

    /**
     * Unlike getObjectType(), this follows the operands: with no fixed javaType the first
     * operand's Java type decides, and an unmapped type makes the mapper throw
     * IllegalArgumentException.
     */
    public ObjectType getObjectType(List<Expression> operands) {
        String javaType = getJavaReturnType(operands);
        return objectTypeMapper.getObjectType(javaType);
    }

    public void setObjectType(ObjectType returnType) {
        this.objectType = returnType;
    }

    public boolean isInMemory() {
        return inMemory;
    }

    public void setInMemory(boolean inMemory) {
        this.inMemory = inMemory;
    }

    /**
     * Resolution order is the fixed javaType, then the first operand's Java type, then the object
     * type's default; for example, with javaType unset and operands of types java.lang.Integer and
     * java.lang.Double, the result is java.lang.Integer.
     */
    public String getJavaReturnType(List<Expression> args) {
        if (javaType != null)
            return javaType;
        if (args.size() > 0)
            return args.get(0).getJavaType();
        return objectType.getDefaultJavaType();
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setOperatorClass(String operatorClass) {
        this.operatorClass = operatorClass;
    }

    public String getOperatorClass() {
        return operatorClass;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares argumentTypes, aliases and
     * properties with this instance.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalArgumentException("unexpected exception in clone()", e);
        }
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    /**
     * A non-empty aliases list wins; otherwise the single alias is wrapped, and with neither set
     * an empty list is returned, never null.
     */
    public List<String> getAliases() {
        return aliases != null && !aliases.isEmpty() ? aliases :
                alias == null ? Collections.<String>emptyList() : Collections.singletonList(alias);
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
        this.objectTypeMapper = objectTypeMapper;
    }

    public ObjectTypeMapper getObjectTypeMapper() {
        return objectTypeMapper;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Returns null both when no properties are set and when the name is absent.
     */
    public String getProperty(String name) {
        return properties == null ? null : properties.get(name);
    }

    /**
     * Boolean.valueOf is true only for the text true in any letter case, so values such as yes or
     * 1 test false.
     */
    public boolean testProperty(String name) {
        String prop = getProperty(name);
        return prop != null && Boolean.valueOf(prop);
    }

    /**
     * An operator counts as aggregate either by its aggregate property or by any declared argument
     * type being aggregate.
     */
    public boolean isAggregate() {
        if (testProperty(OperatorDefinition.AGGREGATE))
            return true;

        for (ObjectType type : getArgumentTypes()) {
            if (type.isAggregate())
                return true;
        }
        return false;
    }

    /**
     * Only BigDecimal and BigInteger count, and the argument must be non-null because equals is
     * called on it.
     */
    protected boolean isBigType(String compatibleType) {
        return compatibleType.equals(BIG_DECIMAL) || compatibleType.equals(BIG_INTEGER);
    }

    public void validateConfig() {
        // validate arg types and remember index of the last "bare" (non-optional) arg
        if (getArgumentTypes() != null && getArgumentTypes().size() > 0) {
            // The summary starts with maxRequiredArgIndex -1 and both flags false; the branches
            // below overwrite only what applies to them.
            argumentTypesData = new ArgumentTypesData();
            int argCount = getArgumentTypes().size();
            ObjectType last = getArgumentTypes().get(argCount - 1);
            // special validation rules if the last arg is optional
            if (last.isOptional()) {
                // Here the last type is optional, so maxRequiredArgIndex becomes the index before
                // it; for example, types A, B and optional C give 1, while a lone optional type
                // leaves -1, meaning nothing is required.
                int index = -1;
                for (ObjectType t : getArgumentTypes()) {
                    index++;
                    // can't have another optional or vararg anywhere but in the last position
                    if (t != last && (t.isOptional() || t.isVarArg())) {
                        throw new IllegalArgumentException("Arg type error for operator '" + getName() +
                                "': if a vararg is in the last position, no other varargs or optional args are allowed");
                    }
                    // Only the last type can reach here, since any earlier optional one has
                    // already thrown; it records whether that trailing optional type is also a
                    // vararg.
                    if (t.isOptional()) {
                        argumentTypesData.setLastIsOptional(true);
                    if (t.isVarArg())
                        argumentTypesData.setLastIsVarArg(true);
                    else
                        argumentTypesData.setLastIsVarArg(false);
                    if (index > 0)
                        argumentTypesData.setMaxRequiredArgIndex(index - 1);
                    }
                }
            } else {
                // With a non-optional last type, any optional type before it is followed by a
                // non-optional one and is rejected, so every argument here is required and
                // maxRequiredArgIndex is the last index; for example, two declared types give 1.
                boolean optionalFound = false;
                for (int i = 0; i < argCount; i++) {
                    ObjectType arg = getArgumentTypes().get(i);
                    if (arg == null) {
                        // The summary is cleared before each throw so that a failed configuration
                        // leaves no partly filled summary behind.
                        argumentTypesData = null;
                        throw new IllegalArgumentException("Arg " + (i + 1) + " for " + getName() +
                                " is null (maybe object type name is incorrect)");
                    }
                    if (arg.isVarArg() && i < argCount - 1) {
                        argumentTypesData = null;
                        throw new IllegalArgumentException("Arg " + (i + 1) + " for " + getName() +
                                " is a vararg; varargs only allowed as the last argument");
                    }
                    if (arg.isOptional())
                        optionalFound = true;
                    else {
                        if (optionalFound) {
                            argumentTypesData = null;
                            throw new IllegalArgumentException("Arg " + (i + 1) + " for " + getName() +
                                    " is non-optional and was found after an optional argument; optional arguments must be together at the end");
                        }
                    }
                }
                argumentTypesData.setMaxRequiredArgIndex(argCount - 1);
            }
        }
    }

    /**
     * Iterates over the larger of the declared type count and the operand count, so missing
     * operands appear as null at their positions and extra operands as positions past the declared
     * types.
     */
    public void validate(ExpressionEvaluator eval, Operator op) throws FieldException {
        List<Expression> args = op.getOperands();

        if (argumentTypes != null && argumentTypes.size() > 0) {
            int argTypeCount = argumentTypes.size();
            int argOrTypeCount = Math.max(argTypeCount, args.size());
            for (int i = 0; i < argOrTypeCount; i++) {
                Expression arg = i < args.size() ? args.get(i) : null;

                // determine the arg type for this position
                ObjectType argType;
                // Past the declared types, a vararg last type absorbs the extra operand; otherwise
                // there are too many operands and a count error is thrown.
                if (i >= argTypeCount) {
                    ObjectType last = argumentTypes.get(argTypeCount - 1);
                    if (!last.isVarArg()) {
                        // Example: two required types and three operands reach i = 2 with an
                        // operand present, so numArgsFound is 3, which is not below 2, and
                        // INCORRECT_ARG_COUNT reports 2.
                        int numArgsFound = i;
                        if (arg != null) numArgsFound++;
                        if (numArgsFound < argumentTypesData.getMaxRequiredArgIndex() + 1)
                            throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT_MINIMUM, op.getName(),
                                    argumentTypesData.getMaxRequiredArgIndex() + 1,
                                    argumentTypesData.getMaxRequiredArgIndex() + 2,
                                    numArgsFound);
                        else
                            throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT, op.getName(), argumentTypesData.getMaxRequiredArgIndex() + 1);
                    } else {
                        argType = last;
                    }
                } else {
                    argType = argumentTypes.get(i);
                }

                // if we find a null argument for an op with at least one non-optional argument, we have incorrect number of args.
                if (arg == null && argumentTypesData.getMaxRequiredArgIndex() >= 0 && i <= argumentTypesData.getMaxRequiredArgIndex()) {
                    // Example: types A, B and optional C with one operand reach i = 1 with no
                    // operand; since 1 is within maxRequiredArgIndex 1 and the last type is an
                    // optional non-vararg, the error reports a minimum of 2, a maximum of 3 and 1
                    // found.
                    if (argumentTypesData.getLastIsOptional())
                        if (argumentTypesData.getLastIsVarArg())
                            throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT_MINIMUM, op.getName(),
                                    argumentTypesData.getMaxRequiredArgIndex() + 1,  "any number of", i);
                        else
                            throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT_MINIMUM, op.getName(),
                                    argumentTypesData.getMaxRequiredArgIndex() + 1,
                                    argumentTypesData.getMaxRequiredArgIndex() + 2,
                                    i);
                    else
                        throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT, op.getName(), argumentTypesData.getMaxRequiredArgIndex() + 1);
                }

                // Positions past maxRequiredArgIndex can pass a null operand here; an optional
                // type's validate ignores null, so a missing optional operand passes.
                try {
                    argType.validate(eval.getObjectTypeMapper(), arg);
                } catch(IllegalArgumentException e) {
                    // an operator argument whose own arguments are incompatible may surface as an IllegalArgumentException;
                    // validate that operator so the proper FieldException is reported instead.
                    if (arg instanceof Operator) {
                        // If the nested operator's own validation passes, no error is raised and
                        // the loop continues with the next position.
                        Operator operator = (Operator) arg;
                        operator.getDefinition().validate(eval, operator);
                    } else throw e;
                } catch (ArgumentTypeException ate) {
                    // Positions are reported one-based, and the accepted Java types are joined
                    // into a comma-separated list.
                    throw new FieldException(FieldException.Type.INCORRECT_ARG_TYPE, op.getName(), ate.getIncorrectJavaType(), (i + 1), StringUtils.join(ate.getValidJavaTypes(), ", "));
                } catch (ArgumentCountException ace) {
                    throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT, op.getName(), argumentTypes.size());
                } catch (ArgumentValueException ave) {
                    throw new FieldException(FieldException.Type.INCORRECT_ARG_VALUE, op.getName(), (i + 1), StringUtils.join(ave.getValidValues(), ", "));
                }
            }
        }
    }

    /**
     * Condensed argument rules from validateConfig; maxRequiredArgIndex is the index of the last
     * required argument, with -1 meaning no argument is required.
     */
    private class ArgumentTypesData {
        private int maxRequiredArgIndex;
        private boolean lastIsVarArg;
        private boolean lastIsOptional;

        ArgumentTypesData() {
            maxRequiredArgIndex = -1;
            lastIsVarArg = false;
            lastIsOptional = false;
        }

        int getMaxRequiredArgIndex() {
            return this.maxRequiredArgIndex;
        }

        void setMaxRequiredArgIndex(int i) {
            this.maxRequiredArgIndex = i;
        }

        boolean getLastIsVarArg() {
            return this.lastIsVarArg;
        }

        void setLastIsVarArg(boolean b) {
            this.lastIsVarArg = b;
        }

        boolean getLastIsOptional() {
            return this.lastIsOptional;
        }

        void setLastIsOptional(boolean b) {
            this.lastIsOptional = b;
        }
    }
}
