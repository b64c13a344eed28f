// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.selection;

import com.ibm.portal.ObjectID;

/** The selected page of a URL state. */
public interface SelectionAccessorController {

	ObjectID getSelection();

	void setSelection(ObjectID page);

	/** Maps a page to the portlet window it shows. */
	void setSelectionMapping(ObjectID page, ObjectID window);

	void dispose();
}
