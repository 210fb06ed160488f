/*
 * Holds a configured map from field super-type names to lists of prototype categorizers, plus a
 * separate distinct-value prototype, and hands out clone() copies of them. Type lookups go through
 * TypeUtil.getSuperType. The details categorizer is read from the list stored under the literal
 * key "null".
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.dataset.expr.TypeUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.context.MessageSource;

public class CategorizerFactory {

	public static final String TYPE_STRING = "String";
	public static final String TYPE_NUMERIC = "Numeric";
	public static final String TYPE_DATE = "Date";
	public static final String TYPE_TIMESTAMP = "Timestamp";
	public static final String TYPE_TIME = "Time";
	public static final String TYPE_BOOLEAN = "Boolean";
	public static final String NULL_CATEGORIZER_NAME = "null";
	public static final String DETAILS_CATEGORIZER_NAME = "details";
	/**
	 * Values must be Lists of Categorizer; the map is raw, so a wrong element type only surfaces
	 * as a ClassCastException at lookup.
	 */
	private Map typeMap = new LinkedHashMap();
	private Categorizer distinctValueCategorizer;

	@Resource(name = "messageSource")
	public MessageSource messageSource;

	public MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Returns null for a super type with no entry; getDefaultCategorizer and getCategorizer
	 * dereference the result, so an unmapped type ends in a NullPointerException.
	 */
	public List getAvailableCategorizers(String type) {
		return (List) typeMap.get(TypeUtil.getSuperType(type));
	}

	/**
	 * Union of names across all type lists; a name that appears under several types is returned
	 * once.
	 */
	public Set<String> getAvailableCategorizerNames() {
		Set<String> result = new HashSet<String>();
		for (Object list : typeMap.values()) {
			for (Object cat : (List) list) {
				result.add(((Categorizer)cat).getName());
			}
		}
		return result;
	}

	/**
	 * Requires setDistinctValueCategorizer to have been called before use.
	 */
	public Categorizer createUniqueValueCategorizer() {
		return copyCat(distinctValueCategorizer);
	}
	
	/**
	 * The loop does not break, so the last categorizer flagged as default wins. Without one, the
	 * first is used, and an empty list throws IndexOutOfBoundsException.
	 */
	public Categorizer getDefaultCategorizer(String typeName) {
		Categorizer newCat = null;
		Iterator cati = getAvailableCategorizers(typeName).iterator();
		while (cati.hasNext()) {
			Categorizer cat = (Categorizer) cati.next();
			if (cat.isDefault()) {
				newCat = cat;
			}
		}
		if (newCat == null) {
			newCat = (Categorizer) getAvailableCategorizers(typeName).get(0);
		}
		return copyCat(newCat);
	}
	
	public Dimension getDefaultDimension(ColumnDataSetImpl dataSet, String fieldName) throws Exception{
		DataColumn col = dataSet.getColumn(fieldName);
		return getDefaultCategorizer(col.getType().getName())
				.createDimension(dataSet, fieldName);
	}
	
	/**
	 * Picks the first categorizer named "details" from the "null" list, or returns null if there
	 * is none.
	 */
	public Categorizer getDetailsCategorizer() {
		Categorizer newCat = null;
		Iterator cati = ((List) typeMap.get(NULL_CATEGORIZER_NAME)).iterator();
		while (cati.hasNext()) {
			Categorizer cat = (Categorizer) cati.next();
			if (cat.getName() != null && cat.getName().equals(DETAILS_CATEGORIZER_NAME)) {
				newCat = cat;
				break;
			}
		}
		if (newCat == null) {
			return null;
		}
		return copyCat(newCat);
	}

	public void setTypeMap(Map typeMap) {
		this.typeMap = typeMap;
	}

	public Map getTypeMap() {
		return typeMap;
	}

	/**
	 * A null catName means the type's default categorizer. A name not found in the type's list
	 * returns null.
	 */
	public Categorizer getCategorizer(String fieldType, String catName) {
		if (catName == null) {
			return getDefaultCategorizer(fieldType);
		}
		Iterator cati = getAvailableCategorizers(fieldType).iterator();
		while (cati.hasNext()) {
			Categorizer cat = (Categorizer) cati.next();
			if (cat.getName().equals(catName)) {
				return copyCat(cat);
			}
		}
		return null;
	}

	/**
	 * CloneNotSupportedException is rethrown unchecked, so callers see a RuntimeException.
	 */
	private Categorizer copyCat(Categorizer cat) {
		try {
			return (Categorizer) cat.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(
					"unexpected exception cloning category", e);
		}
	}

	/**
	 * Order matters: integer or decimal types map to Numeric first, then time, date, timestamp and
	 * boolean are checked in that order, and anything else is String.
	 */
	public static String getCategorizerType(String type) {
		if (TypeUtil.isIntegerType(type) || TypeUtil.isDecimalType(type)) {
			return TYPE_NUMERIC;
		} else {
			if (TypeUtil.isTimeType(type)) return TYPE_TIME;
			if (TypeUtil.isDateType(type)) return TYPE_DATE;
			if (TypeUtil.isTimestampType(type)) return TYPE_TIMESTAMP;
			if (TypeUtil.isBooleanType(type)) return TYPE_BOOLEAN;
			return TYPE_STRING;			
		} 
	}

	public Categorizer getDistinctValueCategorizer() {
		return distinctValueCategorizer;
	}

	public void setDistinctValueCategorizer(
			Categorizer uniqueValueCategorizer) {
		this.distinctValueCategorizer = uniqueValueCategorizer;
	}
}
