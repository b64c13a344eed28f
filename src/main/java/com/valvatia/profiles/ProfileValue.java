package com.valvatia.profiles;

import java.io.Serializable;

/**
 * The value of a profile set entry in a profile.
 */
public class ProfileValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String data;

	public ProfileValue(String name, String data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
