/*
 * Turns a column type, given as a Java class name, into a column object. create returns a
 * SelfOptimizingColumn that holds this factory, while createRawColumn looks the name up in a
 * static table and builds one of the nested adapters by reflection. Each adapter stores values in
 * its own backing column. Most adapters first convert the incoming value, and all of them call
 * beforeSet before storing. Some keep null in the backing column, while others record it through
 * setNull and read it back through isNull. The typed getters read the backing column directly and
 * convert with Java casts or Number methods. copy and clone move rows between columns made here.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.intset.IntSetFactory;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * root factory: create the proper adapter for raw column behavior based on
 *    input dataType
 */
public class DataColumnFactory implements Serializable {
    /**
     * Maps a column type's class name to the simple name of a nested adapter class below. Each
     * value must match a nested class name exactly, because createRawColumn loads it by
     * reflection.
     */
    private static Map adapterMap = new HashMap();
    static {
        adapterMap.put("java.lang.String", "StringAdapter");
        adapterMap.put("java.lang.Byte", "ByteAdapter");
        adapterMap.put("java.lang.Short", "ShortAdapter");
        adapterMap.put("java.lang.Integer", "IntegerAdapter");
        adapterMap.put("java.lang.Long", "LongAdapter");
        adapterMap.put("java.lang.Float", "FloatAdapter");
        adapterMap.put("java.lang.Double", "DoubleAdapter");
        // Number columns are stored as doubles, so every value goes through doubleValue() and
        // reads come back as Double.
        adapterMap.put("java.lang.Number", "DoubleAdapter");
        adapterMap.put("java.util.Date", "DateAdapter");
        adapterMap.put("java.sql.Date", "SqlDateAdapter");
        adapterMap.put("java.sql.Time", "SqlTimeAdapter");
        adapterMap.put("java.sql.Timestamp", "TimestampAdapter");
        adapterMap.put("java.math.BigDecimal", "MoneyAdapter");
        adapterMap.put("java.math.BigInteger", "BigIntegerAdapter");
        adapterMap.put("java.lang.Boolean", "BooleanAdapter");
        // Only the exact name "java.lang.Object" reaches ObjectAdapter; it is not a fallback for
        // types missing from this table.
        adapterMap.put("java.lang.Object", "ObjectAdapter");
    }
    
    /**
     * Null until setIntSetFactory runs; this class only stores and returns it.
     */
    private IntSetFactory intSetFactory;
    /**
     * Starts empty, so getProperty returns null for every name until setProperties replaces the
     * map; the given map is kept by reference.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public DataColumn create(String type) throws DataSetException {
        // The caller gets a SelfOptimizingColumn wrapper, while createRawColumn returns the bare
        // adapter.
        return new SelfOptimizingColumn(type, this);
    }
    
    /**
     * Resolves the type name to a nested adapter class, instantiates it and binds it to this
     * factory; the result is the bare adapter without the wrapper that create adds.
     */
    public DataColumn createRawColumn(String type) throws DataSetException {
        // Lookup is by exact class name, so a subclass name such as a Date subtype not listed here
        // is rejected.
        String adapterClass = (String)adapterMap.get(type);
        if (adapterClass == null) {
            // An unknown type fails with an unchecked IllegalArgumentException rather than
            // DataSetException.
            throw new IllegalArgumentException("unsupported column type " + type);
        }
        // Builds the nested class binary name with '$'. Renaming an adapter without updating the
        // map fails here at runtime as a DataSetException.
        adapterClass = "com.brirenex.commons.datarator.DataColumnFactory$" + adapterClass;
        try {
            // The reflective call needs each adapter's no-argument constructor to be reachable
            // from this class, and each adapter declares one with package access. A reflective
            // failure, or a class that is not a BaseColumnAdapter, ends in the catch below.
            BaseColumnAdapter col = (BaseColumnAdapter)Class.forName(adapterClass).newInstance();
            // Every raw column built here is given a reference back to the factory that made it.
            col.setColumnFactory(this);
            return col;
        } catch (Exception e) {
            // The cause is kept, so the reflective error stays in the stack trace.
            throw new DataSetException("exception while creating " + adapterClass, e);
        }
    }
    
    /**
     * Checks the exact class name against the same table that createRawColumn uses, so a true
     * result means createRawColumn will not reject the name. For example "java.lang.Integer" gives
     * true and "int" gives false.
     */
    public static boolean supports(String type) throws DataSetException {
        return adapterMap.containsKey(type);
    }
    
    public static void copy(DataColumn from, DataColumn to) throws DataSetException {
        // Copies rows 0 to size-1 at the same index, nulls included. The target ends up with at
        // least as many rows as the source.
        for (int i = 0; i < from.size(); i++) {
            to.set(i, from.get(i));
        }
    }
    
    DataColumn clone(DataColumn col) throws DataSetException {
        // The clone is always built through create, so it is a wrapper column whatever the source
        // was. The source type name must be a key of adapterMap.
        DataColumn newCol = create(col.getType().getName());
        copy(col, newCol);
        
        return newCol;
    }

    public IntSetFactory getIntSetFactory() {
        return intSetFactory;
    }

    public void setIntSetFactory(IntSetFactory intSetFactory) {
        this.intSetFactory = intSetFactory;
    }

    /**
     * Returns null for a name missing from the map, and throws NullPointerException if
     * setProperties was given null.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Keeps strings in a StringColumn, with null stored in that column itself rather than through
     * setNull, so get returns whatever was stored, null included.
     */
    public static class StringAdapter extends BaseColumnAdapter {
        StringColumn col = new StringColumn();

        StringAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            // Any non-null value is accepted and stored as its toString(); null stays null.
            String stringValue = convert(value);
            // beforeSet receives the converted string, so an Integer 5 reaches it as "5".
            beforeSet(row, stringValue);
            col.set(row, stringValue);
        }
        
        /**
         * For example, Integer 5 becomes "5" and Boolean.TRUE becomes "true".
         */
        public String convert(Object value) {
            if (value == null)
                return null;
            else
                return value.toString();
        }
        
        public Object get(int row) {
            return col.get(row);
        }
        
        public Class getType() {
            return String.class;
        }
        
        /**
         * True when t shares any bit with the mask. The four date and time adapters below use one
         * identical mask, so this test cannot tell them apart.
         */
        public boolean isType(int t) {
            return (t & 0x210) != 0;
        }
        
        @Override
        public DataColumn withComparator(Comparator comp) {
        	// The comparator must be a Collator, otherwise the cast throws ClassCastException.
        	return new CollatedStringColumn(this, (Collator) comp);
        }
        
        @Override
		public boolean cacheObjectVersionsOfPrimitives() {
			return false;
		}
    }
    
    /**
     * Keeps one bit per row in a BitSet, which grows as rows are set; null state lives apart from
     * the bits, through setNull and isNull.
     */
    public static class BooleanAdapter extends BaseColumnAdapter {
        BitSet col = new BitSet();
        
        BooleanAdapter() { }
        
        protected boolean isCategorizeable()
        {
            return false;
        }
    	
        /**
         * Setting FALSE clears a bit that an earlier TRUE set, because BitSet.set(row, false)
         * writes the bit. A non-Boolean value passes beforeSet and then fails the cast with
         * ClassCastException.
         */
        public void set(int row, Object value) throws DataSetException {
            beforeSet(row, value);
            // Null is only recorded through setNull, and the bit is left untouched.
            if (value == null)
                setNull(row);
            else
                col.set(row, ((Boolean) value).equals(Boolean.TRUE)); 
        }
        
        public Object get(int row) {
            // Null state is checked before the bit, so a row set to null reads as null even if its
            // bit still holds an earlier value.
            if (isNull(row))
                return null;
            else
                return col.get(row) ? Boolean.TRUE : Boolean.FALSE;
        }
        
        public Class getType() {
            return Boolean.class;
        }
        
        public int getInt(int row) {
            // Reads the bit without the null check, so a null row yields whatever bit value is
            // stored there.
            return col.get(row) ? 1 : 0;
        }
        
        public long getLong(int row) {
            return col.get(row) ? 1 : 0;
        }
        
        public double getDouble(int row) {
            return col.get(row) ? 1.0 : 0.0;
        }
        
        @Override
        public boolean cacheObjectVersionsOfPrimitives() {
			return true;
        }
        
        public boolean isType(int t) {
            return (t & 0x101) != 0;
        }
    }
    
    /**
     * Stores each date as epoch milliseconds in a LongColumn, so only the millisecond instant
     * survives a round trip.
     */
    public static class DateAdapter extends BaseColumnAdapter {
        LongColumn col = new LongColumn();
        
        DateAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            // convert runs before beforeSet, so a non-Date value fails before anything is
            // recorded, and beforeSet only sees a normalized java.util.Date.
            java.util.Date dateValue = convert(value);
            beforeSet(row, dateValue);
            if (dateValue == null)
                setNull(row);
            else 
                col.set(row, dateValue.getTime());
        }
        
        public java.util.Date convert(Object value) {
            // An exact java.util.Date is stored as is. Subclasses are reduced to their millisecond
            // time below.
            if ((value == null) || value.getClass().equals(getType()))
                return (java.util.Date) value;
            else {
                if (value instanceof java.util.Date) {
                    long time = ((java.util.Date) value).getTime();
                    // Copying through getTime() turns a java.sql.Timestamp or java.sql.Date into a
                    // plain Date, keeping only epoch milliseconds.
                    return new java.util.Date(time);
                } else {
                    throw new IllegalArgumentException("passed value of class "+value.getClass().getName()+
                    " to DateColumn.set(), expecting subclass of java.util.Date");
                }
            }
        }
        
        public Object get(int row) {
            // Each read builds a new Date from the stored milliseconds, so changing a returned
            // Date leaves the column unchanged.
            if (isNull(row))
                return null;
            else
                return new java.util.Date(col.get(row));
        }
        
        public Class getType() {
            return java.util.Date.class;
        }
        
        @Override
        public boolean cacheObjectVersionsOfPrimitives() {
			return false;
        }
        
		@Override
		protected boolean subclassObjectsAllowed() {
			return true;
		}
        
		public boolean isType(int t) {
			return (t & 0x208) != 0;
		}
    }
    
    /**
     * Has no convert step: after beforeSet the value is cast straight to java.sql.Date, so a plain
     * java.util.Date fails with ClassCastException.
     */
    public static class SqlDateAdapter extends BaseColumnAdapter {
        LongColumn col = new LongColumn();
        
        SqlDateAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            beforeSet(row, value);
            if (value == null)
                setNull(row);
            else 
                col.set(row, ((java.sql.Date) value).getTime());
        }
        
        public Object get(int row) {
            if (isNull(row))
                return null;
            else
                return new java.sql.Date(col.get(row));
        }
        
        /**
         * Date here is java.sql.Date from the imports, not java.util.Date.
         */
        public Class getType() {
            return Date.class;
        }
		
        @Override
        public boolean cacheObjectVersionsOfPrimitives() {
			return false;
		}
        
		@Override
		protected boolean subclassObjectsAllowed() {
			return true;
		}
        
		public boolean isType(int t) {
			return (t & 0x208) != 0;
		}
    }
    
    public static class SqlTimeAdapter extends BaseColumnAdapter {
        LongColumn col = new LongColumn();
        
        SqlTimeAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            beforeSet(row, value);
            // The full getTime() value is stored, so a Time that carries a date part still has it
            // when read back.
            if (value == null)
                setNull(row);
            else 
                col.set(row, ((java.sql.Time) value).getTime());
        }
        
        public Object get(int row) {
            if (isNull(row))
                return null;
            else
                return new java.sql.Time(col.get(row));
        }
        
        /**
         * Time here is java.sql.Time from the imports.
         */
        public Class getType() {
            return Time.class;
        }
			
        @Override
        public boolean cacheObjectVersionsOfPrimitives() {
			return false;
		}
        
		@Override
		protected boolean subclassObjectsAllowed() {
			return true;
		}
        
		public boolean isType(int t) {
			return (t & 0x208) != 0;
		}
    }
    
    public static class TimestampAdapter extends BaseColumnAdapter {
        LongColumn col = new LongColumn();
        
        TimestampAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            beforeSet(row, value);
            // getTime() keeps only whole milliseconds, so a Timestamp with nanos 123456789 reads
            // back with nanos 123000000.
            if (value == null)
                setNull(row);
            else 
                col.set(row, ((java.sql.Timestamp) value).getTime());
        }
        
        public Object get(int row) {
            if (isNull(row))
                return null;
            else
                return new java.sql.Timestamp(col.get(row));
        }
        
        /**
         * Timestamp here is java.sql.Timestamp from the imports.
         */
        public Class getType() {
            return Timestamp.class;
        }
			
        @Override
        public boolean cacheObjectVersionsOfPrimitives() {
			return false;
		}
        
		@Override
		protected boolean subclassObjectsAllowed() {
			return true;
		}
        
		public boolean isType(int t) {
			return (t & 0x208) != 0;
		}
    }
    
    /**
     * Keeps primitive floats in a FloatColumn, so every value set here passes through float
     * precision.
     */
    public static class FloatAdapter extends BaseColumnAdapter {
        FloatColumn col = new FloatColumn();
        
        FloatAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            // As in DateAdapter, a non-Number value fails in convert before beforeSet runs.
            Float floatValue = convert(value);
            beforeSet(row, floatValue);
            if (floatValue == null)
                setNull(row);
            else 
                col.set(row, floatValue);
        }
        
        public Float convert(Object value) {
            // Float is final, so the getClass test matches every Float, and only other Number
            // types reach floatValue().
            if ((value == null) || value.getClass().equals(getType()))
                return (Float) value;
            else {
                if (value instanceof Number) {
                    // Other Number types are narrowed to float. For example, Double 0.1 is stored
                    // as 0.1f.
                    float f = ((Number) value).floatValue();
                    return new Float(f);
                } else {
                    throw new IllegalArgumentException("passed value of class "+value.getClass().getName()+
                    " to FloatColumn.set(), expecting subclass of Number");
                }
            }
        }
        
        public Object get(int row) {
            // get checks for null, but the numeric getters below do not: they read and cast
            // whatever the backing column holds for the row.
            if (isNull(row))
                return null;
            else
                return new Float(col.get(row));
        }
        
        public Class getType() {
            return Float.class;
        }
        
        public int getInt(int row) {
            // The cast truncates toward zero, so 2.9f reads as 2.
            return (int) col.get(row);
        }
        
        /**
         * Casting float to long truncates toward zero and saturates, so 3e19f reads as
         * Long.MAX_VALUE.
         */
        public long getLong(int row) {
            return (long) col.get(row);
        }
        
        public double getDouble(int row) {
            return col.get(row);
        }
        
        public BigDecimal getBigDecimal(int row) {
            // The float is widened to double before conversion, so 0.1f yields
            // 0.10000000149011612.
            return BigDecimal.valueOf(col.get(row));
        }
        
		@Override
        public boolean cacheObjectVersionsOfPrimitives() {
			return true;
        }
        
		public boolean isType(int t) {
			return (t & 0x104) != 0;
		}
    }
    
    /**
     * Keeps primitive doubles in a DoubleColumn, and get boxes a new Double on each read.
     */
    public static class DoubleAdapter extends BaseColumnAdapter {
        DoubleColumn col = new DoubleColumn();
        
        DoubleAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            Double d = convert(value);
            beforeSet(row, d);
            if (d == null)
                setNull(row);
            else
                col.set(row, d);
        }
        
        public Double convert(Object value) {
            if ((value == null) || value.getClass().equals(getType()))
                return (Double) value;
            else {
                if (value instanceof Number) {
                    // Integer 3 is stored as 3.0. Long values above 2^53 may lose low digits.
                    double d = ((Number) value).doubleValue();
                    return new Double(d);
                } else {
                    throw new IllegalArgumentException("passed value of class "+value.getClass().getName()+
                    " to DoubleColumn.set(), expecting subclass of Number");
                }
            }
        }
        
        public Object get(int row) {
            if (isNull(row))
                return null;
            else
                return new Double(col.get(row));
        }
        
        public Class getType() {
            return Double.class;
        }
        
        public int getInt(int row) {
            // Truncates toward zero and saturates, so 1e20 reads as Integer.MAX_VALUE and NaN as
            // 0.
            return (int) col.get(row);
        }
        
        /**
         * Truncates toward zero, so -2.5 reads as -2 and NaN as 0.
         */
        public long getLong(int row) {
            return (long) col.get(row);
        }
        
        public double getDouble(int row) {
            return col.get(row);
        }
        
        public BigDecimal getBigDecimal(int row) {
            // valueOf uses the double's shortest decimal string, so 0.1 becomes BigDecimal 0.1.
            return BigDecimal.valueOf(col.get(row));
        }
        
		@Override
        public boolean cacheObjectVersionsOfPrimitives() {
			return true;
        }
        
		public boolean isType(int t) {
			return (t & 0x104) != 0;
		}
    }
    
    /**
     * Keeps BigDecimal values in a BigDecimalColumn, with null stored in that column itself rather
     * than through setNull.
     */
    public static class MoneyAdapter extends BaseColumnAdapter {
        BigDecimalColumn col = new BigDecimalColumn();

        MoneyAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            // There is no conversion: the value must be a BigDecimal or null, otherwise the cast
            // throws after beforeSet has run.
            beforeSet(row, value);
            BigDecimal bd = (BigDecimal) value;
            col.set(row, bd);
        }
        
        public Object get(int row) {
            return col.get(row);
        }
        
        public Class getType() {
            return BigDecimal.class;
        }
        
        public int getInt(int row) {
            // intValue() drops the fraction and any high-order bits beyond 32.
            return col.get(row).intValue();
        }
        
        /**
         * longValue() drops the fraction and keeps only the low 64 bits, so 2.75 reads as 2.
         */
        public long getLong(int row) {
            return col.get(row).longValue();
        }
        
        /**
         * doubleValue() rounds to the nearest double, so digits beyond about 16 significant
         * figures are lost.
         */
        public double getDouble(int row) {
            return col.get(row).doubleValue();
        }
        
        public BigDecimal getBigDecimal(int row) {
            return col.get(row);
        }
        
		@Override
		public boolean cacheObjectVersionsOfPrimitives() {
			return false;
		}
        
		public boolean isType(int t) {
			return (t & 0x204) != 0;
		}
    }
    
    /**
     * Same layout as MoneyAdapter for BigInteger. getInt and getLong keep only the low 32 or 64
     * bits, so 4294967297 reads as 1 through getInt.
     */
    public static class BigIntegerAdapter extends BaseColumnAdapter {
        BigIntegerColumn col = new BigIntegerColumn();

        BigIntegerAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            beforeSet(row, value);
            // As in MoneyAdapter, only BigInteger or null is accepted, and null goes straight into
            // the backing column.
            BigInteger bd = (BigInteger) value;
            col.set(row, bd);
        }
        
        public Object get(int row) {
            return col.get(row);
        }
        
        public Class getType() {
            return BigInteger.class;
        }
        
        public int getInt(int row) {
            return col.get(row).intValue();
        }
        
        public long getLong(int row) {
            return col.get(row).longValue();
        }
        
        public double getDouble(int row) {
            return col.get(row).doubleValue();
        }
        
        public BigDecimal getBigDecimal(int row) {
            // The result has scale 0.
            return new BigDecimal(col.get(row));
        }
        
		@Override
		public boolean cacheObjectVersionsOfPrimitives() {
			return false;
		}
        
		public boolean isType(int t) {
			return (t & 0x202) != 0;
		}
    }

    /**
     * Stores ints in a VarSizeIntegerColumn whose reads come back as long, which is why get and
     * getInt cast to int.
     */
    public static class IntegerAdapter extends BaseColumnAdapter {
        VarSizeIntegerColumn col = new VarSizeIntegerColumn();
        
        IntegerAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            Integer i = convert(value);
            beforeSet(row, i);
            if (i == null)
                setNull(row);
            else
                col.set(row, i.intValue());
        }
        
        public Integer convert(Object value) {
            if ((value == null) || value.getClass().equals(getType()))
                return (Integer) value;
            else {
                if (value instanceof Number) {
                    // Narrowing follows Number.intValue(), so Long 4294967297 stores 1 and Double
                    // 2.7 stores 2.
                    int i = ((Number) value).intValue();
                    return new Integer(i);
                } else {
                    throw new IllegalArgumentException("passed value of class "+value.getClass().getName()+
                    " to IntegerColumn.set(), expecting subclass of Number");
                }
            }
        }
        
        public Object get(int row) {
            if (isNull(row))
                return null;
            else
                return new Integer((int) col.get(row));
        }
        
        public Class getType() {
            return Integer.class;
        }
        
        public int getInt(int row) {
            return (int) col.get(row);
        }
        
        public long getLong(int row) {
            return col.get(row);
        }
        
        public double getDouble(int row) {
            return col.get(row);
        }
        
        /**
         * BigDecimal.valueOf(long) gives scale 0, so a stored 42 becomes 42, not 42.0.
         */
        public BigDecimal getBigDecimal(int row) {
            return BigDecimal.valueOf(col.get(row));
        }
        
		/**
		 * This primitive path skips convert and beforeSet: the long goes straight into the backing
		 * column, and then updateSize is called with the index.
		 */
		@Override
		public void set(int index, long value) throws DataSetException {
			col.set(index, value);
			updateSize(index);
		}
		
		@Override
		public boolean cacheObjectVersionsOfPrimitives() {
			return true;
		}
        
		public boolean isType(int t) {
			return (t & 0x102) != 0;
		}
    }
    
    /**
     * Keeps shorts in a ShortColumn. getInt, getLong and getDouble widen exactly, so -25536 reads
     * as -25536 in every form.
     */
    public static class ShortAdapter extends BaseColumnAdapter {
        ShortColumn col = new ShortColumn();

        ShortAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            Short s = convert(value);
            beforeSet(row, s);
            // Testing value instead of s gives the same result, because convert returns null only
            // for a null value.
            if (value == null)
                setNull(row);
            else 
                col.set(row, s);
        }
        public Short convert(Object value) {
            if ((value == null) || value.getClass().equals(getType()))
                return (Short) value;
            else {
                if (value instanceof Number) {
                    // shortValue() wraps, so Integer 40000 is stored as -25536.
                    short s = ((Number) value).shortValue();
                    return new Short(s);
                } else {
                    throw new IllegalArgumentException("passed value of class "+value.getClass().getName()+
                    " to ShortColumn.set(), expecting subclass of Number");
                }
            }
        }
        
         public Object get(int row) {
            if (isNull(row))
                return null;
            else
                return new Short(col.get(row));
        }
        
        public Class getType() {
            return Short.class;
        }
        
        public int getInt(int row) {
            return col.get(row);
        }
        
        public long getLong(int row) {
            return col.get(row);
        }
        
        public double getDouble(int row) {
            return col.get(row);
        }
        
        public BigDecimal getBigDecimal(int row) {
            return BigDecimal.valueOf(col.get(row));
        }
        
		@Override
        public boolean cacheObjectVersionsOfPrimitives() {
			return true;
        }
		
		public boolean isType(int t) {
			return (t & 0x102) != 0;
		}
    }
    
    /**
     * Follows the ShortAdapter pattern on a ByteColumn, and widening a byte to int, long or double
     * is exact.
     */
    public static class ByteAdapter extends BaseColumnAdapter {
        ByteColumn col = new ByteColumn();

        ByteAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            Byte b = convert(value);
            beforeSet(row, b);
            if (value == null)
                setNull(row);
            else
                col.set(row, b);
        }
        public Byte convert(Object value) {
            if ((value == null) || value.getClass().equals(getType()))
                return (Byte) value;
            else {
                if (value instanceof Number) {
                    // byteValue() wraps, so Integer 200 is stored as -56. The byte is autoboxed on
                    // return.
                    return ((Number) value).byteValue();
                } else {
                    throw new IllegalArgumentException("passed value of class "+value.getClass().getName()+
                    " to ShortColumn.set(), expecting subclass of Number");
                }
            }
        }
        
         public Object get(int row) {
            if (isNull(row))
                return null;
            else
                return col.get(row);
        }
        
        public Class getType() {
            return Byte.class;
        }
        
        public int getInt(int row) {
            return col.get(row);
        }
        
        public long getLong(int row) {
            return col.get(row);
        }
        
        public double getDouble(int row) {
            return col.get(row);
        }
        
        public BigDecimal getBigDecimal(int row) {
            return BigDecimal.valueOf(col.get(row));
        }
        
		@Override
		public boolean cacheObjectVersionsOfPrimitives() {
			return false;
		}
        
		public boolean isType(int t) {
			return (t & 0x102) != 0;
		}
    }
    
    /**
     * Keeps longs in a LongColumn, and get boxes a new Long on each read.
     */
    public static class LongAdapter extends BaseColumnAdapter {
        LongColumn col = new LongColumn();
        
        LongAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            Long l = convert(value);
            beforeSet(row, l);
            if (value == null)
                setNull(row);
            else
                col.set(row, l);
        }
        public Long convert(Object value) {
            if ((value == null) || value.getClass().equals(getType()))
                return (Long) value;
            else {
                if (value instanceof Number) {
                    // Double 1.9 is stored as 1, since longValue() truncates.
                    long l = ((Number) value).longValue();
                    return new Long(l);
                } else {
                    throw new IllegalArgumentException("passed value of class "+value.getClass().getName()+
                    " to LongColumn.set(), expecting subclass of Number");
                }
            }
        }
        
         public Object get(int row) {
            if (isNull(row))
                return null;
            else
                return new Long(col.get(row));
        }
        
        public Class getType() {
            return Long.class;
        }
        
        /**
         * The int cast keeps the low 32 bits, so 4294967297 reads as 1 and 2147483648 reads as
         * -2147483648.
         */
        public int getInt(int row) {
            return (int) col.get(row);
        }
        
        public long getLong(int row) {
            return col.get(row);
        }
        
        /**
         * Values above 2^53 may round, so 9007199254740993 reads as 9007199254740992.0.
         */
        public double getDouble(int row) {
            return col.get(row);
        }
        
        public BigDecimal getBigDecimal(int row) {
            return BigDecimal.valueOf(col.get(row));
        }
        
		/**
		 * As in IntegerAdapter, the long is written directly without convert or beforeSet, and
		 * updateSize follows with the index.
		 */
		@Override
		public void set(int index, long value) throws DataSetException {
			col.set(index, value);
			updateSize(index);
		}
		
		@Override
		public boolean cacheObjectVersionsOfPrimitives() {
			return true;
		}

		public boolean isType(int t) {
			return (t & 0x102) != 0;
		}
    }
  
    /**
     * Stores any object as given, null included, in an ObjectColumn, and serves only the exact
     * type name java.lang.Object.
     */
    public static class ObjectAdapter extends BaseColumnAdapter {
        /**
         * Holds any value unchanged. The numeric getters below always throw.
         */
        ObjectColumn col = new ObjectColumn();

        ObjectAdapter() { }
        
        public void set(int row, Object value) throws DataSetException {
            // There is no conversion step, so beforeSet receives the raw value.
            beforeSet(row, value);
            col.set(row, value);
        }
        
        public Object get(int row) {
            return col.get(row);
        }
        
        public Class getType() {
            return Object.class;
        }

        public int getInt(int row) {
            throw new IllegalArgumentException("unsupported op on ObjectAdapter");
        }
    
        public long getLong(int row) {
            throw new IllegalArgumentException("unsupported op on ObjectAdapter");
        }
        
        public double getDouble(int row) {
            throw new IllegalArgumentException("unsupported op on ObjectAdapter");
        }
        
        public BigDecimal getBigDecimal(int row) {
            throw new IllegalArgumentException("unsupported op on ObjectAdapter");
        }
        
		@Override
		public boolean cacheObjectVersionsOfPrimitives() {
			return false;
		}

		/**
		 * Object columns are never grouped into categories.
		 */
		public boolean isCategorizeable() {
			return false;
		}
	
		public boolean isType(int t) {
			return (t & 0x200) != 0;
		}
		
		@Override
		protected boolean subclassObjectsAllowed() {
			return true;
		}
    }
}
