/*
 * Stack of shells for one script text: get hands out the shell put most recently, or null when
 * none is left, and put silently drops a shell once all slots are full. Capacity is fixed at
 * construction from the factory's per-script limit.
 */
package com.brirenex.commons.groovy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// bounded pool of reusable shells for a single script text
public class GroovyPooledShells {
    private final Log log = LogFactory.getLog(GroovyPooledShells.class);
    final String scriptText;
    GroovyRunnerFactory factory;
    JRS_GroovyShell[] pool;
    int maxSlots;
    int nextAvailable = 0;


    public GroovyPooledShells(String scriptText, GroovyRunnerFactory factory) {
        this.scriptText = scriptText;
        this.factory = factory;
        maxSlots = factory.getGroovyShellScriptCacheMaxNumberPerUniqueScriptKey();
        pool = new JRS_GroovyShell[maxSlots];
    }

    public synchronized JRS_GroovyShell get() {
        if (nextAvailable <= 0) {
            return null;
        }
        return pool[--nextAvailable];
    }

    public synchronized void put(JRS_GroovyShell shell) {
        if (nextAvailable >= maxSlots) {
            return;
        }
        pool[nextAvailable++] = shell;
    }

    // not synchronized; callers must synchronize externally
    public float percentFilled() {
        // Integer division happens before the cast, so 1 of 3 slots gives 33.0 rather than 33.33;
        // with zero slots it throws ArithmeticException.
        return (float) (nextAvailable * 100 / maxSlots);
    }

    // not synchronized; callers must synchronize externally
    public int slotsFilled() {
        return nextAvailable;
    }
}
