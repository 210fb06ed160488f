/*
 * Turns expressions of the form "Func(column)" into aggregate functions, each of which reads a
 * DataSetIterator to the end and returns a count, distinct count, maximum, minimum, sum or
 * average. Valid function names come from the AggregateCreator.Function enum and are collected
 * into static sets when the class loads. Sum and Average keep a running total in a Calculator that
 * is chosen by the value's class, either from the declared type or from the first non-null value.
 * Each calculator class fixes the result type and the rounding of division. The column factories
 * choose a Long or Double column adapter for storing computed aggregate values.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.RandomAccessDataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Factory class for getting aggregate functions. Supports Sum, Count,
 * DistinctCount, Average, Max and Min function. Does simple parsing of strings
 * like "Sum(column)", "Count(*)". Parsing of expression is not very robust
 * and will not allow spaces between function name and parenthesis.
 */
public class AggregateFactory {

	public static Logger log = LogManager.getLogger(AggregateFactory.class);
	
	public static boolean debug = false;

	/**
	 * validFunctions holds enum names exactly as declared, while functionsWithGroupLevelSupport
	 * holds lower-cased names, so callers of isFunctionWithGroupLevelSupport must pass lower case.
	 */
	private static Set<String> validFunctions = new HashSet<String>();
	private static Set<String> functionsWithGroupLevelSupport = new HashSet<String>();

	/**
	 * Shared by every Average built through getFunction; it stays 0 until setPrecision is called,
	 * and with 0 a BigDecimal average keeps the scale of its sum.
	 */
	static int precision;

	static {
		for (AggregateCreator.Function f : AggregateCreator.Function.values()) {
			validFunctions.add(f.toString());
			functionsWithGroupLevelSupport.add(f.toString().toLowerCase());
		}
		// Custom, None and AggregateFormula are dropped from the group-level set; weightedaverage
		// and percentof are added by name.
		functionsWithGroupLevelSupport.remove(AggregateCreator.Function.Custom.toString().toLowerCase());
		functionsWithGroupLevelSupport.remove(AggregateCreator.Function.None.toString().toLowerCase());
		functionsWithGroupLevelSupport.remove(AggregateCreator.Function.AggregateFormula.toString().toLowerCase());
		functionsWithGroupLevelSupport.add("weightedaverage");
		functionsWithGroupLevelSupport.add("percentof");
	}
	
	public static int getPrecision() {
		return precision;
	}

	public static void setPrecision(int precision) {
		AggregateFactory.precision = precision;
	}

	public static String getFunctionName(String expr){
		// An expression without '(' makes indexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		int lParam = expr.indexOf('(');
		String func = expr.substring(0, lParam).trim();

		return func;
	}

	public static RandomAccessDataSet.AggregateFunction getFunction(String expr, String type) {
		if (!isAggregate(expr)) {
			throw new IllegalArgumentException("Only aggregate functions the form \"func(col)\" are supported");
		}
		int lParam = expr.indexOf('(');
		int rParam = expr.indexOf(')');

		// Trimming here accepts leading and trailing spaces that isAggregate already allowed on
		// its trimmed copy.
		String func = expr.substring(0, lParam).trim();
		String column = expr.substring(lParam+1,rParam).trim();
		
		RandomAccessDataSet.AggregateFunction agg;
		
		// Matches the exact enum constant name. Count and CountAll both build Count, and
		// DistinctCount and CountDistinct both build DistinctCount. Other valid names such as
		// Custom reach the default branch and throw.
		switch (AggregateCreator.Function.valueOf(func)) {
			case Count:	case CountAll: 		agg = new Count(column); break;
			case DistinctCount: case CountDistinct:	agg = new DistinctCount(column); break;
			case Highest:			agg = new Max(column); break;
			case Lowest:				agg = new Min(column); break;
			case Average:				agg = new Average(column, getPrecision()); break;
			case Sum:					agg = new Sum(column);  break;
			default: throw new IllegalArgumentException("The function \"" + func + "\" is not supported");
		}
		// A null type leaves calc unset, so Sum and Average pick a calculator from the first
		// non-null value they read.
		agg.setType(type);
	
		return agg;
	}

	/** returns true if expr is a valid aggregate expression. */
	public static boolean isAggregate(String expr) 
	{
		expr = expr.trim();
		int lParen = expr.indexOf('(');
		int rParen = expr.indexOf(')');
		// Rejects a missing '(' or a ')' that comes before it, so the substrings below cannot
		// fail.
		if (lParen < 0 || rParen <= lParen) {
			return false;
		}

		String func = expr.substring(0, lParen);
		String column = expr.substring(lParen+1,rParen).trim();
		
		// Example: "Sum(amount)" passes with func "Sum" and column "amount". The function name is
		// not trimmed, so "Sum (amount)" fails. Nothing may follow the first ')', so nested calls
		// fail too. The column must be "*" or non-empty and free of spaces, quotes and operator or
		// punctuation characters.
		return lParen > -1
		     && rParen > lParen
		     && rParen == expr.length()-1
		     && validFunctions.contains(func)
		     && (column.equals("*") || column.matches("[^ |().,'\"=!+-/*>:<]+"));
	}
	/**
	 * Case-sensitive check against the enum names.
	 */
	public static boolean supportsFunction(String func) {
		return validFunctions.contains(func);
	}
	public static boolean isFunctionWithGroupLevelSupport(String func) {
		return functionsWithGroupLevelSupport.contains(func);
	}

	/** base class for AggregateFunction implementations that have some
	 * common attributes. Keeps track of the column on which the function
	 * operates and the calculator for the type.
	 */
	public static abstract class BaseAggregate implements RandomAccessDataSet.AggregateFunction {
		String column;
		String type;
		protected Calculator calc;
		public BaseAggregate(String column) {
			this.column = column;
		}
		public abstract Object getValue(DataSetIterator iter);

		public String getColumn() {
			return column;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			if (type != null) {
				try { 
					// The type must be a fully qualified class name. A class that
					// getCalculator(Class) does not map leaves calc null, so it is chosen later
					// from data. A class that cannot be found throws IllegalArgumentException, and
					// the cause is not attached.
					calc = getCalculator(Class.forName(type));
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException("exception getting class " + type);
				}
			}
		}
	}

	/** function that returns number of non-null elements in a column,
	 * or the number of all rows for "*".*/
	public static class Count extends BaseAggregate {

		public Count(String column) { super(column); }

		public Object getValue(DataSetIterator iter) {
			// With "*", every row is counted whatever its values; otherwise rows with a null value
			// are skipped. Example: column values [5, null, 7] give 2 for "amount" and 3 for "*".
			boolean star = column.equals("*");

			int colIndex = -1;
			if (!star) {
				colIndex = iter.getColumnIndex(column);
			}
			int count = 0;
			try {
				while (iter.next()) {
					if (star || iter.getObject(colIndex) != null) {
						count++;
					}
				}
			} catch (DataSetException e) {
				throw new IllegalArgumentException("exception in aggregate", e);
			}
			return new Integer(count);
		}
	}
	
	public static class DistinctCount extends BaseAggregate {
		public DistinctCount (String column) { super(column); }
		public Object getValue(DataSetIterator iter) {
			int colIndex = iter.getColumnIndex(column);
			// Distinctness follows equals and hashCode, so Integer 1 and Long 1 count as two
			// values; nulls are not counted.
			Set set = new HashSet();
			try {
				while (iter.next()) {
					if (iter.getObject(colIndex) != null) {
						set.add(iter.getObject(colIndex));
					}
				}
			} catch (DataSetException e) {
				throw new IllegalArgumentException("exception in aggregate", e);
			}
			return new Integer(set.size());
		}
	}

	public static class Max extends BaseAggregate {
		public Max (String column) { super(column); }
		public Object getValue(DataSetIterator iter) {
			int colIndex = iter.getColumnIndex(column);
			Object max = null;
			try {
				while (iter.next()) { 
					Object curr = iter.getObject(colIndex);

					// Null and non-Comparable values are skipped; if no value qualifies, the
					// result is null.
					if (curr instanceof Comparable) {
						Comparable 	currComp = (Comparable)curr;
						if (max == null || currComp.compareTo(max) > 0) {
							max = curr;
						}
					}
				}
			} catch (DataSetException e) {
				throw new IllegalArgumentException("exception in aggregate", e);
			}
			return max;
		}
	}

	public static class Min extends BaseAggregate {
		public Min (String column) { super(column); }
		public Object getValue(DataSetIterator iter) {
			int colIndex = iter.getColumnIndex(column);
			Object min = null;
			try {
				while (iter.next()) {
					Object curr = iter.getObject(colIndex);
					// Same scan as Max but keeps the smallest value; the result is null when no
					// value is Comparable.
					if (curr instanceof Comparable) {
						Comparable currComp = (Comparable)curr;
						if (min == null || currComp.compareTo(min) < 0) {
							min = curr;
						}
					}
				}
			} catch (DataSetException e) {
				throw new IllegalArgumentException("exception in aggregate", e);
			}
			return min;
		}
	}
	
	public static class Sum extends BaseAggregate {
		public Sum (String column) { super(column); }
		public Object getValue(DataSetIterator iter) {
			int colIndex = iter.getColumnIndex(column);
			boolean isEmpty = true;
			try {
				while (iter.next()) {
					Object val = iter.getObject(colIndex);
					if (val != null) {
						if (isEmpty) { isEmpty = false; }
						// calc lives in a field, so a total built by an earlier getValue call on
						// the same instance carries into the next call.
						if (calc == null) { 
							calc = getCalculator(val);
						}
						calc.add(val);
					}
				}
			} catch (DataSetException e) {
				throw new IllegalArgumentException("exception in aggregate", e);
			}
			// Returns null, not zero, when the iterator is empty or every value is null.
			if (isEmpty) { return null; }
			return calc != null ? calc.getResult() : null;
		}
	}

	public static class Average extends BaseAggregate {
		/**
		 * The one-argument constructor defaults to 6 decimal places; getFunction passes the shared
		 * factory precision instead.
		 */
		int precision = 6;
		public Average (String column) { 
			super(column); 
		}
		public Average(String column, int precision) {
			super(column);
			this.precision = precision;
		}

		public Object getValue(DataSetIterator iter) {
			int colIndex = iter.getColumnIndex(column);
			int count = 0;
			boolean isEmpty = true;
			try {
				while (iter.next()) { 
					Object val = iter.getObject(colIndex);
					if (val != null) {
						if (isEmpty) { isEmpty = false; }
						if (calc == null) {
							calc = getCalculator(val);
						}
						calc.add(val);

						count++;
					}
				}
			} catch (DataSetException e) {
				throw new IllegalArgumentException("exception in aggregate", e);
			}
			/*-- we got no non-null results --*/
			if (isEmpty) { return null; }
			if (calc==null) { return null; }
			
			// Only non-null values are counted. Example: Double values 1.0 and 2.0 give sum 3.0 at
			// scale 1, and dividing by 2 at scale max(6, 1) gives 1.500000. Long values 1 and 2
			// with precision 0 give 1, because BigIntegerCalculator rounds down. Integer values 1
			// and 2 give 1.5 as a double.
			calc.divide(new BigDecimal(count), precision);
			return calc.getResult();
		}
	}

	/*-- Numeric calculators -------------------------*/
	public static Calculator getCalculator(Object value) { 
		// Unlike the Class overload, an unmapped class such as String throws
		// UnsupportedOperationException here.
		Calculator calc = getCalculator(value.getClass());
		if (calc == null) {
			throw new UnsupportedOperationException("calculator not found for " + value.getClass().getName());
		}
		return calc;
	}
	/*-- class based version, returns null for unsupported classes --*/
	public static Calculator getCalculator(Class valueClass) {
		// Matches exact classes only: Byte, Short and Integer sum in a long; Long and BigInteger
		// in a BigInteger; Float in a double; Double and BigDecimal in a BigDecimal. Any other
		// class, including subclasses, gets null.
		if (valueClass.equals(Byte.class) ||
		    valueClass.equals(Short.class) ||
		    valueClass.equals(Integer.class)) {
			return new LongCalculator();
		}
		else
		if (valueClass.equals(Long.class) || valueClass.equals(BigInteger.class)) {
			return new BigIntegerCalculator();
		}
		else
		if (valueClass.equals(Float.class)) {
			return new DoubleCalculator();
		}
		else
		if (valueClass.equals(Double.class) || valueClass.equals(BigDecimal.class)) {
			return new BigDecimalCalculator();
		} else {
			return null;
		}
	}
	
	static class LongCalculator implements Calculator {
		private long sum = 0L;
		private boolean didDivide = false;
		private double quotient;

		public void add(Object val) {
			if (didDivide) {
				throw new IllegalArgumentException("add after divide");
			}
			sum += ((Number)val).longValue();
		}
		public void subtract(Object val) {
			sum -= ((Number)val).longValue();
		}

		public Object getResult() {
			// The result is a double even before any division: Integer values 2 and 3 sum to 5.0.
			return  didDivide ? quotient : (double)sum;
		}
		public void divide(Object val) {
			long longVal = ((Number)val).longValue();
			didDivide = true;
			// Dividing by zero yields 0 rather than infinity or an exception.
			if (longVal == 0L ) { quotient = 0; }
			else
			{ quotient = (double)sum / (double)longVal; }
		}
		public void divide(Object val, int precision) {
			divide(val);
		}
	}
	
	static class DoubleCalculator implements Calculator {
		private double sum = 0;
		public void add(Object val) {
			sum +=  ((Number)val).doubleValue();
		}
		public void subtract(Object val) {
			sum -= ((Number)val).doubleValue();
		}
		public Object getResult() {
			return new Double(sum);
		}
		public void divide(Object val) {
			double dubVal = ((Number)val).doubleValue();
			// Dividing by zero sets the result to 0; the precision argument is ignored by this
			// calculator.
			sum = (dubVal == 0.0 ? 0 : sum / dubVal);
		}
		public void divide(Object val, int precision) {
			divide(val);
		}
	}
	
	static class BigDecimalCalculator implements Calculator {
		private BigDecimal sum = new BigDecimal(0);

		public void add(Object val) {
			val = convert(val);
			sum = sum.add((BigDecimal)val);
		}
		public void subtract(Object val) {
			val = convert(val);
			sum = sum.subtract((BigDecimal)val);
		}
		public Object getResult() {
			return sum;
		}
		/*-- divides the running sum by val, rounding half-even to a scale of
		 * at least precision (or the current scale of the sum if larger). */
		public void divide(Object val, int precision) {
			BigDecimal bigVal = (BigDecimal)val;
			// The result scale is never below the sum's own scale: a sum of 3.125 divided with
			// precision 2 still keeps 3 decimal places.
			int effPrecision = Math.max(precision, sum.scale());

			if (bigVal.compareTo(BigDecimal.ZERO) == 0) {
				sum = BigDecimal.ZERO;
			} else {

				sum = sum.divide(bigVal, effPrecision, RoundingMode.HALF_EVEN);
			}
		}
		public void divide(Object val) {
			BigDecimal bigVal = convert(val);
			if (bigVal.compareTo(BigDecimal.ZERO) == 0) {
				sum = BigDecimal.ZERO;
			} else {
				// The precision-free divide truncates to 10 decimal places and then strips
				// trailing zeros, so 10 divided by 4 gives 2.5.
				sum = sum.divide(bigVal, 10, RoundingMode.DOWN).stripTrailingZeros();
			}
		}

		private BigDecimal convert(Object val) {
			if (val instanceof BigDecimal) {
				return (BigDecimal)val;
			} else {
				// BigDecimal.valueOf uses the double's shortest decimal string, so Double 0.1
				// becomes exactly 0.1 rather than the binary expansion.
				return BigDecimal.valueOf(((Number)val).doubleValue());
			}
		}
	}
	
	static class BigIntegerCalculator implements Calculator {
		private BigInteger sum = BigInteger.valueOf(0L);
		private BigDecimal quotient = new BigDecimal(0);
		private boolean didDivide = false;

		public void add(Object val) {
			if (didDivide) {
				throw new IllegalArgumentException("add after divide");
			}
			BigInteger bigVal = convert(val);
			sum = sum.add(bigVal);
		}
		public void subtract(Object val) {
			if (didDivide) {
				throw new IllegalArgumentException("subtract after divide");
			}
			BigInteger bigVal = convert(val);
			sum = sum.subtract(bigVal);
		}
		public Object getResult() {
			return  didDivide ? quotient : sum;
		}
		public void divide(Object val) {
			didDivide = true;
			// A zero sum gives a zero quotient without dividing, so a zero divisor only throws
			// ArithmeticException when the sum is non-zero.
			if (sum.equals(BigInteger.ZERO)) { 
				quotient = BigDecimal.ZERO; 
			} else {
				BigDecimal bigVal = new BigDecimal(convert(val));
				quotient = new BigDecimal(sum).divide(bigVal, 10, RoundingMode.DOWN).stripTrailingZeros();
			}
		}
		public void divide(Object val, int precision) {
			didDivide = true;
			if (sum.equals(BigInteger.ZERO)) { 
				quotient = BigDecimal.ZERO; 
			} else {
				BigDecimal bigVal = new BigDecimal(convert(val));
				// Truncates toward zero at the requested scale and strips trailing zeros: 7
				// divided by 2 at precision 0 gives 3.
				quotient = new BigDecimal(sum).divide(bigVal, precision, RoundingMode.DOWN).stripTrailingZeros();
			}
		}

		private BigInteger convert(Object val) {
			if (val instanceof BigInteger) {
				return (BigInteger)val;
			} else {
				// Non-BigInteger numbers are narrowed through longValue, so fractional parts are
				// dropped.
				return BigInteger.valueOf(((Number)val).longValue());
			}
		}
	}

	/* -- Factory methods for getting appropriate column type to build 
	* from adding aggregate values --*/
	public static AggregateColumnFactory getAggregateColumnFactory(Class valueClass) {
		// Integral wrapper types get Long columns; Float, Double, BigDecimal and every other class
		// get Double columns.
		if (valueClass.equals(Byte.class) ||
		   valueClass.equals(Short.class) ||
		   valueClass.equals(Integer.class) ||
		   valueClass.equals(Long.class)
		   ) {
			// Integral wrapper types get a Long column; Float, Double, BigDecimal and every other
			// class get a Double column.
			return new AggregateLongColumnFactory();
		}
		else
		{
			return new AggregateDoubleColumnFactory();
		}
	}
	
	public static class AggregateColumnFactory {
		protected DataColumn dataCol;
		protected int index = -1;
		
		public void add(Object obj) throws DataSetException {
			// index starts at -1, so the first add writes position 0, and getSize reports the last
			// index written: after three adds it returns 2.
			dataCol.set(++index, obj);
		}
		public DataColumn getCol() { 
			return dataCol;
		}
		public int getSize() { return index; }
	}
	public static class AggregateLongColumnFactory extends AggregateColumnFactory {
		public AggregateLongColumnFactory() {
			dataCol = new DataColumnFactory.LongAdapter();
		}
	}

	public static class AggregateBigIntegerColumnFactory extends AggregateColumnFactory {
		public AggregateBigIntegerColumnFactory() {
			dataCol = new DataColumnFactory.BigIntegerAdapter();
		}
	}
	
	public static class AggregateDoubleColumnFactory extends AggregateColumnFactory {
		public AggregateDoubleColumnFactory() {
			dataCol = new DataColumnFactory.DoubleAdapter();
		}
	}

	/*-- Calculator interface used by routines that calculate sum, avg, etc --*/
	public interface Calculator {
		/**
		 * In the long and BigInteger calculators a divide switches the result to the quotient, and
		 * any later add throws IllegalArgumentException.
		 */
		void add(Object val);
		void subtract(Object val);
		void divide(Object val);
		void divide(Object val, int precision);

		Object getResult();
	}
	
}
