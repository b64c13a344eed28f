package com.valvatia.portlet.servlet;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages168 {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(Messages168.class.getName());

	private Messages168() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
