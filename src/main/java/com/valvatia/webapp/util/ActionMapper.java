package com.valvatia.webapp.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Maps long names (such as model names) to short keys for URLs, through a
 * table of key to name.
 */
public class ActionMapper {

	public static String getKeyFromName(Map<String, String> table, String name) {
		synchronized (table) {
			for (Iterator<Map.Entry<String, String>> i = table.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, String> entry = i.next();
				if (entry.getValue().equals(name)) {
					return entry.getKey();
				}
			}
			String key = "m" + table.size();
			table.put(key, name);
			return key;
		}
	}

	/**
	 * @return the name of the key; a key that is not in the table is the name itself
	 */
	public static String getNameFromKey(Map<String, String> table, String key) {
		synchronized (table) {
			String name = table.get(key);
			return name != null ? name : key;
		}
	}
}
