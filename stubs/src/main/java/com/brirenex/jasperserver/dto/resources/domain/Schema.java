package com.brirenex.jasperserver.dto.resources.domain;

/** Stand-in for the host server's REST domain-schema DTO (the server is not part of this program): only the members this code calls (none: it is only named). */
public class Schema {
}
