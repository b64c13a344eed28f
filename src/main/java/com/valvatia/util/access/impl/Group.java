package com.valvatia.util.access.impl;

/**
 * A group of a directory.
 */
public class Group extends Principal {

	public Group(String id, Object backingObject) {
		super(id, backingObject);
	}
}
