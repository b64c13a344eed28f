/*
 * Unchecked error thrown by the engine for missing actions or profile sets and for XML, upload or
 * reflection failures.
 */
package com.valvatia.webapp.engine;

/**
 * An error while running a model.
 */
public class WebAppRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WebAppRuntimeException(String message) {
		super(message);
	}

	public WebAppRuntimeException(Throwable cause) {
		super(cause);
	}
}
