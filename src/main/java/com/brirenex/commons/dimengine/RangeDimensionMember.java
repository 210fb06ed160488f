package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.CategorizationFormatter;
import com.brirenex.commons.dimengine.formatting.Formatter;

/******************************************************************************
 * Handles range labels and names.
 *
 */
public class RangeDimensionMember extends ColumnBasedDimensionMemberImpl {
	
	/** The start. */
	private Object start;
	
	/** The end. */
	private Object end;
	/**
	 * Stays -1 unless the index-taking constructor is used.
	 */
	private int index = -1;
	
	/**
	 * Constructor.
	 *
	 * @param dim the dim
	 */
	public RangeDimensionMember(ColumnBasedDimensionImpl dim) {
		this(dim, null, null);
	}
	
	/**
	 * Constructor.
	 *
	 * @param dim the dim
	 * @param start the start
	 * @param end the end
	 */
	public RangeDimensionMember(ColumnBasedDimensionImpl dim, Object start, Object end) {
		super(dim);
		this.start = start;
		this.end = end;
		setType(DimensionMemberType.RANGE);
	}

	public RangeDimensionMember(ColumnBasedDimensionImpl dim, Object start, Object end, int index) {
		super(dim);
		this.start = start;
		this.end = end;
		this.index = index;
		setType(DimensionMemberType.RANGE);
	}

	
	/* (non-Javadoc)
	 * @see com.brirenex.commons.dimengine.ColumnBasedDimensionMemberImpl#getLabel(com.brirenex.commons.dimengine.formatting.Formatter)
	 */
	@Override
	public String getLabel(Formatter formatter) {
		// Only the start value is labelled. The formatter must be a CategorizationFormatter or the
		// cast throws.
		return ((CategorizationFormatter) formatter).formatByCategorizer(start, getCategorizer());
	}

	/**
	 * Gets the string representation of the lower range.
	 */
	@Override
	public String getName() {
		// A null start gives an empty name, matching isNullMember().
		return start == null ? "" : start.toString();
	}
	
	public int getIndex() {
		return index;
	}	
	
	@Override
	public Object getValue() {
		return start;
	}

	/**
	 * Gets the start.
	 *
	 * @return the start
	 */
	public Object getStart() {
		return start;
	}

	/**
	 * Gets the end.
	 *
	 * @return the end
	 */
	public Object getEnd() {
		return end;
	}
	
	/**
	 * Is this a dimension member for nulls
	 * @return true if the start value is null
	 */
	public boolean isNullMember() {
		return start == null;
	}
}
