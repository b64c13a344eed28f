package com.valvatia.servlet;

import com.valvatia.BSConfig;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;

/**
 * Sets the runtime properties of a deployed Valvatia application: its root
 * directory (the WEB-INF folder holding models/, profiles/ and config/) and
 * the configuration in config/valvatia.properties, if present.
 */
public class J2EEDeploymentHandler {

	private static volatile String rootDirectory;

	public static void setRuntimeProperties(ServletConfig config, String rootDir) throws IOException {
		setRuntimeProperties(config, rootDir, config.getServletName());
	}

	public static void setRuntimeProperties(ServletConfig config, String rootDir, String contextName)
			throws IOException {
		if (rootDir == null) {
			return;
		}
		rootDirectory = rootDir;
		File file = new File(rootDir, "config/valvatia.properties");
		if (file.isFile()) {
			BSConfig.load(file);
		}
	}

	/**
	 * @return the root directory of the application (its WEB-INF folder)
	 */
	public static String getRootDirectory() {
		return rootDirectory;
	}
}
