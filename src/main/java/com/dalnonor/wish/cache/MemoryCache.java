/*
 * Map from string key to value with no size limit or expiry; a missing key returns null, and put
 * replaces an existing value.
 */
package com.dalnonor.wish.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Beans kept in memory by key, in front of the SQLite cache.
 */
public class MemoryCache<T> {
	private final Map<String, T> cache = new HashMap<String, T>();

	public T get(String key) {
		return cache.get(key);
	}

	public void put(String key, T value) {
		cache.put(key, value);
	}

	public void remove(String key) {
		cache.remove(key);
	}
}
