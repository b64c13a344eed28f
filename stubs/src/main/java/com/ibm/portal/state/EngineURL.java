// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state;

import com.ibm.portal.state.exceptions.StateException;

import java.io.Writer;

/** A portal URL: its state, and the URL written from that state. */
public interface EngineURL {

	StateHolderController getState();

	void write(Writer out) throws StateException;

	/** Writes the URL, then disposes it. */
	void writeDispose(Writer out) throws StateException;
}
