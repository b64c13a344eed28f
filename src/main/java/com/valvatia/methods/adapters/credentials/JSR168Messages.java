/*
 * Reads texts from the bundle named after this class, and a missing key comes back as !key!
 * through the adapter Messages168.
 */
package com.valvatia.methods.adapters.credentials;

import java.util.ResourceBundle;

public class JSR168Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(JSR168Messages.class.getName());

	private JSR168Messages() {
	}

	public static String getString(String key) {
		return com.valvatia.portlet.adapter.Messages168.getString(RESOURCE_BUNDLE, key);
	}
}
