/*
 * Keeps the column metadata of a data set. Columns sit in an ordered list, with a map by name and
 * a map from name to index, and these must stay in step. Lazily built views are derived from them:
 * a read-only list, the result-set subset, the name set, the column keys and a cache key. Add and
 * remove run under the object's lock, update the list and both maps together, and clear the key
 * list, name set and result-set list. Getters rebuild what was cleared, using double-checked
 * locking on volatile fields. Equality compares only maxRows and the columns, and clone gives the
 * copy its own column collections.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.TableElement;
import com.brirenex.commons.formula.BaseMetaHolder;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDataSet extends BaseMetaHolder<TableElement> implements CacheableDataSet, Serializable, Cloneable {
	private static final long serialVersionUID = 6079548743671745382L;
    private static final Log log = LogFactory.getLog(AbstractDataSet.class);
	public static final String PARAMS = "params";
    public static final String QUERY_LANGUAGE = "queryLanguage";
    /**
     * Package-visible default; each instance starts with this name.
     */
    static String DEFAULT_DISCRIMINATOR_COLUMN_NAME = "JS_Discriminator_COL";

    private String discriminatorColumnName = DEFAULT_DISCRIMINATOR_COLUMN_NAME;

    private volatile List<ColumnInfo> columnInfo = new ArrayList<ColumnInfo>();    // list of all columns
    /**
     * Null means getResultSetColumnList rebuilds it on its next call.
     */
    private volatile List<ColumnInfo> resultSetColumnInfo;    // list of all columns in the result set
    /**
     * Read-only view wrapping columnInfo, built on demand; it is reset when setColumnInfoList
     * replaces the underlying list.
     */
    private volatile List<ColumnInfo> roColumnInfo;
    private transient volatile Set<String> roNames;
    private volatile Map<String, ColumnInfo> columnsByName = new LinkedHashMap<String, ColumnInfo>();         // all the columns by name
    /**
     * Values must match the positions in columnInfo; removeColumnInfo renumbers the entries that
     * follow a removed column.
     */
    private volatile Map<String, Integer> columnIndices = new HashMap<String, Integer>();        // index of each column in columnInfo, mapped by name
    protected volatile Map<String, Object> cacheKey = null;
    private volatile List<String> keyList;    // cached column keys
    protected static final int defaultMaxRows = Integer.MAX_VALUE;
    /**
     * Defaults to Integer.MAX_VALUE, the same value getMaxRows declares as its XML default.
     */
    private int maxRows = defaultMaxRows;
    /**
     * Counter for generated names of unnamed columns.
     */
    private int fieldNumber = 0;
    private final DataSetCacheOptions cacheOptions = new DataSetCacheOptions();

    public AbstractDataSet() {
        // Starts from fresh, empty collections through the same path used for a full reset.
        setColumnInfoList(null);
    }

    // add a columnInfo instance, with the given name and type.
    public ColumnInfo addColumnInfo(String name, String type) {
        ColumnInfo info = new ColumnInfo(name, type);
        addColumnInfo(info);
        return info;
    }

    public void addColumnInfo(ColumnInfo info) {
        info.setDataSet(this);
        if (info.getName() == null) {
            synchronized (this) {
                // An unnamed column gets a generated name from the counter: the first is
                // _ds__field_0, the next _ds__field_1.
                info.setName("_ds__field_" + (fieldNumber++));
            }
        }
        synchronized (this) {
            Integer index = columnIndices.get(info.getName());
            // A new name is appended. For a duplicate name, the new info replaces the old one at
            // the same index, keeping the column's position, and takes over the old column's
            // inResultSet flag.
            if (index == null) {
                columnInfo.add(info);
                // The index is the position after appending; for example, the third column added
                // gets index 2.
                columnIndices.put(info.getName(), columnInfo.size() - 1);
            } else {
                ColumnInfo columnInfo = getColumnInfo(index);
                if (columnInfo != null)
                    info.setInResultSet(columnInfo.isInResultSet());
                // If the replacement equals the existing column after the flag is copied, nothing
                // changes, so the method returns without clearing the cached views.
                if (info.equals(columnInfo))
                    return;
                this.columnInfo.set(index, info);
            }
            columnsByName.put(info.getName(), info);
            // Clears the derived key list, name set and result-set list so their getters rebuild
            // them from the new columns.
            keyList = null;
            roNames = null;
            resetResultSetColumnInfo();
        }
    }

    /**
     * removes the <code>columnInfo</code>. Resets all related collections
     * @return true if <code>columnInfo</code> has been removed from the lists, otherwise false
     */
    public boolean removeColumnInfo(String colName) {
        // Returns early for an unknown name, so getColumnIndex below does not throw.
        if (getColumnInfo(colName) == null)
            return false;
        int index = getColumnIndex(colName);
        synchronized (this) {
            columnInfo.remove(index);
            columnsByName.remove(colName);
            columnIndices.remove(colName);
            // the following columns moved one position down
            for (int i = index; i < columnInfo.size(); i++)
                columnIndices.put(columnInfo.get(i).getName(), i);
            keyList = null;
            roNames = null;
            resetResultSetColumnInfo();
        }
        return true;
    }

    public ColumnInfo getColumnInfo(int index) {
        return columnInfo.get(index);
    }

    public ColumnInfo getColumnInfo(String colName) {
        return columnsByName.get(colName);
    }

    public boolean hasColumn(String colName) {
        return columnsByName.containsKey(colName);
    }

    public int getColumnIndex(String colName) {
        Integer i = columnIndices.get(colName);
        // Fallback for bracketed names: "[price]" resolves to the column "price" when "[price]"
        // itself is not a column name.
        if (i == null && colName.startsWith("[") && colName.endsWith("]"))
            i = columnIndices.get(colName.substring(1, colName.length() - 1));
        if (i == null)
            throw new IllegalArgumentException("unknown column name " + colName);
        return i;
    }

    public List<ColumnInfo> getColumnInfoList() {
        if (roColumnInfo == null)
            synchronized (this) {
                // Rechecked under the lock so only one thread builds the view; the volatile field
                // makes the stored reference visible to other threads.
                if (roColumnInfo == null)
                    roColumnInfo = Collections.unmodifiableList(columnInfo);
            }
        return roColumnInfo;
    }

    public synchronized void setColumnInfoList(List<ColumnInfo> columnInfo) {
        // clear the collections
        this.columnInfo = new ArrayList<ColumnInfo>();
        this.roColumnInfo = null;
        this.columnsByName = new HashMap<String, ColumnInfo>();
        this.columnIndices = new HashMap<String, Integer>();
        // populate from the given list
        if (columnInfo != null)
            for (ColumnInfo c : columnInfo) {
                // Adds a clone of each column, so the setDataSet call in addColumnInfo acts on the
                // clone rather than on the caller's object.
                addColumnInfo((ColumnInfo) c.clone());
            }
        resetResultSetColumnInfo();
    }

    /**
     * Wraps each Field in a new ColumnInfo, keeping order, and then replaces all columns.
     */
    public void setBaseFieldList(List<Field> fieldList) {
        List<ColumnInfo> columnInfo = new ArrayList<ColumnInfo>();
        for (Field f : fieldList)
            columnInfo.add(new ColumnInfo(f));
        setColumnInfoList(columnInfo);
    }

    public synchronized void resetResultSetColumnInfo() {
        resultSetColumnInfo = null;
    }

    public List<ColumnInfo> getResultSetColumnList() {
        if (resultSetColumnInfo == null)
            synchronized (this) {
                // Keeps only the columns flagged isInResultSet, in column order.
                if (resultSetColumnInfo == null) {
                    List<ColumnInfo> newResultSetColumnInfo = new ArrayList<ColumnInfo>();
                    for (ColumnInfo f : getColumnInfoList()) {
                        if (f.isInResultSet()) {
                            newResultSetColumnInfo.add(f);
                        }
                    }
                    resultSetColumnInfo = newResultSetColumnInfo;
                }
            }
        return resultSetColumnInfo;
    }

    public Set<String> getColumnNames() {
        if (roNames == null) {
            synchronized (this) {
                if (roNames == null)
                    roNames = Collections.unmodifiableSet(columnsByName.keySet());
            }
        }
        return roNames;
    }

    public int getColumnCount() {
        return columnInfo.size();
    }

    public String getDatasetKey() {
        // Default dataset key is null; it goes into the cache key under "query".
        return null;
    }

    public Object getCacheKey() {
        // Built once from the dataset key and the column keys, for example {query=null,
        // columns=[a, x+1]}, and then reused while cacheKey stays non-null.
        if (cacheKey == null)
            synchronized (this) {
                if (cacheKey == null) {
                    Map<String, Object> newCacheKey = new HashMap<String, Object>();
                    newCacheKey.put("query", getDatasetKey());
                    newCacheKey.put("columns", getColumnKeys());
                    cacheKey = newCacheKey;
                }
            }
        return cacheKey;
    }

    public void populateKey(CachedDatasetKey cachedDatasetKey) {
        // The key receives a clone, so later column changes on this data set do not alter the
        // key's copy.
        cachedDatasetKey.setCachedDataSet((CacheableDataSet) clone());
    }

    public List<String> getColumnKeys() {
        if (keyList == null) {
            synchronized (this) {
                if (keyList == null) {
                    List<String> newKeyList = new ArrayList<String>();
                    for (ColumnInfo c : getResultSetColumnList()) {
                        // The expression is preferred over the name: a result-set column named
                        // total with expression a+b contributes "a+b", and one without an
                        // expression contributes its name.
                        newKeyList.add(c.getExpression() == null ? c.getName() : c.getExpression());
                    }
                    keyList = newKeyList;
                }
            }
        }
        return keyList;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * Exposed as an XML attribute with Integer.MAX_VALUE as its default.
     */
    @EasyXML.MapToAttribute
    @EasyXML.DefaultIntValue(defaultMaxRows)
    public int getMaxRows() {
        return maxRows;
    }

    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }

    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        this.discriminatorColumnName = discriminatorColumnName;
    }

    /**
     * only compare columns and maxRows. DO NOT compare metadata!
     */
    public boolean equals(Object o) {
        // Uses instanceof, so instances of different subclasses can be equal. The column lists are
        // compared element by element, in order.
        if (!(o instanceof AbstractDataSet))
            return false;
        AbstractDataSet ds = (AbstractDataSet) o;
        return maxRows == ds.maxRows && columnInfo.equals(ds.columnInfo);
    }

    public Object clone() {
        AbstractDataSet newOne = (AbstractDataSet) super.clone();
        // Clears this instance's cached key list and name set.
        synchronized (this) {
            keyList = null;
            roNames = null;
        }
        // Gives the copy its own column collections, filled with clones of this data set's
        // columns.
        newOne.setColumnInfoList(getColumnInfoList());
        return newOne;
    }

     /* If both are null, returns true. */
	public static boolean equalsWithNull(Object o1, Object o2) {
		// Also true when o1 is non-null and equals o2; false when exactly one is null.
		return o1 == null && o2 == null || o1 != null && o1.equals(o2);
	}

    public static Comparator getNullsFirstComparator() {
        return new Comparator() {
            public int compare(Object a1, Object a2) {
                Comparable v1 = (Comparable) a1;
                Comparable v2 = (Comparable) a2;
                // Null sorts before any value, and two nulls are equal. For example, [3, null, 1]
                // sorts to [null, 1, 3]. Non-null values must be Comparable, or the cast throws
                // ClassCastException.
                if (v1 == null)
                    return (v2 == null) ? 0 : -1;
                else if (v2 == null)
                    return 1;
                return v1.compareTo(v2);
            }
        };
    }

    public static Comparator getNullsLastComparator() {
        return new Comparator() {
            public int compare(Object a1, Object a2) {
                Comparable v1 = (Comparable) a1;
                Comparable v2 = (Comparable) a2;
                // Null sorts after any value, so [3, null, 1] sorts to [1, 3, null].
                if (v1 == null)
                    return (v2 == null) ? 0 : 1;
                else if (v2 == null)
                    return -1;
                return v1.compareTo(v2);
            }
        };
    }

    public DataSetCacheOptions getCacheOptions() {
        return cacheOptions;
    }

    public List<ColumnInfo> getColumnListFromElements() {
        final List<ColumnInfo> columnList = new ArrayList<ColumnInfo>();
        // Collects the ColumnInfo elements that accept visits, in visiting order, and ignores
        // other element types.
        accept(element -> {
            if (element instanceof ColumnInfo) {
                columnList.add((ColumnInfo) element);
            }
        });
        return columnList;
    }

    public boolean hasRows() throws DataSetException {
        // The base class always reports rows.
        return true;
    }
}
