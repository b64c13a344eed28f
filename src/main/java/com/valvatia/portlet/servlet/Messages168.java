/*
 * Reads texts from this class's own bundle, not the adapter's bundle, while the adapter
 * Messages168 supplies the !key! fallback.
 */
package com.valvatia.portlet.servlet;

import java.util.ResourceBundle;

public class Messages168 {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(Messages168.class.getName());

	private Messages168() {
	}

	public static String getString(String key) {
		return com.valvatia.portlet.adapter.Messages168.getString(RESOURCE_BUNDLE, key);
	}
}
