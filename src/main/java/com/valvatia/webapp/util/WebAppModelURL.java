package com.valvatia.webapp.util;

import java.util.Map;

/**
 * The model, profile, action and items a URL request names.
 */
public class WebAppModelURL {

	private String model;
	private String profile;
	private String action;
	private Map items;

	public WebAppModelURL(String model) {
		this.model = model;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setItems(Map items) {
		this.items = items;
	}
}
