package com.brirenex.jasperserver.war.model;

/** Stand-in for the host server's web-UI JSONObject (the server is not part of this program): only the members this code calls. */
public interface JSONObject {
    String toJSONString();
}
