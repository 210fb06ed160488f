/*
 * Contract for creating a custom object and converting it to and from a byte array.
 */
package com.brirenex.commons.adhoc;

public interface CustomAdhocDataHandler {
    public Object init();
    public byte[] serialize(Object custom);
    public Object deserialize(byte[] serialized);
}
