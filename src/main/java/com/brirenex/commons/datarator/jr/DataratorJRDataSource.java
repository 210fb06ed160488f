/*
 * Lets JasperReports read a datarator DataSet row by row. next() advances the DataSet's single
 * iterator and wraps DataSetException as JRException. getFieldValue() checks each field name
 * against the iterator's column info the first time it is asked for, and remembers the result. It
 * then converts the stored value to the field's declared class where it can. Unknown fields give
 * null after one logged warning instead of failing the report.
 */
package com.brirenex.commons.datarator.jr;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps a datarator DataSet in a JasperReports JRDataSource interface
 */
public class DataratorJRDataSource implements JRDataSource {

	/**
	 * Shared by all instances; it only reports fields that the dataset does not have.
	 */
	private static Logger log = LogManager.getLogger(DataratorJRDataSource.class);

	/**
	 * Taken once in the constructor, so every next() and getObject() call on this source walks the
	 * same cursor.
	 */
	private DataSetIterator dsi;
	/**
	 * Every field name already checked against the column info, whether or not it was found.
	 */
	private Set<String> fieldNames = new HashSet<String>();
	/**
	 * The subset of checked names that exist in the dataset; only these are read from the
	 * iterator.
	 */
	private Set<String> fieldNamesFound = new HashSet<String>();
	
	public DataratorJRDataSource(DataSet ds){
		dsi = ds.getIterator();
	}
	
	@Override
	public boolean next() throws JRException {
		try {
			return dsi.next();
		} catch(DataSetException e){
			throw new JRException("exception calling DataSetIterator.next()", e);
		}
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		try {
			// The lookup runs once per name, so a missing field logs one warning rather than one
			// per row.
			if(!fieldNames.contains(field.getName())){
				ColumnInfo colInfo = dsi.getColumnInfo(field.getName());
				if(colInfo == null){
					log.warn("getFieldValue() called with nonexistent field " + field.getName());
				} else {
					fieldNamesFound.add(field.getName());
				}
				fieldNames.add(field.getName());
			}
			// Fields missing from the dataset always read as null.
			if(!fieldNamesFound.contains(field.getName())){
				return null;
			}
			Object value = dsi.getObject(field.getName());
			if(value == null){
				return null;
			}
			// attempt to handle all possible datarator-jrfield datatype non-matches
			if(field.getValueClass().isAssignableFrom(value.getClass())){
				return value;
			}
			// Narrowing follows Number's primitive conversions and can lose data: a Long 300 asked
			// for as a Byte becomes 44, and 2.9 asked for as an Integer becomes 2.
			if(value instanceof Number){
				Number num = (Number)value;
				if(field.getValueClass().equals(Long.class)) return num.longValue();
				if(field.getValueClass().equals(Integer.class)) return num.intValue();
				if(field.getValueClass().equals(Short.class)) return num.shortValue();
				if(field.getValueClass().equals(Byte.class)) return num.byteValue();
				if(field.getValueClass().equals(Double.class)) return num.doubleValue();
				if(field.getValueClass().equals(Float.class)) return num.floatValue();
				// The conversion goes through the number's decimal string form, so 0.1 stays 0.1
				// and large integral values keep all their digits.
				if(field.getValueClass().equals(BigDecimal.class)) return new BigDecimal(num.toString());
			}
			if(value instanceof String){
				// anything goes when you work with String
				return value;
			}
			// Reached for a non-Number, non-String value of the wrong class, or a Number whose
			// target is not one of the classes listed above.
			throw new JRException("DataSetIterator.getObject(" + field.getName() + ") returned a " 
				+ value.getClass() + ", expecting a " + field.getValueClassName());
		} catch(DataSetException e){
			throw new JRException("exception calling DataSetIterator.getObject(" + field.getName()
				+ ")", e);
		}
	}

}
