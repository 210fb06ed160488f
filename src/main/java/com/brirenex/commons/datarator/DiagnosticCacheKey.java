/*
 * Cache key for a data snapshot whose identity comes only from the wrapped object. The hash is
 * derived once and the string form is captured at construction, and equals compares just those
 * two. Grade, strategy bean name and creation time ride along without affecting equality.
 */
package com.brirenex.commons.datarator;

import java.io.Serializable;

/**
 * Cache key for the data snapshot.
 */
public class DiagnosticCacheKey implements Serializable{
	private static final long serialVersionUID = 20150129133500L;
	private final int hashcode;
	private final String toStringRepresentation;
	private final long time = System.currentTimeMillis();
	// cache staging
	private int grade = 0;
	private String dataStrategyBeanName = null;
	
	public DiagnosticCacheKey(Object wrappedKey) {
		if ( wrappedKey == null ) {
			throw new IllegalArgumentException("wrappedKey is null");
		}
		// Plain int arithmetic that may overflow and wrap; e.g. a wrapped hash of 1 gives
		// 1*1777+1783 = 3560.
		hashcode = wrappedKey.hashCode() * 1777 + 1783;
		toStringRepresentation = wrappedKey.toString();
	}

	/**
	 * Two keys match only when both the derived hash and the captured string agree; grade, bean
	 * name and time are ignored.
	 */
	public boolean equals( Object obj) {
		if ( this == obj) { return true; } 
		if ( obj instanceof DiagnosticCacheKey ) {
			return (obj.hashCode() == this.hashCode()) && 
					(this.toString().equals(obj.toString())) ;
		}
		else return false;
	}

	public int hashCode() { return hashcode; }

	public String toString() { return toStringRepresentation; }

	public String getDataStrategyBeanName() {
		return dataStrategyBeanName;
	}

	public void setDataStrategyBeanName(String dataStrategyBeanName) {
		this.dataStrategyBeanName = dataStrategyBeanName;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}
	
	public long getTime(){
		return time;
	}
}
