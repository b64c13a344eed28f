package com.valvatia.util.access.impl;

/**
 * A user of a directory.
 */
public class User extends Principal implements com.valvatia.util.access.User {

	public User(String id, Object backingObject) {
		super(id, backingObject);
	}
}
