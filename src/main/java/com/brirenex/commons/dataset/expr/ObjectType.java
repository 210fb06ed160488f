/*
 * Models the kinds of argument an expression operator can accept. Specific types map to one
 * default Java class name. General types expand at construction into a flat list of specific
 * types. Reserved types carry no Java type, and aggregate types wrap a base type under an
 * '@'-prefixed name. A static registry, built at class load, maps each name to its instance for
 * valueOf and for reverse lookup by Java type. Instances also create optional, variadic and
 * value-restricted wrappers, and validate checks an argument through an ObjectTypeMapper.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectType {

	
	// the most specific types
	public static final ObjectType INTEGER = new ObjectType("Integer", "java.lang.Integer", true);
	public static final ObjectType LONG = new ObjectType("Long", "java.lang.Long", true);
	public static final ObjectType DECIMAL = new ObjectType("Decimal", "java.lang.Double", true);
	public static final ObjectType DATE = new ObjectType("Date", "java.util.Date", true);
	public static final ObjectType TIME = new ObjectType("Time", "java.sql.Time", true);
	public static final ObjectType TIMESTAMP = new ObjectType("Timestamp", "java.sql.Timestamp", true);
	public static final ObjectType STRING = new ObjectType("String", "java.lang.String");
	public static final ObjectType CHARACTER = new ObjectType("Character", "java.lang.Character");
	public static final ObjectType BOOLEAN = new ObjectType("Boolean", "java.lang.Boolean");
	
	//general types
	public static final ObjectType NUMERIC = new ObjectType("Numeric", "java.lang.Integer", true, INTEGER, DECIMAL);
	public static final ObjectType DATETIME = new ObjectType("DateTime", "java.util.Date", true, DATE, TIME, TIMESTAMP);
	public static final ObjectType SCALAR = new ObjectType("Scalar", "java.lang.Integer", true, INTEGER, DECIMAL, DATE, TIME, TIMESTAMP);
	/**
	 * Nested general types are flattened, so COMPARABLE's included list holds INTEGER, DECIMAL,
	 * DATE, TIME, TIMESTAMP, STRING and CHARACTER rather than NUMERIC or DATETIME.
	 */
	public static final ObjectType COMPARABLE = new ObjectType("Comparable", "java.lang.Integer", false, NUMERIC, DATETIME, STRING, CHARACTER);
	public static final ObjectType ANY = new ObjectType("Any", "java.lang.Integer", false, NUMERIC, DATETIME, STRING, CHARACTER, BOOLEAN);
	
	
	//reserved types
	public static final ObjectType NULL = new ObjectType("Null");
	public static final ObjectType SET = new ObjectType("Set");
	public static final ObjectType RANGE = new ObjectType("Range");
	public static final ObjectType DATASET = new ObjectType("DataSet");
	public static final ObjectType MAP = new ObjectType("Map");
	public static final ObjectType COLLECTION = new ObjectType("Collection");
	public static final ObjectType AUTHENTICATION = new ObjectType("Authentication");
	public static final ObjectType NOT_SUPPORTED = new ObjectType("NotSupported");
	
	// container for all types, including the aggregate types
	private static final Map<String, ObjectType> ALL = new LinkedHashMap<String, ObjectType>();
	public static final Set<ObjectType> LEGAL_RANGE_TYPES = new HashSet<ObjectType>();
	static {
		ALL.put(INTEGER.toString(), INTEGER);
		ALL.put(LONG.toString(), LONG);
		ALL.put(DECIMAL.toString(), DECIMAL);
		ALL.put(DATE.toString(), DATE);
		ALL.put(TIME.toString(), TIME);
		ALL.put(TIMESTAMP.toString(), TIMESTAMP);
		ALL.put(STRING.toString(), STRING);
		ALL.put(CHARACTER.toString(), CHARACTER);
		ALL.put(BOOLEAN.toString(), BOOLEAN);
		
		ALL.put(NUMERIC.toString(), NUMERIC);
		ALL.put(DATETIME.toString(), DATETIME);
		
		ALL.put(COMPARABLE.toString(), COMPARABLE);
		ALL.put(SCALAR.toString(), SCALAR);
		ALL.put(ANY.toString(), ANY);
		
		ALL.put(NULL.toString(), NULL);
		ALL.put(SET.toString(), SET);
		ALL.put(RANGE.toString(), RANGE);
		ALL.put(DATASET.toString(), DATASET);
		ALL.put(MAP.toString(), MAP);
		ALL.put(COLLECTION.toString(), COLLECTION);
		ALL.put(AUTHENTICATION.toString(), AUTHENTICATION);
		ALL.put(NOT_SUPPORTED.toString(), NOT_SUPPORTED);
		
		//add an aggregate type ("@" + name) for each type that can be aggregated
		Map<String, ObjectType> typesThatCanAggregate = new LinkedHashMap<String, ObjectType>(ALL);
		typesThatCanAggregate.remove(NULL.toString());
		typesThatCanAggregate.remove(DATASET.toString());
		typesThatCanAggregate.remove(AUTHENTICATION.toString());
		typesThatCanAggregate.remove(NOT_SUPPORTED.toString());
		for (ObjectType type : typesThatCanAggregate.values()) {
			ObjectType aggType = new ObjectType(type);
			ALL.put(aggType.toString(), aggType);
		}
	}
	
	// the base type of an aggregate type
	private ObjectType baseType;
	// only for aggregate type
	protected ObjectType(ObjectType baseType) {
		// Aggregate types keep only the base and the '@' name; defaultJavaType stays null and
		// validInRange false, so reverse lookup by Java type never returns them.
		this.baseType = baseType;
		this.type = "@" + baseType.type;
	}
	
	//only for general type
	protected ObjectType(String type, String defaultJavaType, boolean validInRange, ObjectType... objectTypes) {
		this (type, defaultJavaType, validInRange);
		this.includedTypes = new ArrayList<ObjectType>();
		for(ObjectType t : objectTypes) {
			// A general member contributes its own members, which keeps the list flat; isGeneral
			// is true here even with no members, because the list is non-null.
			if (t.isGeneral()) {
				this.includedTypes.addAll(t.getIncludedTypes());
			} else {
				this.includedTypes.add(t);
			}
		}
	}
	
	//only for most specific type
	protected ObjectType(String type, String defaultJavaType, boolean validInRange) {
		this.type = type;
		this.defaultJavaType = defaultJavaType;
		this.validInRange = validInRange;
	}
	
	//not valid in range
	protected ObjectType(String type, String defaultJavaType) {
		this(type, defaultJavaType, false);
	}
	
	//only for reserved type
	protected ObjectType(String type) {
		// Reserved types have no default Java type and are not valid in a range.
		this(type, null);
	}
	
	private String type;
	// the default Java type for this object type
	private String defaultJavaType;
	private boolean validInRange;
	// the specific types included in a general type
	private List<ObjectType> includedTypes;
	
	private boolean varArg = false;

	public String getType() {
		return type;
	}

	public boolean isGeneral() {
		return this.includedTypes != null;
	}
	
	public List<ObjectType> getIncludedTypes() {
		return includedTypes;
	}
	
	public String getDefaultJavaType() {
		return defaultJavaType;
	}	
	
	/**
	 * Identity rests on the type name alone, so equals and hashCode agree, and an aggregate
	 * compares by its '@' name.
	 */
	public int hashCode() {
		return type.hashCode();
	}
	
	public boolean stringEquals(String value) {
		return type.equals(value);
	}

	public boolean isValidInRange() {
		return validInRange;
	}

	public boolean isAggregate() {
		return this.baseType != null;
	}
	
	public ObjectType getBaseType() {
		return this.baseType;
	}

	public boolean equals(Object obj) {
		if (obj instanceof ObjectType) {
			ObjectType ot = (ObjectType) obj;
			return type.equals(ot.type);
		}
		return false;
	}

	public String toString() {
		return type;
	}
	
	public static ObjectType valueOf(String type) {
		// Returns null for a name that is not registered; lookup is case-sensitive.
		return ALL.get(type);
	}

	public static ObjectType getObjectTypeFromDefaultJavaType(String defaultJavaType) {
		for (Map.Entry<String, ObjectType> entry : ALL.entrySet()) {
			// Skips entries without a Java type, such as reserved and aggregate types.
			if (entry != null && entry.getValue() != null && entry.getValue().getDefaultJavaType() != null && entry.getValue().getDefaultJavaType().equals(defaultJavaType)) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	public void validate(ObjectTypeMapper mapper, Expression arg) throws FieldException {
		// A null argument means too few arguments were supplied; otherwise the mapper decides
		// whether the argument's Java type fits this object type.
		if (arg == null) {
			throw new ArgumentCountException();
		}
		if (!mapper.supports(this, arg.getJavaType())) {
			throw new ArgumentTypeException(FieldException.Type.INCORRECT_ARG_TYPE, arg.getJavaType(), mapper.getSupportedJavaTypes(this));
		}
	}
	
	public boolean isOptional() {
		return false;
	}
	
	public ObjectType optional() {
		// Returns a new OptionalObjectType wrapper rather than setting varArg on this instance;
		// varArg does the same with the flag set.
		return new OptionalObjectType(this, false);
	}
	
	public ObjectType varArg() {
		return new OptionalObjectType(this, true);
	}
	
	public ObjectType acceptValues(Object... values) {
		// Each accept method returns a new EnumObjectType around this type that restricts it to
		// the given values or functions; acceptValuesIgnoreCase also turns on case-insensitive
		// matching.
		EnumObjectType objectType = new EnumObjectType(this);
		objectType.setValues(values);
		return objectType;
	}
	
	public ObjectType acceptFunctions(Object... functions) {
		EnumObjectType objectType = new EnumObjectType(this);
		objectType.setFunctions(functions);
		return objectType;	
	}
	
	public ObjectType acceptValuesIgnoreCase(Object... values) {
		EnumObjectType objectType = new EnumObjectType(this);
		objectType.setValues(values);
		objectType.setIgnoreCase(true);
		return objectType;
	}

	public boolean isVarArg() {
		return varArg;
	}

	public void setVarArg(boolean varArg) {
		this.varArg = varArg;
	}

}
