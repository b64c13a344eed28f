// Part of the stand-in for the WebSphere DynaCache API, written from the adapter's callers (only the members they use).
package com.ibm.wsspi.cache;

import com.ibm.websphere.cache.DistributedObjectCache;

import java.util.Properties;

import websphere.standin.StandinObjectCache;

/** Hands out named cache maps; in the stand-in they are kept in memory (websphere.standin.StandinObjectCache). */
public class DistributedObjectCacheFactory {

	/** The map of that name (the same map for the same name); properties are read when it is made. */
	public static DistributedObjectCache getMap(String name, Properties properties) {
		return StandinObjectCache.getMap(name, properties);
	}
}
