package com.brirenex.commons.intset;

import java.io.Serializable;

/**
 * IntSetFactory supports creation and manipulation of IntSets.
 */
public interface IntSetFactory extends IntSetOps, Serializable {
	/**
	 * returns the singleton empty set
	 */
	IntSet empty();
	
	/**
	 * returns the singleton all set (infinity)
	 */
	IntSet all();
	
	/**
	 * returns the an IntSet containing the passed ints
	 * @param ints the integers
	 */
	IntSet get(int... ints);
	
	/**
	 * returns and(set1, (set2,... , setN))
	 * @param sets the sets
	 */
	IntSet and(IntSet... sets);
	
	/**
	 * returns or(set1, (set2,... , setN))
	 * @param sets the sets
	 */
	IntSet or(IntSet... sets);
	
	/**
	 * @return fresh empty mutable set, using recommended implementation
	 */
	MutableIntSet emptyMutable();
	
	/**
	 * @return fresh empty mutable set using specified implementation
	 * @param mooClass the class of the mutable set implementation
	 */
	MutableIntSet emptyMutable(Class<? extends MutableIntSet> mooClass);
	
	/**
	 * Gives the shared empty set for an empty argument; otherwise it may return the argument
	 * itself made read-only, after which set() on it throws.
	 */
	IntSet toImmutable(MutableIntSet set);
	
	/**
	 * Gets the value for the passed property
	 * @param propName the property name
	 */
	String getProperty(String propName);
	
	/**
	 * returns property value interpreted as an integer
	 * @param propName the property name
	 */
	Integer getIntProperty(String propName);

	/**
	 * Similar to {@link #emptyMutable()}, except a hint as to what sort of sparsity
	 * we expect from this set.
	 * @param sparsity
	 */
	MutableIntSet emptyMutable(int sparsity);

	/**
	 * Creates an IntSet representing the first {@code size} natural
	 * numbers, starting with 0.
	 * This is conceptually equivalent to get(0, 1, 2, 3, ..., size - 1 );
	 * 
	 * @param size the number of naturals in the set
	 */
	IntSet all(int size);

	/**
	 * Properties are kept as strings; SMALL_SET_MIN_SPARSITY is read back as an int.
	 */
	void setProperty(String propertyName, String val);

	/**
	 * Stores the decimal form, so 50 becomes "50".
	 */
	void setProperty(String propertyName, int val);	
}
