/*
 * Registers event names in a growing list whose index serves as the id, and logTimedEvent looks
 * the name up by that id to write "name: N ms" at level 5, category 0.
 */
package com.valvatia.appserver;

import com.valvatia.appserver.logmanager.LogEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Server statistics: named timed events, written to the debug log.
 */
public class ServerStats {

	private static final List<String> events = new ArrayList<String>();

	public static synchronized int addServerStatsEvent(String name) {
		events.add(name);
		return events.size() - 1;
	}

	public static void logTimedEvent(int id, long millis) {
		if (LogEvent.okToWrite(5, 0)) {
			String name;
			synchronized (ServerStats.class) {
				name = events.get(id);
			}
			LogEvent.writeLogEntry(5, 0, name + ": " + millis + " ms");
		}
	}
}
