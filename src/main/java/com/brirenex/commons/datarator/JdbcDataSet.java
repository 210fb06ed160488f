/*
 * Supplies a data set whose rows come from one SQL query run over a JDBC connection built from the
 * driver, url, user and password fields. Each call to getIterator returns a fresh inner iterator,
 * which loads the driver, connects and runs the query lazily on its first next(). The iterator
 * stops after getMaxRows rows and converts each column to the Java type named in its ColumnInfo.
 * The five connection fields also form the data set's key, equality and hash code. Callers close
 * the iterator to release its connection.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.xml.EasyXML;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class implements a DataSet by fetching rows from a JDBC ResultSet.
 */
public class JdbcDataSet extends AbstractDataSet {
	/**
	 * Class name that is loaded through Class.forName before DriverManager is asked for a
	 * connection.
	 */
	private String driver;
	private String url;
	private String user;
	private String password;
	private String sql;
	
	public JdbcDataSet() {
		
	}
	
	
	public JdbcDataSet(String driver, String url, String user, String password, String sql) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
		this.sql = sql;
	}
	
	@EasyXML.MapToElement
	public String getDriver() {
		return driver;
	}
	
	public void setDriver(String driver) {
		this.driver = driver;
	}
	
	@EasyXML.MapToElement
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	@EasyXML.MapToElement
	public String getSql() {
		return sql;
	}
	
	public void setSql(String sql) {
		this.sql = sql;
	}
	
	@EasyXML.MapToElement
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	@EasyXML.MapToElement
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Delegates unchanged to the superclass and only adds the mapping annotation, so the column
	 * list is handled like the connection properties.
	 */
	@EasyXML.MapToElement
	public List<ColumnInfo> getColumnInfoList() {
		return super.getColumnInfoList();
	}

	/**
	 * Joins the five fields with '|', so driver "d", url "u", user "x", password "p" and sql "s"
	 * give "d|u|x|p|s"; a null field appears as "null".
	 */
	public String getDatasetKey() {
		return driver + "|" + url + "|" + user + "|" + password + "|" + sql;
	}
	
	/**
	 * Every iterator keeps its own connection, result set and row counter, so two iterators run
	 * the query twice.
	 */
	public DataSetIterator getIterator() {
		return new ResultSetIterator();
	}
	
	/**
	 * This inner class provides a DataSetIterator over rows
	 * of a JDBC ResultSet.
	 */
	private class ResultSetIterator extends AbstractDataSetIterator {
		/**
		 * Remains null until the first next(); next() treats null as the signal to connect and
		 * execute the query.
		 */
		private ResultSet rs;
		private Connection conn;
		/**
		 * Counts the rows handed out so far and is compared with getMaxRows before each advance.
		 */
		private int currentRow;
		
		protected DataSet getDataSet() {
			return JdbcDataSet.this;
		}
		
		/**
		 * If creating the statement or running the query fails, the connection is closed and
		 * cleared before the exception is rethrown, and rs stays null, so a later next() starts
		 * over.
		 */
		private void initResultSet() throws Exception {
			Class.forName(driver);
			conn = DriverManager.getConnection(url, user, password);
			try {
				Statement statement = conn.createStatement();
				rs = statement.executeQuery(sql); 
			} catch (Exception e) {
				close();
				conn = null;
				throw e;
			}
			currentRow = 0;
		}
		
		/**
		 * With maxRows 100, calls 1 to 100 raise currentRow to 100 and move the cursor, and call
		 * 101 returns false without touching rs; every failure is wrapped in DataSetException.
		 */
		public boolean next() throws DataSetException {
			try {
				if(rs == null) {
					initResultSet();
				}
				if(currentRow >= JdbcDataSet.this.getMaxRows())
					return false;
				currentRow++;
				return rs.next();
			} catch(Exception e) {
				throw new DataSetException("exception in initResultSet() or rs.next()", e);
			}
		}
		
		/**
		 * A column without ColumnInfo is read raw by name; otherwise the declared type string
		 * picks the getter, and a null result from wasNull replaces the 0 or false that primitive
		 * getters return for SQL NULL.
		 */
		public Object getObject(String name) throws DataSetException {
			try {
				ColumnInfo ci = getColumnInfo(name);
				if(ci == null) {
					return rs.getObject(name);
				}
				
				Object objValue = null;
				if(rs != null) {
					try {
						// The match is an exact comparison against the fully qualified class name,
						// so "Boolean" alone falls through to getObject.
						if(ci.getType().equals("java.lang.Boolean")) {
							objValue = rs.getBoolean(name) ? Boolean.TRUE : Boolean.FALSE;
							if(rs.wasNull()) {
								objValue = null;
							}
						} else
						if(ci.getType().equals("java.lang.Byte")) {
							objValue = new Byte(rs.getByte(name));
							if(rs.wasNull()) {
								objValue = null;
							}
						} else
						if(ci.getType().equals("java.lang.Double")) {
							objValue = new Double(rs.getDouble(name));
							if(rs.wasNull()) {
								objValue = null;
							}
						} else
						if(ci.getType().equals("java.lang.Float")) {
							objValue = new Float(rs.getFloat(name));
							if(rs.wasNull()) {
								objValue = null;
							}
						} else
						if(ci.getType().equals("java.lang.Integer")) {
							objValue = rs.getInt(name);
							if(rs.wasNull()) {
								objValue = null;
							}
						} else
						if(ci.getType().equals("java.io.InputStream")) {
							// The whole value is read into memory and then wrapped in a stream, so
							// the stream can be used after the cursor moves.
							byte bytes[] = rs.getBytes(name);
							if(bytes == null) {
								objValue = null;
							} else {
								objValue = new ByteArrayInputStream(bytes); 
							}
							if(rs.wasNull()) {
								objValue = null;
							}
						} else
						if(ci.getType().equals("java.lang.Long")) {
							objValue = new Long(rs.getLong(name));
							if(rs.wasNull()) {
								objValue = null;
							}
						} else
						if(ci.getType().equals("java.lang.Short")) {
							objValue = new Short(rs.getShort(name));
							if(rs.wasNull()) {
								objValue = null;
							}
						} else
						if(ci.getType().equals("java.math.BigDecimal")) {
							objValue = rs.getBigDecimal(name);
							if(rs.wasNull()) {
								objValue = null;
							}
						} else
						if(ci.getType().equals("java.lang.String")) {
							objValue = rs.getString(name);
							if(rs.wasNull()) {
								objValue = null;
							}
						} else {
							// Any other declared type, such as "java.sql.Date" in main, is
							// returned as the driver supplies it.
							objValue = rs.getObject(name);
						}

					} catch (Exception e) {
						throw new DataSetException("exception in getObject()", e);
					}
				}
				return objValue;
			} catch (SQLException se) {
				throw new DataSetException("exception in getObject()", se);
			}
		}

		/**
		 * Valid indexes run from 0 to getColumnCount() - 1; the index is turned into a name so
		 * that the typed conversion above applies.
		 */
		public Object getObject(int index) throws DataSetException {
			if(index < 0 || index >= JdbcDataSet.this.getColumnCount()) {
				throw new DataSetException("column index " + index + " is out of range");
			}
			return this.getObject(getColumnInfo(index).getName());
		}

		public void cancel() {
			
		}

		/**
		 * Releases only the connection; an SQLException during close is printed rather than
		 * thrown.
		 */
		public void close() {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	
	/**
	 * Runs a sample query over a customer table, declares nine typed columns, caps output at 100
	 * rows, prints each row comma-separated and closes the iterator in finally.
	 */
	public static void main(String[] args) {
		// Arguments: driver, url, user, password; each missing one takes the value written here.
		String[] conn = {"com.mysql.jdbc.Driver", "jdbc:mysql://localhost:3306/foodmart", "root", "PASSWORD_PLACEHOLDER"};
		// Copies at most four arguments, so extra arguments are ignored and missing ones keep the
		// values above.
		System.arraycopy(args, 0, conn, 0, Math.min(args.length, conn.length));
		JdbcDataSet ds = new JdbcDataSet(conn[0], conn[1], conn[2], conn[3], 
				"select customer_id, lname, fname, address1, city, state_province, country, gender, date_accnt_opened from customer");
		ds.addColumnInfo("customer_id", "java.lang.Integer");
		ds.addColumnInfo("lname", "java.lang.String");
		ds.addColumnInfo("fname", "java.lang.String");
		ds.addColumnInfo("address1", "java.lang.String");
		ds.addColumnInfo("city", "java.lang.String");
		ds.addColumnInfo("state_province", "java.lang.String");
		ds.addColumnInfo("country", "java.lang.String");
		ds.addColumnInfo("gender", "java.lang.String");
		ds.addColumnInfo("date_accnt_opened", "java.sql.Date");
		ds.setMaxRows(100);
		DataSetIterator it = ds.getIterator();
		try {
			while(it.next()) {
				for(int i = 0; i < ds.getColumnCount(); i++) {
					if(i > 0) System.out.print(", ");
					System.out.print(it.getObject(i));
				}
				System.out.println();
			}
		} catch (DataSetException e) {
			e.printStackTrace();
		} finally {
			it.close();
		}
	}
	
	/**
	 * Compares the same five fields that hashCode uses, so equal data sets hash alike; column info
	 * and the row cap are not part of equality.
	 */
	@Override
	public boolean equals(Object other) {
		
		if (!(other instanceof JdbcDataSet)) {
			return false;
		}
		JdbcDataSet castOther = (JdbcDataSet) other;
		return new EqualsBuilder().append(driver, castOther.driver)
		.append(password, castOther.password).append(sql,
				castOther.sql).append(url, castOther.url).append(user,
				castOther.user).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(driver).append(password).append(sql).append(url).append(user).toHashCode();
	}
}
