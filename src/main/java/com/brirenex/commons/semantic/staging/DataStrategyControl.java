package com.brirenex.commons.semantic.staging;

import java.util.Map;

public interface DataStrategyControl {
	
	/**
	 * True if the query will be read into a cached table.
	 * @return True if the query will be read into a cached table. 
	 */
    boolean isStaged();
    
    

    /**
     * Lifetimes in seconds. The default constructor of DataStrategyControlImpl sets both to 0.
     */
    int getTimeToLiveSeconds();
	int getTimeToIdleSeconds();
    int getMaxRows();

    String getStagingUser();
    String getStagingTenant();

	String getProperty(String name);
    Map<String, String> getProperties();

}
