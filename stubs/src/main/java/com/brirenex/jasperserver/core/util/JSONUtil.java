package com.brirenex.jasperserver.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Stand-in for the host server's JSONUtil (the server is not part of this program): only the members this code calls. */
public class JSONUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The object (a Jackson node, map, list or bean) as JSON text. */
    public static String toJSON(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
