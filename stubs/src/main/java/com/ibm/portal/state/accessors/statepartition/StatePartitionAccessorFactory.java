// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.statepartition;

import com.ibm.portal.state.StateHolderController;

public interface StatePartitionAccessorFactory {

	StatePartitionAccessorController getStatePartitionAccessorController(StateHolderController state);
}
