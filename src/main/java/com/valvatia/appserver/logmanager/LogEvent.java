/*
 * Maps the integer level to a java.util.logging Level through LEVELS, and the integer category to
 * a logger named com.valvatia.log.<category>. okToWrite asks that logger whether the level would
 * be written.
 */
package com.valvatia.appserver.logmanager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes log entries by level (2 = error, 3 = warning, 4 = information,
 * 5 = debug) and category, on java.util.logging.
 */
public class LogEvent {

	private static final Level[] LEVELS = { Level.SEVERE, Level.SEVERE, Level.SEVERE,
			Level.WARNING, Level.INFO, Level.FINE };

	private static Level toLevel(int level) {
		// Levels 0 to 2 give SEVERE, and a negative level or one above 5, such as 7, gives FINEST.
		return level >= 0 && level < LEVELS.length ? LEVELS[level] : Level.FINEST;
	}

	private static Logger getLogger(int category) {
		return Logger.getLogger("com.valvatia.log." + category);
	}

	public static boolean okToWrite(int level, int category) {
		return getLogger(category).isLoggable(toLevel(level));
	}

	public static void writeLogEntry(int level, int category, Throwable thr) {
		getLogger(category).log(toLevel(level), String.valueOf(thr), thr);
	}

	public static void writeLogEntry(int level, int category, String message) {
		getLogger(category).log(toLevel(level), message);
	}
}
