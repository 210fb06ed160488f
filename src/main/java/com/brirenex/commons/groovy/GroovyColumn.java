/*
 * Computes each row's value by calling a Groovy closure supplied through setGetter, and exposes
 * public methods that Groovy expressions call as built-in functions: aggregates over iterators
 * (sums, averages, extremes, counts, median, mode, range, standard deviation), date conversions
 * and date differences, and set-membership filters. Sorting and categorization go through a typed
 * column that is filled lazily from the computed values and then cached. The time-balance methods
 * walk a value iterator alongside a date iterator and collect the values of the latest or earliest
 * date, or all values, into an aggregate column. They hand that column to calResult, which maps a
 * function name onto one of the aggregate methods. Property names an expression uses but this
 * class lacks are resolved through the runner factory when one is set.
 */
package com.brirenex.commons.groovy;

import com.brirenex.commons.column_gen.BaseGeneratedColumn;
import com.brirenex.commons.datarator.AggregateFactory;
import com.brirenex.commons.datarator.BaseColumnAdapter;
import com.brirenex.commons.datarator.CategorizedColumn;
import com.brirenex.commons.datarator.CollatedStringColumn;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.IntSetFactory;
import com.brirenex.commons.intset.SmallIntSet;

import groovy.lang.Closure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.ReadableDateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;

/**
 * A generated column whose value is produced by a groovy closure (see {@link #getValue()}).
 * It also provides the built-in functions that can be used in groovy expressions.
 */

public class GroovyColumn extends BaseGeneratedColumn {

	private static final Log log = LogFactory.getLog(GroovyColumn.class);
	private static final long serialVersionUID = 152831774212269289L;

	protected final int MILLS_PER_SEC = 1000;
	protected final int SECS_PER_MIN = 60;
	protected final int MIN_PER_HOUR = 60;
	protected final int HOUR_PER_DAY = 24;
	/**
	 * Milliseconds in one day, 1000 * 60 * 60 * 24 = 86,400,000; getMonths divides the millis of
	 * day by it to get a fraction of a day.
	 */
	protected final int MILLS_PER_DAY = MILLS_PER_SEC * SECS_PER_MIN * MIN_PER_HOUR * HOUR_PER_DAY;
	protected final int DAYS_PER_WK = 7;
	/**
	 * A fixed 30-day month that getMonths uses to turn the day of month into a fraction of a
	 * month, whatever the real month length.
	 */
	protected final int DAYS_PER_MONTH = 30;
	protected final int MONTHS_PER_QUART = 3;
	protected final int MONTHS_PER_SEMI = 6;
	protected final int MONTHS_PER_YR = 12;
	
	/**
	 * Cache of the computed values as a column of the declared type, built on first use by
	 * getValueColumn and not rebuilt afterwards.
	 */
	private DataColumn valueColumn;
	protected Integer row;
	/**
	 * Transient, so it is null after deserialization until setGroovyRunner is called again, and
	 * propertyMissing then answers null.
	 */
	private transient GroovyRunnerFactory groovyRunner;
	/**
	 * The closure getValue calls; it has to be set through setGetter before any value is read.
	 */
	private Closure<Object> getter;
	/**
	 * Cache for getType, filled on its first call.
	 */
	private Class<?> type;
	/**
	 * Stays null until addSubColumn adds the first entry.
	 */
	private List<GroovyColumn> subColumns;
	
	/*
	 * Date formatting helpers
	 */
	protected SimpleDateFormat sdf_month = null;
	protected SimpleDateFormat sdf_day = null;

	protected Calendar calendar = null;

	public GroovyColumn() {
	}
	
	public GroovyColumn(String name) {
		super(name);
	}


	@Override
	public Object getValue() {
		// Each call runs the closure again; nothing is cached here, so the result depends on
		// whatever state the closure reads at that moment.
		return getter.call();
	}

	private DataColumn getValueColumn() {
		// Built only once: the loop copies get(i) for every row 0 to size() - 1 into a column
		// created by type name, so values that change later are not seen by compare or
		// getCategorizedColumn.
		if (valueColumn == null) {
			try {
				valueColumn = getColumnFactory().create(getType().getName());
				for (int i = 0; i < size(); ++i) {
					valueColumn.set(i, get(i));
				}
			} catch (DataSetException e) {
				// A DataSetException from creating or filling the column is rethrown unchecked
				// with the type name.
				throw new RuntimeException("unexpected exception getting column of type " + getType().getName(), e);
			}
		}
		return valueColumn;
	}
	
	/*
	 * String columns are wrapped in a CollatedStringColumn; other types can't change their comparator.
	 * (non-Javadoc)
	 * @see com.brirenex.commons.datarator.BaseColumnAdapter#withComparator(java.util.Comparator)
	 */
	@Override
	public DataColumn withComparator(Comparator comp) {
		// Only String-typed columns accept a new comparator, and it must be a Collator because it
		// is cast to one.
		if (getType() == String.class) {
			return new CollatedStringColumn(this, (Collator)comp, false);
		}
		throw new UnsupportedOperationException("can't change the comparator (yet)");
	}
	
	/*
	 * Comparison is delegated to the column holding the computed values.
	 * (non-Javadoc)
	 * @see com.brirenex.commons.datarator.BaseColumnAdapter#compare(int, int)
	 */
	@Override
	public int compare(int index1, int index2) {
		// Compares the materialized typed values rather than the raw closure results, so ordering
		// follows that typed column's rules.
		return getValueColumn().compare(index1, index2);
	}
	
	@Override
	public CategorizedColumn getCategorizedColumn() {
		return getValueColumn().getCategorizedColumn();
	}


	/**
	 * Groovy calls propertyMissing for names an expression uses that this class does not define;
	 * the lookup is passed to the runner factory, and null is returned when none is set.
	 */
	public Object propertyMissing(String name) {
		if (groovyRunner == null) {
			return null;
		}
		return groovyRunner.resolveProperty(name);
	}
	
	/*
	 * Built in public functions. These are public functions that can be used 
	 * while typing custom groovy expressions.
	 * This is kind of a poor man's groovy library.
	 */
	
	public Object Length(Object s){
		// Null has length 0; any non-String uses the length of its toString, so the Integer 12345
		// gives 5.
		if(s == null){
			return 0;
		}
		if(s instanceof String){
			return ((String)s).length();
		}else{
			return s.toString().length();
		}
	}
	
	/**
	 * Skips nulls and picks the calculator from the first non-null value, so later values are
	 * added with that type's arithmetic; returns null when the iterator is empty or holds only
	 * nulls.
	 */
	public Object sum(Iterator<Object> i) {
		AggregateFactory.Calculator calc = null;
		while (i.hasNext()) {
			Object val = i.next();
			if (val == null) {
				continue;
			}
			if (calc == null) {
				calc = AggregateFactory.getCalculator(val);
			}
			calc.add(val);
		}
		return (calc != null) ? calc.getResult() : null;
	}
	
	private int getPrecision(){
		// Parses the precision runtime property on each call; average passes it to the
		// calculator's divide.
		return Integer.parseInt(runtimeProperties.get("precision"));
	}

	public Object average(Iterator<Object> i) {
		AggregateFactory.Calculator calc = null;
		// sum of the non-null values divided by their count
		int count = 0;
		while (i.hasNext()) {
			Object val = i.next();
			if (val == null) {
				continue;
			}
			if (calc == null) {
				calc = AggregateFactory.getCalculator(val);
			}
			count++;
			calc.add(val);
		}
		Object result = null;
		if(calc != null){
			// count covers non-null values only, so 2, null, 4, 9 gives 15 divided by 3, i.e. 5;
			// with no non-null values nothing is divided and null is returned.
			calc.divide(new BigDecimal(count), getPrecision());
			result = calc.getResult();
		}
		return result;
	}	
	
	private void p(String s) {
		System.err.println(s);
	}
	
	/**
	 * Skips nulls and values that are not Comparable; because the test is strictly less than, the
	 * first of several equal minima is kept.
	 */
	public Object Lowest(Iterator<Object> i) {
		Object min = null;
		while (i.hasNext()) {
			Object curr = i.next();
			if (curr == null) {
				continue;
			}
			if (!(curr instanceof Comparable)) {
				continue;
			}
			@SuppressWarnings("unchecked")
			Comparable currComp = (Comparable) curr;
			if (min == null || currComp.compareTo(min) < 0) {
				min = curr;
			}
		}
		return min;
	}
      
	/**
	 * Mirror of Lowest with a strictly greater test, returning the first of equal maxima, or null
	 * when nothing qualifies.
	 */
	public Object Highest(Iterator<Object> i) {
		Object max = null;
		while (i.hasNext()) {
			Object curr = i.next();
			if (curr == null) {
				continue;
			}
			if (!(curr instanceof Comparable)) {
				continue;
			}
			 @SuppressWarnings("unchecked")
			Comparable currComp = (Comparable) curr;
			if (max == null || currComp.compareTo(max) > 0) {
				max = curr;
			}
		}
		return max;
	}
      

      /**
       * Each Range*_java function finds the earliest and latest date in one pass, converts both to
       * DateTime and passes the latest first, so the span is non-negative; for 08:00 and 09:30
       * RangeMinutes_java gives 90.00.
       */
      public BigDecimal RangeMinutes_java(Iterator<Object> i) {
        Pair p = Range_ReadableDateTime_pair(i);
        return dateDiffInMinutes(p.r, p.l);
      }

      public BigDecimal RangeHours_java(Iterator<Object> i) {
        Pair p = Range_ReadableDateTime_pair(i);
        return dateDiffInHours(p.r, p.l);
      }

      public BigDecimal RangeDays_java(Iterator<Object> i) {
        Pair p = Range_ReadableDateTime_pair(i);
        return dateDiffInDays(p.r, p.l);
      }

      public BigDecimal RangeWeeks_java(Iterator<Object> i) {
	        Pair p = Range_ReadableDateTime_pair(i);
	        return dateDiffInWeeks(p.r, p.l);
      }

      public BigDecimal RangeMonths_java(Iterator<Object> i) {
        Pair p = Range_ReadableDateTime_pair(i);
        return dateDiffInMonths(p.r, p.l);
      }

      public BigDecimal RangeQuarters_java(Iterator<Object> i) {
        Pair p = Range_ReadableDateTime_pair(i);
        return dateDiffInQuarters(p.r, p.l);
      }

      /**
       * An input that is empty or holds only nulls yields a pair of nulls, and the null check in
       * the difference helpers then makes the result null.
       */
      public BigDecimal RangeSemis_java(Iterator<Object> i) {
        Pair p = Range_ReadableDateTime_pair(i);
        return ElapsedSemis(p.r, p.l);
      }

      public BigDecimal RangeYears_java(Iterator<Object> i) {
        Pair p = Range_ReadableDateTime_pair(i);
        return ElapsedYears(p.r, p.l);
      }

	/**
	 * Holds a lower value l and an upper value r; Range_pair sets both or neither.
	 */
	class Pair{
		Object l, r;
		Pair( Object l, Object r ){ this.l = l; this.r = r; }
	}

     /**
      * Single pass that tracks minimum and maximum together, skipping nulls and non-Comparable
      * values; ties keep the first occurrence, and Pair(null, null) comes back when nothing
      * qualifies.
      */
     private Pair Range_pair( Iterator<Object> i ) {
        Object max = null;
        Object min = null;
        while (i.hasNext()) {
            Object curr = i.next();

            if (curr == null)
                continue;

            if (!(curr instanceof Comparable))
                continue;

             @SuppressWarnings("unchecked")
            Comparable currComp = (Comparable) curr;

            if (max == null || currComp.compareTo(max) > 0)
                max = curr;

            if (min == null || currComp.compareTo(min) < 0)
                min = curr;
        }
        return ( min == null || max == null )
        	? new Pair( null, null )
        	: new Pair( min, max );
      }

    private Pair Range_ReadableDateTime_pair( Iterator<Object> i ) {
    	Pair p = Range_pair( i );
        Object min = p.l; Object max = p.r;

    	// we know that the pair has both null's or both non-null's
        if ( min == null || max == null ) {
        	min = null; max = null;	
        } else {
    		// Timestamp and Time go to the DateTime(Object) constructor, while other Date values
    		// are converted through their epoch millis.
    		if ( min instanceof Timestamp || min instanceof Time ) {
    			min = new DateTime( min );
    			max = new DateTime( max );
    		} else if ( min instanceof Date ) { 
    			min = new DateTime( ((Date) min).getTime() );
    			max = new DateTime( ((Date) max).getTime() );  
    		} else {	// this else should never get hit but we'll keep it as a sentinel, for now
    			throw new RuntimeException( "unhandled Date-Time type '" + min.getClass().getName() + "'");
    		}
        }
   	    
        return new Pair( min, max );
    }

	/**
	 * The result type follows the value type: the calculator's max minus min for numbers, a
	 * BigDecimal day count for Joda date-times and a Double day count for java.util.Date.
	 */
	public Object Range_java(Iterator<Object> i) {
		Pair pair = Range_pair( i );
		Object min = pair.l; Object max = pair.r;
		if (max == null || min == null) {
			return null;
		}
		if (max instanceof Number) {
			AggregateFactory.Calculator calc = AggregateFactory.getCalculator(max);
			calc.add(max);
			calc.subtract(min);
			return calc.getResult();
		} else if (max instanceof ReadableDateTime) {
			return dateDiffInDays((ReadableDateTime)max,(ReadableDateTime)min);
		} else if (max instanceof Date) {
			long maxLong = ((Date)max).getTime();
			long minLong = ((Date)min).getTime();
			long rangeLong = maxLong - minLong;
			// The millisecond span is scaled down step by step: 129,600,000 ms becomes 129,600 s,
			// 2,160 min, 36 h and finally 1.5 days.
			double range = rangeLong / MILLS_PER_SEC;//Phoenix style -- mil to sec
			range = range / SECS_PER_MIN;//Phoenix style -- sec to min
			range = range / MIN_PER_HOUR;//Phoenix style -- min to hours
			range = range / HOUR_PER_DAY;//Phoenix style -- hours to days
			return range;
		}
		
		// Reached for any other Comparable type, such as strings, which pass Range_pair but match
		// none of the branches above.
		throw new RuntimeException("Unhandled Object type of class=" + max.getClass().getName() + " in com.brirenex.commons.groovy.GroovyColumn.Range");
	}
	
	public Object DistinctCount(Iterator<Object> i) {
		// Nulls are kept in the set, so a, a, null counts as 2; CountDistinct_java removes null
		// and gives 1 for the same input.
		Set set = new HashSet<Object>();
		while (i.hasNext()) {
			set.add(i.next());
		}
		return set.size();
	}
	
	public Object Count(Iterator<Object> i) {
		// Counts non-null entries only, while the Count case in calResult uses the column size
		// instead.
		int count = 0;
		while (i.hasNext()) {
			Object curr = i.next();
			if(curr != null){
				count++;
			}
		}
		return count;
	}
	
	public boolean IsNull(Object i){
		return (i == null);
	}
	
	/*
	 * Count variants; CountDistinct_java ignores null values, CountAll_java counts the non-null values.
	 */
	public Object CountDistinct_java(Iterator<Object> i) {
		Set set = new HashSet<Object>();
		while (i.hasNext()) {
			set.add(i.next());
		}
		set.remove(null);
		return set.size();
	}
	
	public Object CountAll_java(Iterator<Object> i) {
		return Count(i);
	}


   /**
    * Empty input, or input holding only nulls, gives null; every non-null element must be
    * Comparable, since each is cast before the null test.
    */
   public Object Median_java( Iterator<Object> i ) {
      if ( !i.hasNext() ) return null;
      List<Comparable> list = new ArrayList<Comparable>();

         while ( i.hasNext() ) {
             Comparable c = ((Comparable)i.next());
             if ( c == null ) {  continue; }
             list.add( c );
         }
         int size = list.size();

         if ( size <= 0 ) {  return null; }

         if ( size == 1)
            return (Object) list.get( 0 );  // optimization

         Collections.sort( list );

         // For five sorted values the index is (5 + 1) / 2 - 1 = 2; for four values 1, 2, 3, 9 it
         // is 1, and the middle pair 2 and 3 is averaged to 2.5 with the calculator of the lower
         // value.
         if (( size % 2 ) != 0 ) {
            // length is odd
            int medianIndex = ((size + 1) / 2) -1; // -1 because collection is zero-based indexed
            return list.get( medianIndex );
         } else {
        	    // length is even
            int medianIndex = (size / 2) - 1; // -1 because collection is zero-based indexed
            Object left = list.get( medianIndex );  // this is the lower value
            // Non-numeric even-sized lists cannot be averaged, so the lower of the two middle
            // values is returned.
            if ( !(left instanceof Number) ) {
                return left;
            }
            AggregateFactory.Calculator calc = AggregateFactory.getCalculator(left);
            calc.add( left );
            Object right = list.get( medianIndex + 1 ); // this is the upper value
            calc.add( right );
            calc.divide( new BigDecimal(2) );
            return calc.getResult();
         }
   }
	
	/*
	 * Time balance functions: aggregate the values of a column depending on the dates
	 * of a second column, then apply the named aggregate function.
	 */
	//timebalancelast - aggregates the non-null values of the latest date
	public Object timebalancelast_java(Iterator<Object> i, Iterator<Object> j, String func, IntSet set) throws DataSetException {
		// Starts below every real date so the first dated row always wins. A later date replaces
		// the aggregate with a fresh one holding only that value, an equal date adds to it and an
		// earlier one is ignored; dates 1, 3, 3, 2 with values 10, 20, 30, 40 leave 20 and 30.
		Object lastDate = new Date(Long.MIN_VALUE);
		AggregateFactory.AggregateColumnFactory calc = null;
		while (i.hasNext() && j.hasNext()) {
			// Both iterators advance together so the n-th value pairs with the n-th date, and a
			// date is consumed even when its value is null; rows whose date is not a Date are
			// skipped.
			Object d = j.next();
			Object val = i.next();
			if (val == null) {
				continue;
			}

			if(d instanceof Date){
				if	(((Date) d).compareTo((Date)lastDate)>0) {
					lastDate = (Date)d;
					if (val != null) {
						calc = AggregateFactory.getAggregateColumnFactory(val.getClass());
						calc.add(val);
					}
				} else if(((Date) d).compareTo((Date)lastDate)==0){
					if(val != null){
						calc.add(val);
					} 
				}
			}
			else if (d instanceof Timestamp){
					if	(((Timestamp) d).compareTo((Timestamp)lastDate)>0) {
						lastDate = (Timestamp)d;
						if (val != null) {
							calc = AggregateFactory.getAggregateColumnFactory(val.getClass());
							calc.add(val);
						}
					} else if(((Timestamp) d).compareTo((Timestamp)lastDate)==0) {
						if(val != null){
							calc.add(val);
						}
					}
			}	
		}
		if(calc != null){
			// calResult then applies func by name to the collected values.
			return calResult(calc.getCol(), func, calc.getSize());
		}
		return null;
	}	


	/**
	 * Builds the item set for this column, holding the given indexes when set is non-empty and
	 * nothing otherwise, and registers it under this column's key with the row node, the column
	 * node or both, whichever the tree node context holds.
	 */
	private void updateColumnSets(IntSet set, int[] itemSetArr){
		// this is how we calculate the item set of this subcolumn
		IntSetFactory fact = getIntSetFactory();
		IntSet newSet = null;
		if (!set.isEmpty()) {
			newSet = new SmallIntSet(fact, itemSetArr);
		} else {
			newSet = new SmallIntSet(fact);
		}
		// this is how we specify where the subcolumn appears in the parentNode, which may be a row 
		// axis parent node or a column axis parent node
		if(getTreeNodeContext().getRowNode() != null){
			getTreeNodeContext().getRowNode().updateIntSet(newSet, getColumnKey());
		} 
		if(getTreeNodeContext().getColumnNode() != null){
			getTreeNodeContext().getColumnNode().updateIntSet(newSet, getColumnKey());
		}
	}
	
	/**
	 * True when either the row or the column node of the context reports that an update is needed
	 * for this column key and the date field that ds finds.
	 */
	private boolean isUpdateRequired() {
		TreeNode rowNode = getTreeNodeContext().getRowNode();
		TreeNode columnNode = getTreeNodeContext().getColumnNode();
		String dateField = ds.findDateField();
		return (rowNode != null && rowNode.isUpdateRequired(getColumnKey(), dateField))
				|| (columnNode != null && columnNode.isUpdateRequired(getColumnKey(), dateField));
	}

	public Object timebalancefirst_java(Iterator<Object> i, Iterator<Object> j, String func, IntSet set) throws DataSetException  {
		// Mirror of timebalancelast: starting above every real date, an earlier date restarts the
		// aggregate and an equal one adds to it, so only the values of the earliest dated rows
		// reach calResult.
		Object firstDate = new Date(Long.MAX_VALUE);
		AggregateFactory.AggregateColumnFactory calc = null;
		while (i.hasNext() && j.hasNext()) {
			Object d = j.next();
			Object val = i.next();
			if (val == null) {
				continue;
			}
				if(d instanceof Date){
					if (((Date) d).compareTo((Date)firstDate)<0) {
						firstDate = (Date)d;
						if (val != null) {
							calc = AggregateFactory.getAggregateColumnFactory(val.getClass());
							calc.add(val);
						}
					} else if(((Date) d).compareTo((Date)firstDate)==0){
						if(val != null){
							calc.add(val);
						} 
					}
				}
				else if (d instanceof Timestamp){
						if	(((Timestamp) d).compareTo((Timestamp)firstDate)<0) {
							firstDate = (Timestamp)d;
							if (val != null) {
								calc = AggregateFactory.getAggregateColumnFactory(val.getClass());
								calc.add(val);
							}
						} else if(((Timestamp) d).compareTo((Timestamp)firstDate)==0) {
							if(val != null){
								calc.add(val);
							}
						}
				}	
		}
			if(calc != null){
				return calResult(calc.getCol(), func, calc.getSize());
			}
			return null;
	}
	
	/**
	 * Copies the list in order into an int array; a null element would throw while unboxing.
	 */
	private int[] toArray(List<Integer> lst){
		int[] itemSetArr = new int[lst.size()];
		for(int i=0; i<lst.size(); i++){
			itemSetArr[i] = lst.get(i);
		}
		return itemSetArr;
	}	
	
	//timebalancedefault - ignoring null values and not putting into aggr col
	public Object timebalancedefault_java(Iterator<Object> i, String func,IntSet set) throws DataSetException {
		// Aggregates every non-null value regardless of date, with the aggregate type taken from
		// the first non-null value's class; returns null when there is none.
		AggregateFactory.AggregateColumnFactory calc = null;
		while (i.hasNext()) {
			Object val = i.next();
			if (val == null) {
				continue;
			}
			
			if (calc == null) {
				calc = AggregateFactory.getAggregateColumnFactory(val.getClass());
			}
			calc.add(val);
		}
		if(calc != null){
			return calResult(calc.getCol(), func, calc.getSize());
		}
		return null;
	}
	
	public Object timebalanceaverage_java(Iterator<Object> i, Iterator<Object> j, String func,IntSet set) throws DataSetException {
		double count = 0;
		AggregateFactory.AggregateColumnFactory calc = null;
		// Only i is read; j is checked for remaining elements but not advanced.
		while (i.hasNext() && j.hasNext()) {
			Object val = i.next();
			if (val == null) {
				continue;
			}
			if (calc == null) {
				calc = AggregateFactory.getAggregateColumnFactory(val.getClass());
			}
			calc.add(val);
			count = count + 1;
		}
		if(calc != null){
			Object o = calResult(calc.getCol(), func, calc.getSize());
			if(o != null && count != 0){
				// The aggregate result is divided by the number of non-null values after parsing
				// its string form, so Sum over 10, 20, 30 gives 60 / 3 = 20.0.
				return Double.parseDouble(o.toString())/count;
			}else{
				return o;
			}
		}
		return null;
	}

	/**
	 * When the tree nodes ask for an update, val is appended to the aggregate column of col, which
	 * must be a BaseColumnAdapter, and to this column's own, and the item set for the new index is
	 * pushed to the nodes. Failures are only logged, and true is returned in every case.
	 */
	protected boolean updateAggregates(DataColumn col, Object val, IntSet set){
        ArrayList<Integer> arrList = new ArrayList();
        if(isUpdateRequired() ){
        	try {
        		// Size is read before the append, so it is the index the new value lands at.
        		arrList.add(getAggregateColumn().size());
				// append the value to the given column's aggregate column and to this one's
				((BaseColumnAdapter)col).getAggregateColumn().set(((BaseColumnAdapter)col).getAggregateColumn().size(), val);
				getAggregateColumn().set(getAggregateColumn().size(), val);
				updateColumnSets(set, toArray(arrList));
			} catch (DataSetException e) {
				log.error(e.getMessage());
			}
        }
		return true;
	}

	public Object Mode_java( Iterator<Object> i ) {
		// Counts the occurrences of each non-null value in a map; empty input, or input holding
		// only nulls, gives null.
		if ( !i.hasNext() ) return null;
		 	   
		Map<Object,Integer> map = new HashMap<Object,Integer>();
		while (i.hasNext()) {
		      Object o = i.next();
		      if (o == null) continue;
		      
		      // update key-value
		      Integer value =  map.get( o );
		      if ( value == null ) {
		    	  value = new Integer( 1 );
		    	  map.put( o, value );
		      } else { // unbox, increment, re-box
		    	  int pInt = value;
		    	  pInt += 1;
		    	  map.put( o, pInt);
		      }
		}
		
		// find the most frequent value
		int maxValue = Integer.MIN_VALUE;
	    Object maxObject = null;
	    // A strict greater-than keeps the first key reached with the top count, and HashMap
	    // iteration order is unspecified, so a tie between values may resolve to any of them.
	    for(Iterator<Object> it = map.keySet().iterator();it.hasNext();) {
	        Object o = it.next();
	        int val = map.get(o);
	        if(val > maxValue) {
	                maxValue = val;
	                maxObject = o;
	        }
	    }
		if ( maxObject != null ) {
		  return maxObject;
		}
			
		return null;		
	}

	
	
	/*
	 * Functions to convert a Timestamp to a DateTime object
	 */
	public ReadableDateTime toDateTime(Timestamp timestamp) {
		return timestamp == null ? null : new DateTime(timestamp);
	}

	/**
	 * Missing year, month or day fall back to 1970, 1 and 1, and the partial's own fields then
	 * overwrite that base; a LocalTime of 10:30 becomes 10:30 on the base day, in the default time
	 * zone.
	 */
	public DateTime toDateTime(ReadablePartial partial) {
		if (partial == null) return null;
		int year;
		if (partial.isSupported(DateTimeFieldType.year())) {
			year = partial.get(DateTimeFieldType.year());
		} else {
			year = 1970; // java.util.Date Zero Point
		}
		int month;
		if (partial.isSupported(DateTimeFieldType.monthOfYear())) {
			month = partial.get(DateTimeFieldType.monthOfYear());
		} else {
			month = 1; 
		}
		int day;
		if (partial.isSupported(DateTimeFieldType.dayOfMonth())) {
			day = partial.get(DateTimeFieldType.dayOfMonth());
		} else {
			day = 1; 
		}
		ReadableInstant baseInstant = new DateTime(year, month, day, 0, 0); 
		return partial.toDateTime( baseInstant );
	}

	public ReadableDateTime toDateTimeAsStartOfDay(String s) {
		// Parses s with LocalDate's string constructor and returns the start of that day in the
		// JVM's default time zone.
		return new LocalDate(s).toDateTimeAtStartOfDay( DateTimeZone.forTimeZone( TimeZone.getDefault() ) ); 
	}

	public ReadableDateTime toDateMidnight(Date date) {
		// Drops the time of day, giving the start of the day of date in the default time zone.
		return date == null ? null : new LocalDate(date).toDateTimeAtStartOfDay();
	}
	
	public ReadablePartial toLocalTime(Date date) {
		return date == null ? null : new LocalTime( date );
	}
	
	/*
	 * Date difference helpers.
	 */
		
		//Function getMilliSeconds helper function to calc the diff
	public double getMilliSeconds( ReadableDateTime arg1, ReadableDateTime arg2 ) {
		// Result is arg1 minus arg2, so it is negative when arg1 is the earlier instant; the other
		// get* helpers scale this value.
		return arg1.getMillis() - arg2.getMillis();
	}
	//Function getSeconds helper function to calc the diff
	public double getSeconds( ReadableDateTime arg1, ReadableDateTime arg2 ) {
		double secs = getMilliSeconds(arg1, arg2);
		return secs / MILLS_PER_SEC;
	}
	//Function getMin helper function to calc the diff
	public double getMinutes( ReadableDateTime arg1, ReadableDateTime arg2 ) {
		double seconds = getSeconds(arg1, arg2);
		return seconds / SECS_PER_MIN;
	}
	//Function getHours helper function to calc the diff
	public double getHours(ReadableDateTime arg1, ReadableDateTime arg2 ) {
		double mins = getMinutes(arg1, arg2);
		return mins / MIN_PER_HOUR;
	}
	//Function getDays helper function to calc the diff
	public double getDays(ReadableDateTime arg1, ReadableDateTime arg2) {
		double hours = getHours(arg1, arg2);
		return hours / HOUR_PER_DAY;
	}
	//Function getWeeks helper function to calc the diff
	public double getWeeks( ReadableDateTime arg1, ReadableDateTime arg2) {
		double days = getDays(arg1,arg2);
		return days / DAYS_PER_WK;
	}
	//Function getMonths helper function to calc the diff
	public double getMonths(ReadableDateTime arg1, ReadableDateTime arg2) {
		// Places each instant on a month scale: year * 12 + month + (day + fraction of day) / 30.
		// For month 3, day 15 at noon against month 1, day 1 at midnight of the same year the
		// difference is 2 + 14.5 / 30, about 2.483, so dateDiffInMonths gives 2.48,
		// dateDiffInQuarters 0.83 and dateDiffInYears 0.21.
		double totalInMonth1 = (arg1.getYear() * MONTHS_PER_YR) + arg1.getMonthOfYear() + ((arg1.getDayOfMonth() + (arg1.getMillisOfDay() /(double)MILLS_PER_DAY)) / DAYS_PER_MONTH);
		double totalInMonth2 = (arg2.getYear() * MONTHS_PER_YR) + arg2.getMonthOfYear() + ((arg2.getDayOfMonth() + (arg2.getMillisOfDay() /(double)MILLS_PER_DAY)) / DAYS_PER_MONTH);
		return totalInMonth1 - totalInMonth2;
	}
	//Returns true if the arguments array or any argument is null
	public boolean nullCheck(Object ... args) {
		// A null varargs array or any null element counts as null, which makes each date function
		// return null.
		if (args == null) return true;
		for (Object arg : args) {
			if (arg == null) return true;
		}
	    return false;
	}
	
	ReadableInstant toReadableInstant(Object dbValue){
		// Instants are returned as they are; anything else goes to the DateTime(Object)
		// constructor.
		return (dbValue instanceof ReadableInstant)	? (ReadableInstant)dbValue : new DateTime( dbValue );
	}
		
	ReadableDateTime toReadableDateTime(Object dbValue){
		ReadableDateTime retVal;
		// A DateTime is used as is, partials are completed by toDateTime(ReadablePartial), and
		// other values such as Date or Timestamp go through the DateTime(Object) constructor.
		if(dbValue instanceof DateTime){
			retVal = (DateTime)dbValue;
		} else if (dbValue instanceof ReadablePartial) {
			retVal = toDateTime((ReadablePartial)dbValue);
		} else {
			retVal = new DateTime(dbValue);
		}
		
		return retVal;
	}
	
	/*
	 * example = select id, start_time, end_time, start_date, end_date from dateTimeBasedGroovyColumn 
	 * 	      |group ={id}
	 * """col "Sec Elapsed" = ElapsedSeconds(start_time,end_time)"""
	 * """col "Min Elapsed" = ElapsedMinutes(start_time,end_time)"""							
	 * """col "Hours Elapsed" = ElapsedHours(start_time,end_time)"""
	 * """col "Days Elapsed" = ElapsedDays(start_date,end_date)"""
	 * """col "Weeks Elapsed" = ElapsedWeeks(start_date,end_date)"""
	 * """col "Months Elapsed" = ElapsedMonths(start_date,end_date)"""
	 * """col "Year Elapsed" = ElapsedYears(start_date,end_date)"""
	 */
	public BigDecimal ElapsedSeconds(Object arg1, Object arg2) {
		// The Elapsed functions pass their arguments on unchanged, so ElapsedSeconds(start_time,
		// end_time) in the example is start minus end.
		return dateDiffInSeconds(arg1,arg2);
	}
	
	public BigDecimal ElapsedMinutes(Object arg1, Object arg2) {
		return dateDiffInMinutes(arg1,arg2);
	}
	
	public BigDecimal ElapsedHours(Object arg1, Object arg2) {
		return dateDiffInHours(arg1,arg2);
	}
	
	public BigDecimal ElapsedDays(Object arg1, Object arg2) {
		return dateDiffInDays(arg1,arg2);
	}
	
	public BigDecimal ElapsedWeeks(Object arg1, Object arg2) {
		return dateDiffInWeeks(arg1,arg2);
	}
	
	public BigDecimal ElapsedMonths(Object arg1, Object arg2) {
		return dateDiffInMonths(arg1,arg2);
	}
	
	public BigDecimal ElapsedQuarters(Object arg1, Object arg2) {
		return dateDiffInQuarters(arg1,arg2);
	}	
	
	public BigDecimal ElapsedSemis(Object arg1, Object arg2) {
		// Computed here rather than by a dateDiff helper: the month measure divided by 6, rounded
		// like the others.
		if( nullCheck( arg1, arg2 ) ) return null;
		ReadableDateTime r1 = toReadableDateTime(arg1);
		ReadableDateTime r2 = toReadableDateTime(arg2);
		return dateDiffToBigDecimal( getMonths(r1, r2) / MONTHS_PER_SEMI );
	}
	
	public BigDecimal ElapsedYears(Object arg1, Object arg2) {
		return dateDiffInYears(arg1,arg2);
	}
	
	private BigDecimal dateDiffToBigDecimal(double d){
		// Rounds half up to getDateDiffPrecision places, so 2.48333 becomes 2.48.
		return new BigDecimal(d).setScale(getDateDiffPrecision(), RoundingMode.HALF_UP);
	}
	
	/*
	 * Number of decimal places used for date differences, kept in one place
	 * so that only this method needs to change.
	 */
	public int getDateDiffPrecision(){
		return 2;
	}
	
	public BigDecimal dateDiffInSeconds(Object arg1, Object arg2) {
		if( nullCheck( arg1, arg2 ) ) return null;
		ReadableDateTime r1 = toReadableDateTime(arg1);
		ReadableDateTime r2 = toReadableDateTime(arg2);
		// Unlike the other dateDiff methods this one is not rounded through dateDiffToBigDecimal,
		// so it keeps the full double value.
		return new BigDecimal(getSeconds(r1,r2));
	}
	
	public BigDecimal dateDiffInMinutes(Object arg1, Object arg2) {
		if( nullCheck( arg1, arg2 ) ) return null;
		ReadableDateTime r1 = toReadableDateTime(arg1);
		ReadableDateTime r2 = toReadableDateTime(arg2);
		return dateDiffToBigDecimal( getMinutes(r1,r2) );
	}
	
	public BigDecimal dateDiffInHours(Object arg1, Object arg2) {
		if( nullCheck( arg1, arg2 ) ) return null;
		ReadableDateTime r1 = toReadableDateTime(arg1);
		ReadableDateTime r2 = toReadableDateTime(arg2);
		return dateDiffToBigDecimal( getHours(r1,r2) );
	}
	
	public BigDecimal dateDiffInDays(Object arg1, Object arg2) {
		if( nullCheck( arg1, arg2 ) ) return null;
		ReadableDateTime r1 = toReadableDateTime(arg1);
		ReadableDateTime r2 = toReadableDateTime(arg2);
		return dateDiffToBigDecimal( getDays(r1,r2) );
	}
	
	public BigDecimal dateDiffInWeeks(Object arg1, Object arg2) {
		if( nullCheck( arg1, arg2 ) ) return null;
		ReadableDateTime r1 = toReadableDateTime(arg1);
		ReadableDateTime r2 = toReadableDateTime(arg2);
		return dateDiffToBigDecimal( getWeeks(r1,r2) );
	}
	
	public BigDecimal dateDiffInMonths(Object arg1, Object arg2) {
		if( nullCheck( arg1, arg2 ) ) return null;
		ReadableDateTime r1 = toReadableDateTime(arg1);
		ReadableDateTime r2 = toReadableDateTime(arg2);
		return dateDiffToBigDecimal( getMonths(r1,r2) );
	}

	public BigDecimal dateDiffInQuarters(Object arg1, Object arg2) {
		if( nullCheck( arg1, arg2 ) ) return null;
		ReadableDateTime r1 = toReadableDateTime(arg1);
		ReadableDateTime r2 = toReadableDateTime(arg2);
		// Quarters and years come from the month measure divided by 3 or 12, so they share its
		// fixed 30-day month.
		return dateDiffToBigDecimal( getMonths(r1,r2) / MONTHS_PER_QUART );
	}	

	public BigDecimal dateDiffInYears(Object arg1, Object arg2) {
		if( nullCheck( arg1, arg2 ) ) return null;
		ReadableDateTime r1 = toReadableDateTime(arg1);
		ReadableDateTime r2 = toReadableDateTime(arg2);
		return dateDiffToBigDecimal( getMonths(r1,r2) / MONTHS_PER_YR );
	}
	
	/*
	 * Checks if String contains filter option selected
	 */
	public boolean checkContains( Set<Object> arg1, Object arg2) {
		// Compares by string form, so an Integer 1 in the set matches the String "1"; a null
		// element matches only a null arg2, and arg1 itself must not be null.
		Iterator<Object> i = arg1.iterator(); 
		while( i.hasNext() ) {
			Object anObj = i.next();
			if(anObj == null && arg2 == null ) return true;
			if ( anObj == null || arg2 == null ) continue;
			if ( anObj.toString().equals( arg2.toString() )  ) return true;
		}
		return false;
	}
	
	/*
	 * Check if a Double contains the filter option selected
	 */
	public boolean checkDoubleContains( Set<Object> arg1, Object arg2) {
		// A BigDecimal arg2 is turned into a double first; otherwise set elements and arg2 are
		// cast to Double, and the test is almostEqual rather than exact equality.
		if ( arg1 == null ) return false;
		Iterator<Object> i = arg1.iterator(); 
		while( i.hasNext() ) {
			Object anObj = i.next();
			if(anObj == null && arg2 == null ) return true;
			if ( anObj == null || arg2 == null ) continue;
			if( arg2 instanceof BigDecimal ){
				BigDecimal val = (BigDecimal)arg2;
				arg2 = val.doubleValue();
			}	
			if ( almostEqual((Double)anObj, (Double)arg2)  ) return true;
		}
		return false;
	}	
	// relative comparison of two doubles
	public static boolean almostEqual(double a, double b) {
		// Relative tolerance of 0.1 % of the larger magnitude: 100 and 100.05 match since 0.05 <
		// 0.10005, while 0 and 0.0001 do not, as the bound is then 0.0000001.
		double EPSILON = 0.001;
	    if (a == b)
	        return true;
	    return Math.abs(a - b) < EPSILON * Math.max(Math.abs(a), Math.abs(b));
	}

	/*
	 * Setters/getter to interact with the groovy Runner
	 */
	public void setGroovyRunner(GroovyRunnerFactory groovyRunner) {
		this.groovyRunner = groovyRunner;
	}
	public GroovyRunnerFactory getGroovyRunner() {
		return groovyRunner;
	}
	public void setGetter(Closure<Object> getter) {
		this.getter= getter;
	}
	public Closure<Object> getGetter() {
		return getter;
	}

	@Override
	public Class<?> getType() {
		// Loaded on first call by Class.forName from getTypeName and cached; an unknown class name
		// is rethrown unchecked.
		if (type == null) {
			try {
				type = Class.forName( getTypeName() );
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("exception looking up class " + getTypeName(), e);
			}
		}
		return type;
	}	

	public Object StdDevP_java(Iterator<Object> itr){
		return stdDev(itr, false);
	}
	
	public Object StdDevS_java(Iterator<Object> itr){
		return stdDev(itr, true);
	}

	// Standard deviation of the non-null numbers: population (divides by n) or sample (by n - 1).
	// Null when there are too few values.
	private Double stdDev(Iterator<Object> itr, boolean sample) {
		List<Double> values = new ArrayList<Double>();
		double sum = 0;
		while (itr.hasNext()) {
			Object val = itr.next();
			// Only Number values count; nulls and other types are skipped entirely.
			if (val instanceof Number) {
				values.add(((Number) val).doubleValue());
				sum += ((Number) val).doubleValue();
			}
		}
		int n = values.size();
		if (n == 0 || (sample && n < 2)) {
			return null;
		}
		// For 2, 4, 4, 4, 5, 5, 7, 9 the mean is 5 and the squared deviations sum to 32, giving 2
		// for the population and sqrt(32 / 7), about 2.14, for the sample.
		double mean = sum / n;
		double squares = 0;
		for (double v : values) {
			squares += (v - mean) * (v - mean);
		}
		return Math.sqrt(squares / (sample ? n - 1 : n));
	}
	
	// Applies the named aggregate function to the first size + 1 rows of col
	@SuppressWarnings("unused")
	protected Object calResult(DataColumn col, String func,int size ){
		// Indexes 0 through size inclusive are collected, size + 1 in all; for size 2 the set is
		// {0, 1, 2}.
		int[] itemSetArr = new int[size + 1];
		for (int i = 0; i <= size; i++) {
			itemSetArr[i] = i;
		}

		IntSetFactory fact = getIntSetFactory();
		IntSet set = new SmallIntSet(fact, itemSetArr);

		Object result = null;
		// func must match an AggregateCreator.Function constant name exactly, since valueOf throws
		// IllegalArgumentException otherwise; paired names such as Max and Highest share one
		// branch.
		switch (AggregateCreator.Function.valueOf(func)) {
			case Count:
			case CountAll:
				// Count and CountAll take the column's full size rather than iterating the item
				// set.
				result = col.size();
				break;
			case DistinctCount:
			case CountDistinct:
				result = DistinctCount(col.iterator(set));
				break;
			case Max:
			case Highest:
				result = Highest(col.iterator(set));
				break;
			case Min:
			case Lowest:
				result = Lowest(col.iterator(set));
				break;
			case Average: 
				result = average(col.iterator(set));
				break;
			case Sum:
				result = sum(col.iterator(set));
				break;
			case Median:
				result = Median_java(col.iterator(set));
				break;
			case Mode:
				result = Mode_java(col.iterator(set));
				break;
			case Range:
				result = Range_java(col.iterator(set));
				break;
			case StdDevP:
				result   =  (set==null)?0:StdDevP_java(col.iterator(set));
				break;	
			case StdDevS:
				result   =  (set==null)?0:StdDevS_java(col.iterator(set));
				break;
			default: throw new IllegalArgumentException("The function \"" + func + "\" is not supported");

		}

		return result;
	}

	public List<GroovyColumn> getSubColumns() {
		return subColumns;
	}


	protected void addSubColumn(GroovyColumn subColumn) {
		// Creates the list on first add, which is why getSubColumns returns null before any
		// sub-column exists.
		if(subColumns == null){
			subColumns = new ArrayList<GroovyColumn>();
		}
		subColumns.add(subColumn);
	}
}
