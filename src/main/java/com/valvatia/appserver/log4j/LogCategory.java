/*
 * Wraps a java.util.logging Logger by name, making a new wrapper on each getInstance call. Debug
 * output goes out at FINE, so isDebugEnabled lets callers skip building costly messages.
 */
package com.valvatia.appserver.log4j;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log category; debug messages are written at java.util.logging's FINE level.
 */
public class LogCategory {

	private final Logger logger;

	private LogCategory(Logger logger) {
		this.logger = logger;
	}

	public static LogCategory getInstance(String name) {
		return new LogCategory(Logger.getLogger(name));
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(Object message) {
		logger.log(Level.FINE, String.valueOf(message));
	}

	public void debug(Object message, Throwable thr) {
		logger.log(Level.FINE, String.valueOf(message), thr);
	}
}
