package com.brirenex.jasperserver.war.common;

/** Stand-in for the host server's web ConfigurationBean (the server is not part of this program): only the members this code calls. */
public class ConfigurationBean {
    private String resourceIdNotSupportedSymbols = "[^\\w]";
    private String publicFolderUri = "/public";

    /** A regular expression of the characters a resource id may not hold. */
    public String getResourceIdNotSupportedSymbols() { return resourceIdNotSupportedSymbols; }
    public String getPublicFolderUri() { return publicFolderUri; }
}
