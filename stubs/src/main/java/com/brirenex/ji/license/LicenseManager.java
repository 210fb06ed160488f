package com.brirenex.ji.license;

/**
 * Stand-in for the licence check (not part of this program): only the members this code calls.
 * It always refuses: no licence is held here.
 */
public class LicenseManager {
    public static boolean isAdHocFeatureSupported() {
        return false;
    }
}
