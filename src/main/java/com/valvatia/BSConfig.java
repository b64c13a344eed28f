/*
 * Keeps one shared Properties table that load fills from files, and resolves each lookup from JVM
 * system properties first, then that table, then the caller's default. The typed readers parse the
 * resolved string.
 */
package com.valvatia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runtime configuration: system properties over the properties of
 * WEB-INF/config/valvatia.properties, which J2EEDeploymentHandler loads.
 */
public class BSConfig {

	private static final Properties properties = new Properties();

	/**
	 * Adds the properties of the given file to the configuration.
	 */
	public static void load(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			synchronized (properties) {
				// Adds to the keys already loaded, so a later file replaces the values of any keys
				// it repeats.
				properties.load(in);
			}
		} finally {
			in.close();
		}
	}

	public static String getProperty(String name) {
		return getProperty(name, null);
	}

	public static String getProperty(String name, String defaultValue) {
		// A system property wins even over a value loaded from a file, so -Dname=value on the
		// command line overrides the file.
		String value = System.getProperty(name);
		if (value == null) {
			value = properties.getProperty(name, defaultValue);
		}
		return value;
	}

	public static boolean getPropertyBoolean(String name) {
		return getPropertyBoolean(name, false);
	}

	public static boolean getPropertyBoolean(String name, boolean defaultValue) {
		String value = getProperty(name);
		// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" give false, not the
		// default.
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	public static int getPropertyInt(String name, int defaultValue) {
		String value = getProperty(name);
		try {
			// A value of " 42 " gives 42 after the trim, while "4x" falls back to defaultValue.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
