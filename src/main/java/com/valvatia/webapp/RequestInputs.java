package com.valvatia.webapp;

/**
 * The inputs of a request: its parameters and uploaded form fields and files.
 */
public interface RequestInputs {

	/**
	 * @return the first value of the input, or null
	 */
	String getInputValue(String name);
}
