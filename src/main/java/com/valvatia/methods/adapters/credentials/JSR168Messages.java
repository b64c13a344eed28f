package com.valvatia.methods.adapters.credentials;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class JSR168Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(JSR168Messages.class.getName());

	private JSR168Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
