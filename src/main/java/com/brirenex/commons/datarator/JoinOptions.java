package com.brirenex.commons.datarator;

import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Options controlling how joins are handled.
 */
public class JoinOptions  implements Serializable {

	private static final Log log = LogFactory.getLog(JoinOptions.class);

	/*
	 * Each option remembers whether it has been set. An option that was never set
	 * takes its value from the default options the first time it is read.
	 */
	private boolean isSetIncludeAllDataIslandJoins = false;
	/**
	 * Meaningful only while its isSet flag is true.
	 */
	private boolean includeAllDataIslandJoins; 
	private boolean isSetSuppressCircularJoins = false;
	private boolean suppressCircularJoins; 
		
	
	/**
	 * Object that holds default values, created lazily.
	 */
	private JoinOptions defaultJoinOptions;
	
	public JoinOptions() { 
	    if (log.isDebugEnabled()) {
	    	log.debug("JoinOptions constructor called.");
	    }
	}
	
	
	/**
	 * Returns the option value, falling back to the default value if it was never set.
	 */
	@EasyXML.MapToAttribute
	public boolean getIncludeAllDataIslandJoins() {
		// The first read of an unset option copies the default and marks it set, so the value then
		// behaves as if the setter had been called.
		if (isSetIncludeAllDataIslandJoins) {
			return this.includeAllDataIslandJoins;
		}
		
		if (defaultJoinOptions == null) {
			// Created once per instance, on the first read that needs a default.
			defaultJoinOptions = newDefaultJoinOptions(); 
		}
		isSetIncludeAllDataIslandJoins = true;
		includeAllDataIslandJoins = defaultJoinOptions.getIncludeAllDataIslandJoins();
		return includeAllDataIslandJoins;
	}

	public void setIncludeAllDataIslandJoins(boolean includeAllDataIslandJoins) {
		this.includeAllDataIslandJoins = includeAllDataIslandJoins;
		this.isSetIncludeAllDataIslandJoins = true;
	}
	
	
	@EasyXML.MapToAttribute
	public boolean getSuppressCircularJoins() {
		if (isSetSuppressCircularJoins) {
			return this.suppressCircularJoins;
		}
		
		if (defaultJoinOptions == null) {
			defaultJoinOptions = newDefaultJoinOptions(); 
		}
		isSetSuppressCircularJoins = true;
		suppressCircularJoins = defaultJoinOptions.getSuppressCircularJoins();
		return suppressCircularJoins;
	}

	public void setSuppressCircularJoins(boolean suppressCircularJoins) {
        this.suppressCircularJoins = suppressCircularJoins;
		this.isSetSuppressCircularJoins = true;
	}


	/**
	 * Creates a JoinOptions holding the default values, with every option flagged as set.
	 */
	public static JoinOptions newDefaultJoinOptions() {
		// Every flag is set here, so the default object's getters return directly and never build
		// defaults of their own, which would otherwise recurse without end.
		JoinOptions j = new JoinOptions();
		j.includeAllDataIslandJoins = false;
		j.isSetIncludeAllDataIslandJoins = true;
		
		j.suppressCircularJoins = false;
		j.isSetSuppressCircularJoins = true;
		
		return j;
	}
}
