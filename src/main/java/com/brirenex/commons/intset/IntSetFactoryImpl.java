/*
 * Creates sets and combines them. Each binary operation first settles an empty or all second
 * operand, then returns null when both operands share a class so the calling set combines them
 * itself. Otherwise it hands off to getSetOps, which here returns the element-by-element
 * FallbackSetOps. New and frozen sets get SmallIntSet or PiggyIntSet by sparsity, with the switch
 * point read from the properties map under SMALL_SET_MIN_SPARSITY. toImmutable either freezes a
 * set in place or first copies it into the better-suited class.
 */
package com.brirenex.commons.intset;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IntSetFactoryImpl implements IntSetFactory, Serializable {
	public static final String SMALL_SET_MIN_SPARSITY = "smallSetMinSparsity";
	
	private IntSet empty = new EmptyIntSet();
	private IntSet all = new AllIntSet();

	private Map<SetImplPair, IntSetOps> opsMap = new HashMap<SetImplPair, IntSetOps>();
	private IntSetOps fallbackOps = new FallbackSetOps();
	private Class<? extends MutableIntSet> defaultMutableClass = PiggyIntSet.class;

	private Map<String, String> properties = new HashMap<String, String>();
	
	
	private class SetImplPair {
		private Class<? extends IntSet> impl1;
		private Class<? extends IntSet> impl2;

		@SuppressWarnings( "unused" )
		private SetImplPair( Class<? extends IntSet> impl1, Class<? extends IntSet> impl2 ) {
			this.impl1 = impl1;
			this.impl2 = impl2;
		}
		
		private SetImplPair(IntSet set1, IntSet set2) {
			this(set1.getClass(), set2.getClass());
		}
		
		@Override
		public boolean equals(Object o) {
			return hashCode() == o.hashCode();
		}

		@Override
		public int hashCode() {
			return impl1.hashCode() + 17 * impl2.hashCode();
		}
	}
	
	/**
	 * Generic operations that use only iteration, get and set, so they work across any pair of set
	 * classes. Where order allows, each one walks the smaller operand.
	 */
	private class FallbackSetOps implements IntSetOps, Serializable {
		
		@Override
		public IntSet and(IntSet set1, IntSet set2) {
			boolean set1bigger = set1.cardinality() >= set2.cardinality();
			IntSet smaller = set1bigger ? set2 : set1;
			IntSet bigger = set1bigger ? set1 : set2;
			
			// The result is a subset of smaller, so its implementation is chosen from smaller's
			// sparsity.
			MutableIntSet result = emptyMutableForCopy(smaller);
			
			Iterator<Integer> i = smaller.iterator();
			while (i.hasNext()) {
				Integer value = i.next();
				if (bigger.get(value)) {
					result.set(value);
				}
			}
			
			return result.toImmutable();
		}

		@Override
		public IntSet or(IntSet set1, IntSet set2) {
			boolean set1bigger = set1.cardinality() >= set2.cardinality();
			IntSet smaller = set1bigger ? set2 : set1;
			IntSet bigger = set1bigger ? set1 : set2;
			
			// Starting from a copy of the bigger set means only the smaller one has to be
			// iterated.
			MutableIntSet result = mutableCopy(bigger);
			
			Iterator<Integer> i = smaller.iterator();
			while (i.hasNext()) {
				result.set(i.next().intValue());
			}
			
			return result.toImmutable();
		}
		
		@Override
		public IntSet andNot(IntSet set1, IntSet set2) {
			MutableIntSet result = emptyMutableForCopy(set1);
			
			Iterator<Integer> i = set1.iterator();
			while (i.hasNext()) {
				Integer value = i.next();
				if (! set2.get(value)) {
					result.set((value));
				}
			}
			
			return result.toImmutable();
		}
		
		@Override
		public void copy(IntSet set1, MutableIntSet set2) {
			Iterator<Integer> i = set1.iterator();
			while (i.hasNext()) {
				Integer value = i.next();
				set2.set(value);
			}
		}

		@Override
		public boolean intersects(IntSet set1, IntSet set2) {
			boolean set1bigger = set1.cardinality() >= set2.cardinality();
			IntSet smaller = set1bigger ? set2 : set1;
			IntSet bigger = set1bigger ? set1 : set2;
			
			// Returns at the first shared member, so no result set is built.
			Iterator<Integer> i = smaller.iterator();
			while (i.hasNext()) {
				Integer value = i.next(); 
				if (bigger.get(value)) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	@Override
	public IntSet empty() {
		return empty;
	}
	
	@Override
	public IntSet all() {
		return all;
	}
	
	@Override
	public IntSet all(int size) {
		// Sparsity 1 selects PiggyIntSet unless the threshold property is set below 1. A size of 0
		// or less leaves the set empty, and toImmutable then returns the shared empty set.
		MutableIntSet set = emptyMutable(1);
		for (int j = 0; j < size; j++) {
			set.set(j);
		}
		return set.toImmutable();
	}

	@Override
	public IntSet and(IntSet set1, IntSet set2) {
		// When called from AbstractIntSet.and, set1 is the receiver. EmptyIntSet and AllIntSet
		// override and() themselves, so only set2 needs the empty and all checks here.
		if (set2.isEmpty()) {
			return set2;
		}
		if (set2.isAll()) {
			return set1;
		}
		// A null result tells the caller, such as PiggyIntSet.and, to combine the two same-class
		// sets itself.
		if (set1.getClass().equals(set2.getClass())) {
			return null;
		}
		return getSetOps(set1, set2).and(set1, set2);
	}
	
	@Override
	public boolean intersects(IntSet set1, IntSet set2) {
		if (set2.isEmpty()) {
			return false;
		}
		if (set2.isAll()) {
			return true;
		}
		return getSetOps(set1, set2).intersects(set1, set2);
	}
	
	@Override
	public IntSet andNot(IntSet set1, IntSet set2) {
		if (set2.isEmpty()) {
			return set1;
		}
		if (set2.isAll()) {
			return empty();
		}
		// same-class sets are combined by the set implementation itself
		if (set1.getClass().equals(set2.getClass())) {
			return null;
		}
		
		return getSetOps(set1, set2).andNot(set1, set2);
	}

	@Override
	public IntSet or(IntSet set1, IntSet set2) {
		if (set2.isEmpty()) {
			return set1;
		}
		if (set2.isAll()) {
			return set2;
		}
		// same-class sets are combined by the set implementation itself
		if (set1.getClass().equals(set2.getClass())) {
			return null;
		}
		
		return getSetOps(set1, set2).or(set1, set2);
	}

	@Override
	public void copy(IntSet src, MutableIntSet dest) {
		// dest must start empty because the ops only add members. An all source is refused, and an
		// empty one needs no work.
		if (!dest.isEmpty()) {
			throw new RuntimeException("passed non-empty set to copy()");
		}
		if ( src.isAll() ) {
			throw new RuntimeException("copy() not supported from all()");
		}
		if ( src.isEmpty() ) {
			return;
		}

		getSetOps(src, dest).copy(src, dest);		
	}

	protected IntSetOps getSetOps( IntSet set1, IntSet set2 ) {
		return fallbackOps;
	}
	
	@Override
	public IntSet get(int... ints) {
		// Always starts as a SmallIntSet regardless of sparsity, though toImmutable may still move
		// the result to PiggyIntSet.
		MutableIntSet lilSet = emptyMutable(SmallIntSet.class);
		for (int i : ints) {
			lilSet.set(i);
		}
		
		return lilSet.toImmutable();
	}

	@Override
	public IntSet and(IntSet... sets) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	@Override
	public IntSet or(IntSet... sets) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	@Override
	public MutableIntSet emptyMutable() {
		return emptyMutable(defaultMutableClass);
	}
	
	@Override
	public MutableIntSet emptyMutable(int estimatedSparsity) {
		Class<? extends MutableIntSet> cls = getImplForSparsity(estimatedSparsity);
		return emptyMutable(cls);
	}
	
	Class<? extends MutableIntSet> getImplForSparsity(int estimatedSparsity) {
		Class<? extends MutableIntSet> cls;
		// The threshold defaults to 50: sparsity above it picks SmallIntSet, otherwise
		// PiggyIntSet. For example, {0, 1000, 2000} has sparsity 666 and gets SmallIntSet, while 0
		// through 99 has sparsity 0 and gets PiggyIntSet.
		Integer small2piggy = getIntProperty(SMALL_SET_MIN_SPARSITY);
		
		if (small2piggy == null) {
			small2piggy = 50;
		}

		cls = estimatedSparsity > small2piggy ? SmallIntSet.class : PiggyIntSet.class;
		
		return cls;
	}

	/**
	 * Creates an empty mutable set suited to the sparsity of the passed set.
	 */
	public MutableIntSet emptyMutableForCopy(IntSet set) {
	return emptyMutable(set.getSparsity());
	}

	@SuppressWarnings("unchecked")
	@Override
	public MutableIntSet emptyMutable(Class<? extends MutableIntSet> mooClass) {
		try {
			// The class needs a public constructor taking an IntSetFactory. Any reflection failure
			// is rethrown as a RuntimeException naming the class.
			Constructor<? extends MutableIntSet> ctor = mooClass.getConstructor(IntSetFactory.class);
			return ctor.newInstance(this);
		} catch (Exception e) {
			throw new RuntimeException("exception creating instance of mutable class " + mooClass.getName(), e);
		}
	}
	
	public MutableIntSet mutableCopy(IntSet source) {
		Class<? extends MutableIntSet> copyClass = getImplForSparsity(source.getSparsity());
		// When the source already has the class suited to it, its own clone-based mutableCopy is
		// used. The cast holds because the class came from getImplForSparsity.
		if ( copyClass.equals(source.getClass()) ) {
			return ((MutableIntSet) source).mutableCopy();
		}
		
		MutableIntSet copy = emptyMutableForCopy(source);
		copy(source, copy);
		
		return copy;
	}
	
	@Override
	public IntSet toImmutable(MutableIntSet set) {
		// An empty input is replaced by the shared empty set rather than frozen.
		if (set.isEmpty()) {
			return empty();
		}
		if (set.isAll()) {
			throw new RuntimeException("all mutable set not expected");
		}
		
		Class<? extends MutableIntSet> optimalClass = getImplForSparsity(set.getSparsity());
		// Freezing in place marks the passed set read-only, so the caller's MutableIntSet
		// reference can no longer be changed. Otherwise a copy in the better class is frozen, and
		// the passed set stays writable.
		if ( set.getClass().equals(optimalClass)) {
			return set.makeSelfImmutable();
		}
		
		return mutableCopy(set).makeSelfImmutable();
	}

	public Class<? extends MutableIntSet> getDefaultMutableClass() {
		return defaultMutableClass;
	}
	public void setDefaultMutableClass(Class<? extends MutableIntSet> defaultMutableClass) {
		this.defaultMutableClass = defaultMutableClass;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
	
	@Override
	public String getProperty(String name) {
		return properties.get(name);
	}
	public Integer getIntProperty(String name) {
		String prop = getProperty(name);
		// A non-numeric value makes Integer.valueOf throw NumberFormatException.
		return prop == null ? null : Integer.valueOf(prop);
	}
	@Override
	public void setProperty(String name, String value) {
		properties.put(name, value);
	}
	@Override
	public void setProperty(String name, int value) {
		setProperty(name, String.valueOf(value));
	}
}
