// Part of the stand-in for the WebSphere DynaCache API, written from the adapter's callers (only the members they use).
package com.ibm.websphere.cache;

/** A named cache map. */
public interface DistributedObjectCache {

	Object get(Object key);

	Object put(Object key, Object value);

	/**
	 * Puts with cache settings: time to live and inactivity time in seconds (0 or less: none);
	 * priority, sharing policy and dependency ids do not change the stand-in's local map.
	 */
	Object put(Object key, Object value, int priority, int timeToLive, int inactivityTime, int sharingPolicy,
			Object[] dependencyIds);

	int size();

	void clear();
}
