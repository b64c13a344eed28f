package com.valvatia.portlet.adapter;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages168 {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(Messages168.class.getName());

	private Messages168() {
	}

	public static String getString(String key) {
		return getString(RESOURCE_BUNDLE, key);
	}

	/**
	 * @return the text of the key in the bundle, or the key between '!' marks when the bundle lacks it
	 */
	public static String getString(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
