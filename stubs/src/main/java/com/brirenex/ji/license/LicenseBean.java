package com.brirenex.ji.license;

/** Stand-in for the licence check's messages (not part of this program): only the members this code calls. */
public class LicenseBean {
    private static final LicenseBean INSTANCE = new LicenseBean();

    public static LicenseBean getInstance() {
        return INSTANCE;
    }

    /** The stand-in has no message texts: the key itself is the text. */
    public String getResourceString(String key) {
        return key;
    }
}
