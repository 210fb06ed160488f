package com.brirenex.commons.semantic.dsimpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class Dialect implements Cloneable {
	private static int QUOTED_SINGLE_ELEMENT_ADDITIONAL_BUFFER_SIZE = 2; // total=2
	/**
	 * Extra capacity for two quote strings plus one; with the single size at 2 this gives 5.
	 */
	private static final int QUOTED_DOUBLE_ELEMENT_ADDITIONAL_BUFFER_SIZE = (2 * QUOTED_SINGLE_ELEMENT_ADDITIONAL_BUFFER_SIZE)
			+ 1;
	private String quoteIdentifierString;
	private String productName;
	private String productVersion;
	private String driverName;
	private String driverURL;
	private int maxColumnNameLength;
	private DefaultCaseForDatabaseId dbDefaultIdCase;

	enum DefaultCaseForDatabaseId {
		LOWER, UPPER, NONE
	}

	/**
	 * The JVM default zone applies unless the (Connection, TimeZone) constructor is used.
	 */
	private TimeZone dbTimeZone = TimeZone.getDefault();
	private boolean useDefaultCaseForIds;
	private boolean ignoreTimeInTimestampFilter = false;

	public Dialect(DatabaseMetaData databaseMetaData) {
		setUpFromDatabaseMetaData(databaseMetaData);
	}

	private void setUpFromDatabaseMetaData(DatabaseMetaData databaseMetaData) {
		try {
			this.productName = databaseMetaData.getDatabaseProductName();
		} catch (SQLException e1) {
			throw new IllegalArgumentException("database product", e1);
		}
		try {
			this.productVersion = databaseMetaData.getDatabaseProductVersion();
		} catch (SQLException e3) {
			throw new IllegalArgumentException("database product version", e3);
		}
		try {
			quoteIdentifierString = databaseMetaData.getIdentifierQuoteString();
		} catch (SQLException e2) {
			throw new IllegalArgumentException(
					"database identifier quote", e2);
		}
		// A blank quote string is treated as no quoting, so quoteIdentifier emits identifiers
		// unchanged.
		if (quoteIdentifierString == null
				|| quoteIdentifierString.trim().length() == 0) {
			quoteIdentifierString = null;
		}

		try {
			this.driverName = databaseMetaData.getDriverName();
			this.driverURL = databaseMetaData.getURL();
			// Upper is checked before lower; a database reporting neither gets NONE, and
			// identifiers keep their case.
			if (databaseMetaData.storesUpperCaseIdentifiers()) {
				this.dbDefaultIdCase = DefaultCaseForDatabaseId.UPPER;
			} else if (databaseMetaData.storesLowerCaseIdentifiers()) {
				this.dbDefaultIdCase = DefaultCaseForDatabaseId.LOWER;
			} else {
				this.dbDefaultIdCase = DefaultCaseForDatabaseId.NONE;
			}
		} catch (SQLException e4) {
			throw new IllegalArgumentException(
					"database url or driver name", e4);
		}

		try {
			this.maxColumnNameLength = databaseMetaData
					.getMaxColumnNameLength();
			// JDBC reports 0 when there is no limit or it is unknown; 10000 is used instead, so
			// the getter always returns a positive bound.
			if (maxColumnNameLength == 0) {
				maxColumnNameLength = 10000;
			}
		} catch (SQLException e2) {
			throw new IllegalArgumentException(
					"database maxColumnNameLength", e2);
		}
	}

	public Dialect(Connection conn) throws SQLException {
		setUpFromDatabaseMetaData(conn.getMetaData());
	}

	public Dialect(Connection conn, TimeZone timeZone) throws SQLException {
		setUpFromDatabaseMetaData(conn.getMetaData());
		this.dbTimeZone = timeZone;
	}

	public void useDefaultCaseForIds() {
		this.useDefaultCaseForIds = true;
	}

	public String quoteIdentifier(String val) {
		StringBuilder buf = new StringBuilder(val.length()
				+ QUOTED_DOUBLE_ELEMENT_ADDITIONAL_BUFFER_SIZE);
		// Case folding happens only after useDefaultCaseForIds() is called. It is done before
		// quoting so the quoted name matches the case the database stores.
		if (useDefaultCaseForIds) {
			switch (dbDefaultIdCase) {
			case UPPER:
				val = val.toUpperCase();
				break;
			case LOWER:
				val = val.toLowerCase();
				break;
			default:
				break;
			}

		}
		String q = getQuoteIdentifierString();
		if (q == null) {
			buf.append(val);
		} else if (val.startsWith(q) && val.endsWith(q)) {
			buf.append(val);
		} else {
			// Embedded quote strings are doubled: with q = " the value a"b becomes "a""b".
			String val2 = replace(val, q, q + q);
			buf.append(q).append(val2).append(q);
		}
		return buf.toString();
	}

	public String getQuoteIdentifierString() {
		return quoteIdentifierString;
	}

	/**
	 * Quotes a value in a manner suitable for including in an SQL statement.
	 * The value is rendered by its datatype, using the database time zone and
	 * the timestamp filter setting. Null values are rendered <code>null</code>.
	 */
	public String quote(Object value, Datatype datatype) {
		// Null becomes the bare SQL keyword null, not a quoted string.
		if (value == null) {
			return "null";
		}

		// The zone and flag are passed as varargs positions 0 and 1, which quoteTimestampLiteral
		// reads; the other types ignore them.
		return datatype.quoteValue(value, this.getDbTimeZone(),
				this.isIgnoreTimeInTimestampFilter());
	}

	public static String replace(String s, String find, String replace) {
		StringBuilder sbuilder = new StringBuilder(s.length());
		sbuilder.append(s);
		replace(sbuilder, 0, find, replace);
		return sbuilder.toString();
	}

	/**
	 * Replaces all occurrences of a string in a buffer with
	 * another.
	 * 
	 * @param buf
	 *            String buffer to transform
	 * @param find
	 *            String to find
	 * @param replace
	 *            Replacement string
	 * @pre find != null
	 * @pre replace != null
	 */
	public static StringBuilder replace(StringBuilder buf, int start,
			String find, String replace) {
		// Search and replace from the end towards the start.
		int findLength = find.length();
		// An empty find inserts replace at every position, ignoring start: "ab" with "-" gives
		// "-a-b-".
		if (findLength == 0) {
			// Special case for find == "", replace between every character,
			// and at the start and end of the string. Can't do this the regular
			// way, or we'll get into an infinite loop.
			for (int j = buf.length(); j >= 0; --j) {
				buf.insert(j, replace);
			}
			return buf;
		}
		// The scan runs from the end backwards, and each next search starts so that its match ends
		// before the one just replaced. Inserted text is never searched again, so "'" to "''" is
		// safe. Matches starting before start are left alone.
		for (int k = buf.length(),i; k >= 0; k = i - findLength) {
			i = buf.lastIndexOf(find, k);
			if (i < start) {
				break;
			}
			buf.replace(i, i + find.length(), replace);
		}
		return buf;
	}

	
	public String getProductName() {
		return productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public String getDriverName() {
		return driverName;
	}

	public enum Datatype {
		String
		{
			@Override
			public String quoteValue(Object value, Object... args) {
				return this.quoteStringLiteral(value);
			}
		},
		Numeric
		{
			@Override
			public String quoteValue(Object value, Object... args) {
				return this.quoteNumericLiteral(value);
			}
			@Override
			public boolean isNumeric() {
				return true;
			}
		},
		Integer 
		{
			@Override
			public String quoteValue(Object value, Object... args) {
				return this.quoteNumericLiteral(value);
			}
			@Override
			public boolean isNumeric() {
				return true;
			}
		},
		Boolean 
		{
			@Override
			public String quoteValue(Object value, Object... args) {
				return this.quoteBooleanLiteral(value);
			}
		},
		Date 
		{
			@Override
			public String quoteValue(Object value, Object... args) {
				return this.quoteDateLiteral(value);
			}
		},
		Timestamp 
		{
			@Override
			public String quoteValue(Object value, Object... args) {
				return this.quoteTimestampLiteral(value, args);
			}
		},
		Time 
		{
			@Override
			public String quoteValue(Object value, Object... args) {
				return this.quoteTimeLiteral(value);
			}
		};

		public abstract String quoteValue(Object value, Object... args);

		public boolean isNumeric() {
			return false;
		}
		
		/**
		 * Quotes a string literal: the value is enclosed in single quotes and
		 * "'" is replaced with "''".
		 */
		public String quoteStringLiteral(Object s) {
			return this.singleQuoteString(s.toString());
		}

		public String quoteNumericLiteral(Object value) {
			return value.toString();
		}

		public String quoteBooleanLiteral(Object value) {
			if (!(value instanceof Boolean)) {
				throw new IllegalArgumentException(value.getClass().getName()
						+ ", value: " + value + " is not a Boolean");
			}
			Boolean b = (Boolean) value;
			return b.toString();
		}

		/**
		 * Converts a date literal to SQL.
		 * 
		 * <p>
		 * A DateTime at the start of its day is rendered as its local date;
		 * otherwise the value must be a java.util.Date and is rendered as
		 * <code>'yyyy-MM-dd'</code>.
		 * 
		 * @param value
		 *            Date value
		 * @return SQL for literal
		 */
		public String quoteDateLiteral(Object value) {
			if (value instanceof DateTime) {
				DateTime dateTimeValue = (DateTime) value;
				long dateTimeMillis = dateTimeValue.getMillis();
				long startOfDayMillis = dateTimeValue.withTimeAtStartOfDay()
						.getMillis();

				// Only a DateTime exactly at the start of its day takes this path. Any other
				// DateTime falls through and is rejected below, since it is not a java.util.Date.
				if (dateTimeMillis == startOfDayMillis) {
					// The local date is taken in the DateTime's own zone and rendered as
					// yyyy-MM-dd.
					LocalDate localDate = dateTimeValue.toLocalDate();
					String localDateString = localDate.toString();

					return this.singleQuoteString(localDateString);
				}
			}

			if (!(value instanceof Date)) {
				throw new IllegalArgumentException(value.getClass().getName()
						+ ", value: " + value + " is not a Date");
			}
			// java.sql.Date.toString renders yyyy-MM-dd in the JVM default zone, not in
			// dbTimeZone.
			java.sql.Date d = new java.sql.Date(((Date) value).getTime());
			return this.singleQuoteString(d.toString());
		}

		/**
		 * Converts a time value to SQL.
		 * <p>
		 * 
		 * Milliseconds are included only when they are not zero.
		 * 
		 * @param value
		 *            Time value
		 * @return SQL for literal
		 */
		public String quoteTimeLiteral(Object value) {
			if (!(value instanceof Date)) {
				throw new IllegalArgumentException(value.getClass().getName()
						+ ", value: " + value + " is not a java.util.Date");
			}
			DateFormat timeFormat;
			// Whole seconds omit the fraction; a value 1500 ms past a second boundary renders with
			// .500.
			if (((java.util.Date) value).getTime() % 1000 == 0) {
				// A new formatter is made per call because SimpleDateFormat is not thread-safe. It
				// formats in the JVM default zone.
				timeFormat = new SimpleDateFormat("HH:mm:ss");
			} else {
				timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
			}
			return this.singleQuoteString(timeFormat.format(value));
		}

		/**
		 * Converts an timestamp value to SQL.
		 * <p>
		 * 
		 * The optional arguments are the time zone to format in and whether
		 * the time part is left out.
		 * 
		 * @param value
		 *            Timestamp value
		 * @return SQL for literal
		 */
		public String quoteTimestampLiteral(Object value, Object... args) {
			if (!(value instanceof Timestamp)) {
				throw new IllegalArgumentException(value.getClass().getName()
						+ ", value: " + value + " is not a Timestamp");
			}

			TimeZone timeZone = null;
			if (args.length > 0 && args[0] instanceof TimeZone) {
				timeZone = (TimeZone) args[0];
			}

			boolean ignoreTimeInTimestampFilter = false;
			if (args.length > 1 && args[1] instanceof java.lang.Boolean) {
				ignoreTimeInTimestampFilter = (Boolean) args[1];
			}

			String timeStampFormat;
			// The date-only setting wins over the nanosecond check.
			if (ignoreTimeInTimestampFilter) {
				timeStampFormat = "yyyy-MM-dd";
			} else if (((java.sql.Timestamp) value).getNanos() == 0) {
				timeStampFormat = "yyyy-MM-dd HH:mm:ss";
			} else {
				timeStampFormat = "yyyy-MM-dd HH:mm:ss.SSS";
			}

			DateFormat timestampFormat = new SimpleDateFormat(timeStampFormat);
			// Without a zone argument, the JVM default zone is used.
			if (timeZone != null) {
				timestampFormat.setTimeZone(timeZone);
			}
			return this.singleQuoteString(timestampFormat.format(value));
		}

		/**
		 * Encloses a <code>value</code> in single quotes, and escapes single
		 * quotes within the value.
		 * 
		 * @param val
		 *            Value to quote
		 * @return Quoted value
		 */
		public String singleQuoteString(String val) {
			StringBuffer buf = new StringBuffer(val.length()
					+ (QUOTED_SINGLE_ELEMENT_ADDITIONAL_BUFFER_SIZE * 2));
			this.singleQuoteString(val, buf);
			return buf.toString();
		}

		/**
		 * Encloses a <code>value</code> in single quotes, and escapes single
		 * quotes within the value.
		 * 
		 * @param val
		 *            Value to quote
		 * @param buf
		 *            Buffer to quote into
		 */
		public void singleQuoteString(String val, StringBuffer buf) {
			buf.append('\'');
			String s0 = replace(val, "''", "'");
			// Each single quote is doubled, so it's becomes 'it''s'.
			s0 = replace(val, "'", "''");
			buf.append(s0);
			buf.append('\'');
		}

	}

	/**
	 * @return the maxColumnNameLength
	 */
	public int getMaxColumnNameLength() {
		return maxColumnNameLength;
	}

	/**
	 * @return the dbTimeZone
	 */
	public TimeZone getDbTimeZone() {
		return dbTimeZone;
	}

	/**
	 * @return the ignoreTimeInTimestampFilter
	 */
	public boolean isIgnoreTimeInTimestampFilter() {
		return ignoreTimeInTimestampFilter;
	}

	/**
	 * @param ignoreTimeInTimestampFilter
	 *            the ignoreTimeInTimestampFilter to set
	 */
	public void setIgnoreTimeInTimestampFilter(
			boolean ignoreTimeInTimestampFilter) {
		this.ignoreTimeInTimestampFilter = ignoreTimeInTimestampFilter;
	}

}
