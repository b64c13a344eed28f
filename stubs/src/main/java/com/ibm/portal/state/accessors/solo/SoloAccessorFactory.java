// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.solo;

import com.ibm.portal.state.StateHolderController;

public interface SoloAccessorFactory {

	SoloAccessorController getSoloAccessorController(StateHolderController state);
}
