package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.CategorizationFormatter;
import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.commons.intset.IntSet;

/**
 * Dimension member holding a single value.
 *
 */
public class SingleValueDimensionMember extends ColumnBasedDimensionMemberImpl {

	/** The value. */
	Object value;
	
	/**
	 * Constructor.
	 *
	 * @param dim the dim
	 * @param intSet the int set
	 * @param value the value
	 */
	public SingleValueDimensionMember(ColumnBasedDimensionImpl dim, IntSet intSet, Object value) {
		super(dim);
		this.value = value;
		// The row set is fixed at construction from the given IntSet.
		setRowSet(intSet);
		setType(DimensionMemberType.SINGLE_VALUE);
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.dimengine.ColumnBasedDimensionMemberImpl#getLabel(com.brirenex.commons.dimengine.formatting.Formatter)
	 */
	@Override
	public String getLabel(Formatter formatter) {
		// The formatter must be a CategorizationFormatter or the cast throws.
		return ((CategorizationFormatter) formatter).formatByCategorizer(value, getCategorizer());
	}

	/**
	 * Gets the printable form of the value as the name.
	 */
	@Override
	public String getName() {
		// getPrintValue() never returns null, so toString() runs on a PrintValue even when the
		// value is null.
		return getPrintValue().toString();
	}
	
	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * Wraps the value for printing.
	 *
	 * @return the print value
	 */
	private Object getPrintValue() {
		
		return new PrintValue(value);
	}
}
