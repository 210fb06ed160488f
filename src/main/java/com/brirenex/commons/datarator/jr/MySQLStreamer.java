/*
 * Query interceptor that, before a dataset's query runs, asks for a streaming fetch size when the
 * running connection is a MySQL JDBC connection. Callers pass in the dataset and the parameter map
 * first, then call beforeQuery.
 */
package com.brirenex.commons.datarator.jr;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MySQLStreamer implements QueryInterceptor{
	private static final Logger log = LogManager.getLogger(MySQLStreamer.class);
	
	private JRDataset jrDataset;
	private Map<String,Object> runningParams;
	
	/**
	 * Each check below returns early and leaves the dataset unchanged; setDataset and setParams
	 * must come first, since both fields are read without null checks.
	 */
	public void beforeQuery(){

    	//abort immediately in absence of connection
    	Connection conn = (Connection) runningParams.get(JRParameter.REPORT_CONNECTION);
        if (conn == null){
        	return;
        }
		
        //abort on WebSphere connections
        if (conn.getClass().getName().startsWith("com.ibm.ws")){
        	return;
        }

        //abort on non SQL datasets
        String queryLanguage = jrDataset.getQuery().getLanguage();
        if (!"sql".equalsIgnoreCase(queryLanguage)){
        	return;
        }
    		   	
        String dbProduct = null;
    	DatabaseMetaData dbmd = null;
		// If the metadata lookup throws, the warning is logged and dbProduct stays null, so the
		// MySQL test fails and nothing is changed.
		try {
			dbmd = conn.getMetaData();
	    	dbProduct = dbmd.getDatabaseProductName();
		} catch (SQLException e) {
			log.warn("exception on getMetaData()", e );
		}
    	
    	//if MySQL
        if ("mysql".equalsIgnoreCase(dbProduct)){
        	JRPropertiesMap props = jrDataset.getPropertiesMap();
        	// Written into the dataset's own properties map; the MySQL driver takes a fetch size
        	// of Integer.MIN_VALUE as a request to stream rows one at a time.
        	props.setProperty("net.sf.jasperreports.jdbc.fetch.size", String.valueOf(Integer.MIN_VALUE));
        }		
    }

    public void setDataset(JRDataset jrDataset){
    	this.jrDataset = jrDataset;
    }
    
    public void setParams(Map<String,Object> runningParams){
    	this.runningParams = runningParams;
    }
    
    public Object clone(){
    	try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("not likely", e);
		}
    }
}
