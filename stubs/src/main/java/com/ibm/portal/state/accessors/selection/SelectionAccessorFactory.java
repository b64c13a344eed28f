// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.selection;

import com.ibm.portal.state.StateHolderController;

public interface SelectionAccessorFactory {

	SelectionAccessorController getSelectionAccessorController(StateHolderController state);
}
