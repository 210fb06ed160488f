/*
 * Classifies Java type names into display categories (int, dec, date, time, timestamp) by asking
 * an ObjectTypeMapper. It also picks a common type for two operand types, and supplies per-type
 * default values both as Java source text and as ready objects. All static methods reach state
 * through the static instance stored by the most recently run constructor. A TypeUtil must
 * therefore be constructed and given a mapper through setTypeMapper before any static call. The
 * ordered type lists used for widening are copied from the mapper on first use and cached on that
 * instance.
 */
package com.brirenex.commons.dataset.expr;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypeUtil {
	/**
	 * Set by each constructor call, so the last TypeUtil created is the one every static method
	 * uses; null until then.
	 */
	private static TypeUtil instance;
	/**
	 * Builds both default-value maps; typeMapper stays null until setTypeMapper is called.
	 */
	public TypeUtil() {
		instance = this;
		initMaps();
	}
	
	/**
	 * Non-final display codes; DisplayType reads them when its constants are created, so later
	 * reassignment does not change the enum.
	 */
	public static String DATE_TYPE_DISPLAY = "date";
	public static String TIMESTAMP_TYPE_DISPLAY = "timestamp";
	public static String TIME_TYPE_DISPLAY = "time";
	public static String INTEGER_TYPE_DISPLAY = "int";
	public static String DECIMAL_TYPE_DISPLAY = "dec";
	public static String BOOLEAN_TYPE_DISPLAY = "bool";
	/**
	 * Returned by getSuperType for types in none of the numeric or date/time categories, including
	 * booleans and strings; no DisplayType has this display, so lookups on it give null.
	 */
	private static String NOT_A_NUMBER_TYPE_DISPLAY = "NaN";
	
	private ObjectTypeMapper typeMapper;
	
	/**
	 * Lazily filled copies of the mapper's type lists; a type's position in its list is the
	 * widening rank used by getCompatibleTypeOrDefault.
	 */
	private List<String> decimalTypeList;
	private List<String> integerTypeList;
	
	private List<String> dateTypeList;
	private List<String> timestampTypeList;

    /**
     * Pairs a canonical Java class name with a short display code and a sample value; the static
     * maps allow lookup in each direction.
     */
    public enum DisplayType {
        DATE(java.util.Date.class.getCanonicalName(), DATE_TYPE_DISPLAY) {
        	public Object getSampleValue() {
        		return new Date();
        	}
        },
        TIMESTAMP(Timestamp.class.getCanonicalName(), TIMESTAMP_TYPE_DISPLAY) {
        	public Object getSampleValue() {
        		return new Timestamp(System.currentTimeMillis());
        	}
        },
        TIME(Time.class.getCanonicalName(), TIME_TYPE_DISPLAY) {
        	public Object getSampleValue() {
        		return new Time(System.currentTimeMillis());
        	}
        },
        INTEGER(Integer.class.getCanonicalName(), INTEGER_TYPE_DISPLAY) {   
        	public Object getSampleValue() {
        		return 1234;
        	}
        },
        /**
         * Decimal maps to java.lang.Double only, so getDisplay("java.lang.Double") gives "dec"
         * while other decimal classes are absent from javaTypeWithDisplayMap.
         */
        DECIMAL(Double.class.getCanonicalName(), DECIMAL_TYPE_DISPLAY) {  
        	public Object getSampleValue() {
        		return 1234.56;
        	}
        },
        BOOLEAN(Boolean.class.getCanonicalName(), BOOLEAN_TYPE_DISPLAY) {
        	public Object getSampleValue() {
        		return true;
        	}
        };
        
        String originalJavaType;
        String display;
        
        abstract public Object getSampleValue();
        
		/**
		 * Filled in the static block below, which runs after all constants are constructed, so
		 * each constant's Java type and display are already set.
		 */
		static private Map<String,DisplayType> displayWithDisplayTypeMap = new HashMap<String, DisplayType>();
		static private Map<DisplayType,String> displayWithJavaTypeMap = new HashMap<DisplayType, String>();
		static private Map<String,String> javaTypeWithDisplayMap = new HashMap<String, String>();
		static {
			for (DisplayType type : DisplayType.values()) {
				displayWithDisplayTypeMap.put(type.getDisplay(), type);
				displayWithJavaTypeMap.put(type, type.getJavaType());
				javaTypeWithDisplayMap.put(type.getJavaType(), type.getDisplay());
			}
		}

        DisplayType(String originalJavaType, String display) {
            this.originalJavaType = originalJavaType;
            this.display = display;
        }

        public String getJavaType() {
            return originalJavaType;
        }
        
        public String getDisplay() {
            return display;
        }

        public static String getJavaType(DisplayType display) {
            return displayWithJavaTypeMap.get(display);
        }

        /**
         * Only the six canonical class names are keys; any other name, such as
         * java.math.BigDecimal, returns null.
         */
        public static String getDisplay(String javaType) {
            return javaTypeWithDisplayMap.get(javaType);
        }
        
        public static DisplayType getDisplayType(String display) {
        	return displayWithDisplayTypeMap.get(display);
        }
    }

	/**
	 * Both maps use the same class-name keys: one holds Java source text that builds a default,
	 * the other a prebuilt instance. The JasperReports key is in the object map only when that
	 * class can be loaded.
	 */
	private Map<String, String> emptyDefaultsMap;
    private Map<String, Object> emptyDefaultObjectsMap;
    
    private void initMaps() {
    	//construct type->default value expression map
		Map<String,String> map = new HashMap<String,String>();
		map.put("java.lang.String", "\"\"");
		map.put("java.lang.Object", "new java.lang.Object()");
		map.put("java.lang.Boolean", "new java.lang.Boolean(true)");
		map.put("java.lang.Byte", "new java.lang.Byte((byte)0)");
		map.put("java.util.Date", "new java.util.Date(0)");
		map.put("java.sql.Date", "new java.sql.Date(0)");
		map.put("java.sql.Timestamp", "new java.sql.Timestamp(0)");
		map.put("java.sql.Time", "new java.sql.Time(0)");
		map.put("java.lang.Double", "new java.lang.Double(0.0)");
		map.put("java.lang.Float", "new java.lang.Float(0.0)");
		map.put("java.lang.Integer", "new java.lang.Integer(0)");
		map.put("java.io.InputStream", "new java.io.ByteArrayInputStream(new byte[0])");
		map.put("java.lang.Long", "new java.lang.Long(0)");
		map.put("java.lang.Short", "new java.lang.Short((short)0)");
		map.put("java.math.BigDecimal", "new java.math.BigDecimal(0.0)");
		map.put("java.util.Collection", "new java.util.ArrayList()");
		map.put("net.sf.jasperreports.engine.JREmptyDataSource", "new net.sf.jasperreports.engine.JREmptyDataSource()");
		emptyDefaultsMap = Collections.unmodifiableMap(map);
		
    	//construct type->default value map
		Map<String,Object> map2 = new HashMap<String,Object>();
		map2.put("java.lang.String", "");
		map2.put("java.lang.Object", new Object());
		map2.put("java.lang.Boolean", new Boolean(true));
		map2.put("java.lang.Byte", new Byte((byte) 0));
		map2.put("java.util.Date", new Date(0));
		map2.put("java.sql.Date", new java.sql.Date(0));
		map2.put("java.sql.Timestamp", new Timestamp(0));
		map2.put("java.sql.Time", new Time(0));
		map2.put("java.lang.Double", new Double(0.0));
		map2.put("java.lang.Float", new Float(0.0));
		map2.put("java.lang.Integer", new Integer(0));
		// These instances are created once and returned as they are by getDefaultValue, so a
		// caller that mutates the Date, list or stream changes the default that later callers get.
		map2.put("java.io.InputStream", new ByteArrayInputStream(new byte[0]));
		map2.put("java.lang.Long", new Long(0));
		map2.put("java.lang.Short", new Short((short)0));
		map2.put("java.math.BigDecimal", new BigDecimal(0.0));
		map2.put("java.util.Collection", new ArrayList<Object>());
		try {
			// Loaded reflectively so this code runs without JasperReports; a failure to load or
			// instantiate leaves the key out, and getDefaultValue then throws for it.
			map2.put("net.sf.jasperreports.engine.JREmptyDataSource", Class.forName("net.sf.jasperreports.engine.JREmptyDataSource").newInstance());
		} catch (Exception e) {
			//the JasperReports class may not be available; skip its default
		}
		
		emptyDefaultObjectsMap = Collections.unmodifiableMap(map2);
    }
    
	/**
	 * Throws NullPointerException if no TypeUtil has been constructed; returns null if one exists
	 * but setTypeMapper was never called.
	 */
	protected static ObjectTypeMapper mapper() {
		return instance.getTypeMapper();
	}
	
    /**
     * True when the mapper puts the type under either Decimal or Integer; booleans and date types
     * are not numeric here.
     */
    public static boolean isNumeric(String type) {
    	return mapper().matchesObjectType("Decimal",type) || mapper().matchesObjectType("Integer",type);
    }

    public static boolean isIntegerType(String type) {
    	return mapper().matchesObjectType("Integer",type);
    }

    public static boolean isDecimalType(String type) {
    	return mapper().matchesObjectType("Decimal",type);
    }

	public static boolean isDateType(String type) {
		return mapper().matchesObjectType("Date",type);
	}

	public static boolean isTimestampType(String type) {
		return mapper().matchesObjectType("Timestamp",type);
	}

	public static boolean isTimeType(String type) {
		return mapper().matchesObjectType("Time",type);
	}

	/**
	 * Uses the runtime class name, so a Double is checked as java.lang.Double; a null number
	 * throws NullPointerException.
	 */
	public static boolean isDecimalType(Number number) {
    	return isDecimalType(number.getClass().getName());
    }
    
    public static boolean isBooleanType(String type) {
    	return mapper().matchesObjectType("Boolean",type);
    }
    
    /**
     * Exact name match only, so subclasses or other character types are not recognised.
     */
    public static boolean isStringType(String type) {
    	return "java.lang.String".equals(type);
    }
    
    /**
     * Checks run in a fixed order, so a type that the mapper lists under several categories gets
     * the first match: integer before decimal, time before date, date before timestamp. Booleans
     * fall through to NaN.
     */
    public static String getSuperType(String type) {
    	if (isIntegerType(type)) {
    		return TypeUtil.INTEGER_TYPE_DISPLAY;
    	} else if (isDecimalType(type)) {
    		return TypeUtil.DECIMAL_TYPE_DISPLAY;
		} else if (isTimeType(type)) {
			return TypeUtil.TIME_TYPE_DISPLAY;
		} else if (isDateType(type)) {
			return TypeUtil.DATE_TYPE_DISPLAY;
		} else if (isTimestampType(type)) {
			return TypeUtil.TIMESTAMP_TYPE_DISPLAY;
    	} else {
    		return TypeUtil.NOT_A_NUMBER_TYPE_DISPLAY;
    	}
    }
    /**
     * Returns null whenever getSuperType gives NaN, and never returns BOOLEAN, because
     * getSuperType never returns bool.
     */
    public static DisplayType getDisplayTypeByJavaType(String type) {
    	return DisplayType.getDisplayType(getSuperType(type));
    }
    /**
     * Maps every Java type that the mapper lists under the five numeric and date/time categories
     * to its super type. A type listed twice keeps the same value, since getSuperType depends only
     * on the name. Boolean types are not included.
     */
    public static Map<String, String> getAllTypesMap() {
    	Map<String,String> allTypesMap = new HashMap<String,String>();
    	for (String type : mapper().getJavaTypes("Decimal")) {
    		allTypesMap.put(type, getSuperType(type)); 
    	};
    	for (String type : mapper().getJavaTypes("Integer")) {
    		allTypesMap.put(type, getSuperType(type));  		
    	};
    	for (String type : mapper().getJavaTypes("Time")) {
    		allTypesMap.put(type, getSuperType(type));  		
    	}
    	for (String type : mapper().getJavaTypes("Timestamp")) {
    		allTypesMap.put(type, getSuperType(type));  		
    	}
    	for (String type : mapper().getJavaTypes("Date")) {
    		allTypesMap.put(type, getSuperType(type));  		
    	}
    	return allTypesMap;
    }

    /**
     * Throws IllegalArgumentException when no rule matches, because a null default means there is
     * no fallback.
     */
    public static String getCompatibleType(String type1, String type2) {
        return getCompatibleTypeOrDefault(type1,type2, null);
    }
    
    /**
     * Branch order matters: identical names win first, then numeric widening, then Object yielding
     * the other type, then the date/timestamp rules. Within a category the later list position
     * wins, except for dates, where the earlier one does. Example: if the mapper's Decimal list
     * has Float before Double, Float and Double give Double. An integer paired with any decimal
     * gives the decimal type. type1 must be non-null.
     */
    public static String getCompatibleTypeOrDefault(String type1, String type2, String defaultType) {
    	if (type1.equals(type2)) {
    		return type1;
    	} else if (TypeUtil.isDecimalType(type1) && TypeUtil.isDecimalType(type2)) {
    		int index1 = getDecimalTypeList().indexOf(type1);
    		int index2 = getDecimalTypeList().indexOf(type2);
    		int index = Math.max(index1, index2);
    		String ret = getDecimalTypeList().get(index);
    		// use BigDecimal in place of the abstract Number type
    		if (ret.equals("java.lang.Number"))
    			return "java.math.BigDecimal";
    		return ret;
    	} else if (TypeUtil.isIntegerType(type1) && TypeUtil.isIntegerType(type2)) {
    		int index1 = getIntegerTypeList().indexOf(type1);
    		int index2 = getIntegerTypeList().indexOf(type2);
    		int index = Math.max(index1, index2);
    		return getIntegerTypeList().get(index);
    	} else if (TypeUtil.isDecimalType(type1) && TypeUtil.isIntegerType(type2)) {
    		return type1;
    	} else if (TypeUtil.isIntegerType(type1) && TypeUtil.isDecimalType(type2)) {
    		return type2;
    	} else if (type1.equals("java.lang.Object")) {
            return type2;
        } else if (type2.equals("java.lang.Object")) {
            return type1;
        } else if (TypeUtil.isDateType(type1) && TypeUtil.isDateType(type2)) {
    		int index1 = getDateTypeList().indexOf(type1);
    		int index2 = getDateTypeList().indexOf(type2);
    		// Dates narrow: the earlier position in the mapper's Date list is chosen, the opposite
    		// of the other categories.
    		return getDateTypeList().get(Math.min(index1, index2));
    	} else if (TypeUtil.isTimestampType(type1) && TypeUtil.isTimestampType(type2)) {
    		int index1 = getTimestampTypeList().indexOf(type1);
    		int index2 = getTimestampTypeList().indexOf(type2);
    		return getTimestampTypeList().get(Math.max(index1, index2));
    	} else if (TypeUtil.isDateType(type1) && TypeUtil.isTimestampType(type2)) {
    		return type2;
    	} else if (TypeUtil.isTimestampType(type1) && TypeUtil.isDateType(type2)) {
    		return type1;
    	}
    	if (defaultType == null)
    		throw new IllegalArgumentException("can't find compatible type for "+type1+" and "+type2);

    	return defaultType;
    }
    
    /**
     * Copies the mapper's Integer types on the first call and caches them on the instance, so
     * later changes to the mapper are not seen; the three getters below work the same way.
     */
    private static List<String> getIntegerTypeList() {
		if (instance.integerTypeList == null) {
        	instance.integerTypeList = new ArrayList<String>(mapper().getJavaTypes("Integer"));
    	}
    	return instance.integerTypeList;
    }
    
    private static List<String> getDecimalTypeList() {
		if (instance.decimalTypeList == null) {
        	instance.decimalTypeList = new ArrayList<String>(mapper().getJavaTypes("Decimal"));
    	}
    	return instance.decimalTypeList;
    }
    
    private static List<String> getDateTypeList() {
    	if (instance.dateTypeList == null) {
    		instance.dateTypeList = new ArrayList<String>(mapper().getJavaTypes("Date"));
    	}
    	return instance.dateTypeList;
    }

    private static List<String> getTimestampTypeList() {
    	if (instance.timestampTypeList == null) {
    		instance.timestampTypeList = new ArrayList<String>(mapper().getJavaTypes("Timestamp"));
    	}
    	return instance.timestampTypeList;
    }
    
    /**
     * Looks up the source-text default by exact class name; unknown names throw instead of
     * returning null.
     */
    public static String getDefaultValueExpression(String type) {
    	String expr = instance.emptyDefaultsMap.get(type);
    	if (expr == null) {
    		throw new IllegalArgumentException("can't find default value expression for "+type);
    	}
    	return expr;
    }
    
    /**
     * Returns the shared instance from the object map. Unlisted types, and the JasperReports type
     * when it failed to load, throw IllegalArgumentException.
     */
    public static Object getDefaultValue(String type) {
    	Object expr = instance.emptyDefaultObjectsMap.get(type);
    	if (expr == null) {
    		throw new IllegalArgumentException("can't find default value for "+type);
    	}
    	return expr;
    }
    
	public ObjectTypeMapper getTypeMapper() {
		return typeMapper;
	}

	public void setTypeMapper(ObjectTypeMapper typeMapping) {
		this.typeMapper = typeMapping;
	}
    
    /**
     * Built once at class load from the types that ObjectType.DATETIME includes; isDateTimeType is
     * a membership test against that fixed set.
     */
    private static final Set<ObjectType> ALL_DATETIME_TYPES = Collections.unmodifiableSet(new HashSet<ObjectType>(ObjectType.DATETIME.getIncludedTypes()));
    public static boolean isDateTimeType(ObjectType type) {
    	return ALL_DATETIME_TYPES.contains(type);
    }
}
