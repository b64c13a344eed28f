/*
 * Holds request inputs as lists of values by name, filled by setNamedInputs; getInputValue returns
 * the first value, or null for a missing name or an empty list.
 */
package com.valvatia.webapp.engine;

import com.valvatia.webapp.RequestInputs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestInputsImpl implements RequestInputs {

	private final Map<String, List<String>> inputs = new HashMap<String, List<String>>();

	public void setNamedInputs(String name, List<String> values) {
		inputs.put(name, values);
	}

	public String getInputValue(String name) {
		List<String> values = inputs.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}
}
