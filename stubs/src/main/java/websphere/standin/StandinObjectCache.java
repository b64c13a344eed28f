// Stand-in for WebSphere DynaCache: named cache maps kept in memory. Not IBM's code.
package websphere.standin;

import com.ibm.websphere.cache.DistributedObjectCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A named map (the same map for the same name). It holds at most the property
 * com.ibm.ws.cache.CacheConfig.cacheSize entries (the least recently used go first; no limit without it);
 * an entry put with a time to live or an inactivity time (seconds, 0 or less: none) goes when that runs out.
 */
public final class StandinObjectCache implements DistributedObjectCache {

	static final String CACHE_SIZE = "com.ibm.ws.cache.CacheConfig.cacheSize";

	private static final Map<String, StandinObjectCache> MAPS = new HashMap<String, StandinObjectCache>();

	private final String name;
	private final Map<Object, Item> entries;

	private static final class Item {
		final Object value;
		final long expires;
		final long inactivity;
		long lastUse;

		Item(Object value, int timeToLive, int inactivityTime, long now) {
			this.value = value;
			this.expires = timeToLive > 0 ? now + timeToLive * 1000L : Long.MAX_VALUE;
			this.inactivity = inactivityTime > 0 ? inactivityTime * 1000L : Long.MAX_VALUE;
			this.lastUse = now;
		}

		boolean live(long now) {
			return now < expires && now - lastUse < inactivity;
		}
	}

	public static synchronized DistributedObjectCache getMap(String name, Properties properties) {
		StandinObjectCache map = MAPS.get(name);
		if (map == null) {
			String size = properties == null ? null : properties.getProperty(CACHE_SIZE);
			map = new StandinObjectCache(name, size == null ? Integer.MAX_VALUE : Integer.parseInt(size.trim()));
			MAPS.put(name, map);
		}
		return map;
	}

	private StandinObjectCache(String name, final int maxSize) {
		this.name = name;
		this.entries = new LinkedHashMap<Object, Item>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Item> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized Object get(Object key) {
		long now = System.currentTimeMillis();
		Item entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		if (!entry.live(now)) {
			entries.remove(key);
			return null;
		}
		entry.lastUse = now;
		return entry.value;
	}

	public Object put(Object key, Object value) {
		return put(key, value, 1, 0, 0, 1, null);
	}

	public synchronized Object put(Object key, Object value, int priority, int timeToLive, int inactivityTime,
			int sharingPolicy, Object[] dependencyIds) {
		long now = System.currentTimeMillis();
		Item old = entries.put(key, new Item(value, timeToLive, inactivityTime, now));
		return old == null || !old.live(now) ? null : old.value;
	}

	public synchronized int size() {
		long now = System.currentTimeMillis();
		for (Iterator<Item> i = entries.values().iterator(); i.hasNext();) {
			if (!i.next().live(now)) {
				i.remove();
			}
		}
		return entries.size();
	}

	public synchronized void clear() {
		entries.clear();
	}

	@Override
	public String toString() {
		return "stand-in cache map " + name;
	}
}
