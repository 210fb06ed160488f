package com.brirenex.jasperserver.api.metadata.user.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host server's ProfileAttributeCache (the server is not part of this program): a plain map. */
public class ProfileAttributeCache {

	private final Map<Object, Object> items = new ConcurrentHashMap<Object, Object>();

	public Object getItem(Object key) {
		return items.get(key);
	}

	public void addItem(Object key, Object item) {
		items.put(key, item);
	}
}
