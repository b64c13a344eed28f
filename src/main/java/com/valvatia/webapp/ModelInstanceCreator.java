package com.valvatia.webapp;

/**
 * Makes model instances; handed to profile selection handlers.
 */
public interface ModelInstanceCreator {
}
