/*
 * Keeps, per script text, a GroovyPooledShells of idle JRS_GroovyShell instances so a shell that
 * already compiled that text can be reused. getShell returns a shell or null on a miss; putShell
 * files a shell under its getScriptKey value, creating the entry if needed. The map drops its
 * eldest key once the factory's limit on unique script keys is exceeded, and hit, miss and call
 * counters change under the pool's own lock.
 */
package com.brirenex.commons.groovy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroovyTopLevelShellScriptPool {
    private final Log log = LogFactory.getLog(GroovyTopLevelShellScriptPool.class);
	GroovyRunnerFactory factory;
	private Map<String, GroovyPooledShells> pool;
	int cacheCalls = 0;
	int cacheMiss = 0;
	int cacheHit = 0;
	
	public GroovyTopLevelShellScriptPool(GroovyRunnerFactory grf){
		factory = grf;
    	pool = Collections.synchronizedMap(new LinkedHashMapLRU<>());
	}
	
	public JRS_GroovyShell getShell(String script) {
		GroovyPooledShells pooledShells = null;
		synchronized (this) {
			cacheCalls++;
			pooledShells = pool.get(script);
        }
        if(pooledShells != null){
            // A found entry counts as a hit even when get yields no shell, so callers must handle
            // null either way.
            JRS_GroovyShell shell = pooledShells.get();

            if(shell != null && log.isDebugEnabled()){
                log.debug("   got pooledShell='" + shell.getScriptKey() + "' size of pool=" + pooledShells.slotsFilled());
            }
            synchronized (this) {
                cacheHit++;
            }
            return shell;
        }
        else
        {
            log.debug("   got pooledShell='" + script + ", no pooled entries.");
        }
		synchronized (this) {
			cacheMiss++;
		}
		return null;
	}
    public void putShell(JRS_GroovyShell shell){
    	synchronized(this){
	        GroovyPooledShells pooledShells = pool.get(shell.getScriptKey());
	        if(pooledShells == null){
	            pooledShells = new GroovyPooledShells(shell.getScriptKey(),factory);
	        }
	        pooledShells.put(shell);
	        if(log.isDebugEnabled()){
	            log.debug("   putShell='" + shell.getScriptKey() + "'  size of pool=" + pooledShells.slotsFilled());
	        }
            // Putting the entry back, even when it was already present, is the step that can evict
            // the eldest key.
            pool.put(shell.getScriptKey(), pooledShells);
    	}
    }
    public void clear() {
    	pool.clear();
    	resetStats();
    }
    /**
     * Resets only when cacheCalls has reached Integer.MAX_VALUE.
     */
    void resetStatsMaybe(){
    	if(cacheCalls>=Integer.MAX_VALUE){
    		resetStats();
    	}
    }
    public void resetStats(){
    	cacheCalls=0;
    	cacheHit=0;
    	cacheMiss=0;
    }
    public List<String> getKeyList(){
    	List<String> retVal = new ArrayList<>();
    	retVal.addAll(pool.keySet());
    	return retVal;
    }
    public int getCacheHits(){
    	return cacheHit;
    }
    public int getCacheMisses(){
    	return cacheMiss;
    }
    public int getCacheCalls(){
    	return cacheCalls;
    }
    public int uniqueScriptKeyCount(){
    	return pool.size();
    }
    public int getPoolUsedSizeForScriptKey(String scriptKey){
    	 GroovyPooledShells pooledShells = pool.get(scriptKey);
    	 if(pooledShells == null){
    		 // -1 marks a key with no entry.
    		 return -1;
    	 }
    	 return pooledShells.slotsFilled();
    }
    public float averagePercentPooledShellSpaceUsed(){

		float totalPercentageUsed = 0.0f;
		int pooledShellCount = 0;
		synchronized(this){
			for(String key: pool.keySet()){
				pooledShellCount++;
				float percentageUsed = pool.get(key).percentFilled();
				totalPercentageUsed += percentageUsed;
			}
		}
        // An empty pool gives 0/0, which is NaN in float arithmetic.
        return totalPercentageUsed/((float)pooledShellCount);
    }
    
    // evicts the eldest script key once the configured maximum is exceeded
    @SuppressWarnings({"hiding", "unchecked"})
    class LinkedHashMapLRU<String,GroovyPooledShell> extends LinkedHashMap<String,GroovyPooledShell>{
    	@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
    		return size() > factory.getGroovyShellScriptCacheMaxNumberOfUniqueScriptKeys();
    	}
    }
}
