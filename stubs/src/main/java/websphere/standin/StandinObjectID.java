// Stand-in for WebSphere Portal: object ids of the stand-in's pages, portlet windows and credential segments. Not IBM's code.
package websphere.standin;

import com.ibm.portal.ObjectID;
import com.ibm.portal.serialize.SerializationException;

/** An object id; its serial form is &lt;kind&gt;:&lt;name&gt;, e.g. page:Home, window:w1, segment:user. */
public final class StandinObjectID implements ObjectID {

	static final String PAGE = "page";
	static final String WINDOW = "window";
	static final String SEGMENT = "segment";

	private final String kind;
	private final String name;

	StandinObjectID(String kind, String name) {
		this.kind = kind;
		this.name = name;
	}

	/** The id of the serial form; a form without a known kind and a name is malformed. */
	static StandinObjectID parse(String serialForm) throws SerializationException {
		int colon = serialForm == null ? -1 : serialForm.indexOf(':');
		String kind = colon < 0 ? null : serialForm.substring(0, colon);
		if (!PAGE.equals(kind) && !WINDOW.equals(kind) && !SEGMENT.equals(kind) || colon == serialForm.length() - 1) {
			throw new SerializationException("not a stand-in object id (page:, window: or segment: and a name): "
					+ serialForm);
		}
		return new StandinObjectID(kind, serialForm.substring(colon + 1));
	}

	/** The id as a stand-in id of the kind. */
	static StandinObjectID of(ObjectID id, String kind) {
		if (!(id instanceof StandinObjectID) || !((StandinObjectID) id).kind.equals(kind)) {
			throw new IllegalArgumentException("not a stand-in " + kind + " id: " + id);
		}
		return (StandinObjectID) id;
	}

	String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof StandinObjectID && other.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/** The serial form. */
	@Override
	public String toString() {
		return kind + ":" + name;
	}
}
