/*
 * Holds the settings that say whether and how a query's data is staged into a cached table: the
 * staging and load-all flags, a row limit, time-to-live and time-to-idle seconds, the staging user
 * and tenant, and the raw property map. Values come from defaults, from a string map, or from a
 * JasperReports properties map. asMap turns the current field values back into a map under the
 * same dataStrategy_ keys.
 */
package com.brirenex.commons.semantic.staging;

import com.brirenex.commons.xml.EasyXML;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRPropertiesMap;

@EasyXML.MapByDefault
public class DataStrategyControlImpl implements DataStrategyControl {
	
	private boolean loadAllData;
	private boolean staged;
	private int timeToLiveSeconds;
	private int timeToIdleSeconds;
	private int maxRows;
	private String stagingUser;
	private String stagingTenant;
	private Map<String, String> properties;

	public DataStrategyControlImpl() {
		staged = false;
		loadAllData = false;
		timeToLiveSeconds = 0;
		timeToIdleSeconds = 0;
		// Only the no-argument constructor starts maxRows at Integer.MAX_VALUE; the map
		// constructors set it to 0 when the key is missing or not a number.
		maxRows = Integer.MAX_VALUE;
		properties = new HashMap<String, String>();
		

	}

	/**
	 * Stores the caller's map itself as the property map, so later changes to that map show
	 * through getProperty and getProperties.
	 */
	public DataStrategyControlImpl(Map<String, String> properties) {
		readFromMap(properties);
	}

	/**
	 * Copies every property name and value into a new HashMap first, so this object does not hold
	 * on to the JRPropertiesMap.
	 */
	public DataStrategyControlImpl(JRPropertiesMap propertiesMap) {
		Map<String, String> map = new HashMap<String, String>();
		for (String name : propertiesMap.getPropertyNames()) {
			map.put(name, propertiesMap.getProperty(name));
		}
		readFromMap(map);
	}

	/**
	 * A missing flag reads as false, because Boolean.valueOf accepts only "true" in any letter
	 * case. For example, {dataStrategy_staged=TRUE, dataStrategy_maxRows=500} gives staged true
	 * and maxRows 500, while a maxRows of "abc" gives 0.
	 */
	private void readFromMap(Map<String, String> properties) {
		this.properties = properties;
		setLoadAllData(Boolean.valueOf(properties.get("dataStrategy_loadAllData")));
		setStaged(Boolean.valueOf(properties.get("dataStrategy_staged")));
		setStagingUser(properties.get("dataStrategy_stageUser"));
		setStagingTenant(properties.get("dataStrategy_stageTenant"));

		setMaxRows(tryParseInt(properties.get("dataStrategy_maxRows")));
		setTimeToIdleSeconds(tryParseInt(properties.get("dataStrategy_timeToIdleSeconds")));
		setTimeToLiveSeconds(tryParseInt(properties.get("dataStrategy_timeToLiveSeconds")));

	}

	/**
	 * Starts from a copy of the property map and overwrites the seven dataStrategy_ keys with the
	 * current field values. Changes made through setters therefore show up here but not in
	 * getProperty. A null user or tenant is stored as a null value.
	 */
	public Map<String, String> asMap() {
		Map<String, String> map = new HashMap<>(properties);
		map.put("dataStrategy_loadAllData", String.valueOf(loadAllData));
		map.put("dataStrategy_staged", String.valueOf(staged));

		map.put("dataStrategy_stageTenant", stagingTenant);
		map.put("dataStrategy_stageUser", stagingUser);

		map.put("dataStrategy_maxRows", String.valueOf(maxRows));
		map.put("dataStrategy_timeToIdleSeconds", String.valueOf(timeToIdleSeconds));
		map.put("dataStrategy_timeToLiveSeconds", String.valueOf(timeToLiveSeconds));
		return map;
	}

	/**
	 * Integer.valueOf throws NumberFormatException for null as well as for non-numeric text, so
	 * both become 0.
	 */
	public int tryParseInt(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	@Override
	public String getProperty(String name) {
		return properties.get(name);
	}

	public boolean isLoadAllData() {
		return loadAllData;
	}

	public void setLoadAllData(boolean loadAllData) {
		this.loadAllData = loadAllData;
	}

	@Override
	public boolean isStaged() {
		return staged;
	}

	public void setStaged(boolean staged) {
		this.staged = staged;
	}

	@Override
	public int getTimeToLiveSeconds() {
		return timeToLiveSeconds;
	}

	public void setTimeToLiveSeconds(int timeToLiveSeconds) {
		this.timeToLiveSeconds = timeToLiveSeconds;
	}

	@Override
	public int getTimeToIdleSeconds() {
		return timeToIdleSeconds;
	}

	public void setTimeToIdleSeconds(int timeToIdleSeconds) {
		this.timeToIdleSeconds = timeToIdleSeconds;
	}

	@Override
	public String getStagingUser() {
		return stagingUser;
	}

	public void setStagingUser(String stagingUser) {
		this.stagingUser = stagingUser;
	}

	@Override
	public String getStagingTenant() {
		return stagingTenant;
	}

	public void setStagingTenant(String stagingTenant) {
		this.stagingTenant = stagingTenant;
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
	

}
