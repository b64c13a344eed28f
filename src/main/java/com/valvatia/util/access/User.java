package com.valvatia.util.access;

/**
 * A user of a directory.
 */
public interface User extends Principal {
}
