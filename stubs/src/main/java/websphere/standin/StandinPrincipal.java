// Stand-in for WebSphere Portal: a user or group of the stand-in's directory file. Not IBM's code.
package websphere.standin;

import com.ibm.portal.um.Principal;

import java.util.Collections;
import java.util.Map;

/** A principal of the directory; its id is a distinguished name such as uid=alice,o=standin. */
public abstract class StandinPrincipal implements Principal {

	private final String id;
	private final String name;
	private final Map<String, String> attributes;

	StandinPrincipal(String id, String name, Map<String, String> attributes) {
		this.id = id;
		this.name = name;
		this.attributes = Collections.unmodifiableMap(attributes);
	}

	/** The distinguished name, e.g. uid=alice,o=standin or cn=managers,o=standin (the adapter calls it reflectively). */
	public String getId() {
		return id;
	}

	/** The uid of a user, the cn of a group. */
	String getName() {
		return name;
	}

	Map<String, String> attributes() {
		return attributes;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((StandinPrincipal) other).id.equalsIgnoreCase(id);
	}

	@Override
	public int hashCode() {
		return id.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
